/*
 * Registration screen that posts name, email, an optional referral email, both password fields and
 * a preferred currency to the backend as a form, or asks the backend for a Google sign-up URL and
 * opens it. onCreate sets prefs first, then fetchAllowedCurrencies caches the allowed currency
 * list in SharedPreferences, and loadCurrencies fills the spinner from that cache. All three
 * network calls share one OkHttpClient and run asynchronously, so their callbacks move view work
 * onto the main thread through runOnUiThread or showError. A successful registration stores the
 * token and user details in prefs and opens MainActivity.
 */
package net.valravia.vpn

import android.content.Intent
import android.content.SharedPreferences
import android.net.Uri
import android.os.Bundle
import android.text.InputType
import android.view.MotionEvent
import android.view.View
import android.widget.ArrayAdapter
import androidx.appcompat.app.AppCompatActivity
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import java.io.IOException
import net.valravia.vpn.databinding.ActivitySignupBinding
import okhttp3.Call
import okhttp3.Callback
import okhttp3.FormBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import org.json.JSONArray
import org.json.JSONObject

class SignupActivity : AppCompatActivity() {

    private lateinit var binding: ActivitySignupBinding
    /**
     * One client is reused for the settings, register and Google requests.
     */
    private val client = OkHttpClient()

    private lateinit var prefs: SharedPreferences

    /**
     * Lazy, so resources are read on first use after the activity is attached, not while it is
     * being constructed.
     */
    private val apiUrl by lazy { getString(R.string.api_url) }
    private val registerPath by lazy { getString(R.string.api_register_path) }
    private val googleUrl by lazy { getString(R.string.google_login_url) }
    private val apiKey by lazy { getString(R.string.api_key) }

    /**
     * The two parts are joined with no separator, unlike settingsUrl, which inserts its own slash.
     */
    private val registerUrl by lazy { apiUrl + registerPath }
    private val settingsUrl by lazy { "$apiUrl/admin/settings" }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivitySignupBinding.inflate(layoutInflater)
        setContentView(binding.root)

        // Assigned before fetchAllowedCurrencies starts, because that request's callbacks write
        // into it.
        prefs = getSharedPreferences("ECCVPNSession", MODE_PRIVATE)

        setupPasswordToggles()
        // Until its callback calls loadCurrencies, the spinner has no adapter.
        fetchAllowedCurrencies()

        binding.registerButton.setOnClickListener { doRegister() }

        binding.googleSignUpButton.setOnClickListener { startGoogleSignupFlow() }

        binding.backToLoginButton.setOnClickListener {
            // finish removes this screen, so Back from the login screen does not return here.
            startActivity(Intent(this, LoginActivity::class.java))
            finish()
        }
    }

    /** Fetch allowed currencies from admin settings and cache them. */
    private fun fetchAllowedCurrencies() {
        val req = Request.Builder()
            .url(settingsUrl)
            .addHeader("Accept", "application/json")
            .addHeader("Authorization", "Bearer $apiKey")
            .build()

        client.newCall(req).enqueue(object : Callback {
            // A failed request overwrites any earlier cache with an empty list, so the spinner
            // shows only USD.
            override fun onFailure(call: Call, e: IOException) {
                // Non-fatal: spinner will fall back to USD
                prefs.edit().putString("allowed_currencies", "[]").apply()
                runOnUiThread { loadCurrencies() }
            }

            override fun onResponse(call: Call, resp: Response) {
                val body = resp.body?.string()
                val raw = body?.let {
                    // optString returns a value's text form, so an array is stored as its JSON
                    // text and parsed back in loadCurrencies; a missing key inside settings gives
                    // "[]".
                    runCatching { JSONObject(it).optJSONObject("settings")?.optString("allowed_currencies", "[]") }.getOrNull()
                }
                // If the body is absent, is not JSON or lacks settings, raw is null and the list
                // cached earlier is kept.
                raw?.let { prefs.edit().putString("allowed_currencies", it).apply() }
                // loadCurrencies touches the spinner, so it must run on the main thread, not on
                // the OkHttp callback thread.
                runOnUiThread { loadCurrencies() }
            }
        })
    }

    /** Eye icon toggles show/hide password. */
    private fun setupPasswordToggles() {
        listOf(binding.passwordField, binding.confirmPasswordField).forEach { field ->
            field.inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
            field.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_eye_off, 0)
            field.setOnTouchListener { _, event ->
                if (event.action == MotionEvent.ACTION_UP) {
                    // compoundDrawables is ordered left, top, right, bottom, so index 2 is the
                    // right-hand eye icon set above.
                    val drawableEnd = 2
                    field.compoundDrawables.getOrNull(drawableEnd)?.let { d ->
                        if (event.x >= (field.width - d.bounds.width())) {
                            // Masking with the visible-password flag (0x90) tells the variations
                            // apart: the hidden one (0x80) masks to 0x80 and so reads as not
                            // visible.
                            val visible = (field.inputType and InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD) ==
                                    InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD
                            field.inputType = if (visible) {
                                InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
                            } else {
                                InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD
                            }
                            field.setCompoundDrawablesWithIntrinsicBounds(
                                0, 0, if (visible) R.drawable.ic_eye_off else R.drawable.ic_eye, 0
                            )
                            // Changing inputType can move the cursor, so it is put back after the
                            // last character.
                            field.setSelection(field.text?.length ?: 0)
                            // Returning true consumes the icon tap so the field does not treat it
                            // as a normal touch; every other touch falls through to false.
                            return@setOnTouchListener true
                        }
                    }
                }
                false
            }
        }
    }

    /** Populate the currency spinner from cache, default USD if empty. */
    private fun loadCurrencies() {
        val list = ArrayList<String>()
        // A malformed cache is ignored, but items read before a bad entry stay in the list.
        runCatching {
            val arr = JSONArray(prefs.getString("allowed_currencies", "[]") ?: "[]")
            for (i in 0 until arr.length()) list.add(arr.getString(i))
        }
        if (list.isEmpty()) list.add("USD")
        binding.currencySpinner.adapter =
            ArrayAdapter(this, android.R.layout.simple_spinner_item, list).apply {
                setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
            }
        // Preselect previously chosen currency if available
        prefs.getString("paystack_currency", null)?.let { cur ->
            val idx = list.indexOf(cur)
            // A saved currency that is not in the list gives -1, and the first item stays
            // selected.
            if (idx >= 0) binding.currencySpinner.setSelection(idx)
        }
    }

    /** Email/password sign-up */
    private fun doRegister() {
        val name       = binding.nameField.text.toString().trim()
        val email      = binding.emailField.text.toString().trim()
        val refEmail   = binding.referralEmailField.text.toString().trim()
        val password   = binding.passwordField.text.toString()
        val confirm    = binding.confirmPasswordField.text.toString()
        // The adapter holds only Strings. Before the currencies arrive it is unset, and USD, the
        // spinner's own fallback, is sent.
        val currency   = binding.currencySpinner.selectedItem as String? ?: "USD"

        // Both checks run before any UI or network work, so an invalid form never shows the
        // progress bar.
        if (name.isEmpty() || email.isEmpty() || password.isEmpty() || confirm.isEmpty()) {
            showError("Please fill in all required fields.")
            return
        }
        if (password != confirm) {
            showError("Passwords do not match.")
            return
        }

        binding.progressBar.visibility = View.VISIBLE
        // The referral field is sent only when filled in; both password fields go to the server.
        val form = FormBody.Builder()
            .add("name", name)
            .add("email", email)
            .add("password", password)
            .add("password_confirmation", confirm)
            .add("preferred_currency", currency)
            .apply { if (refEmail.isNotEmpty()) add("referral_email", refEmail) }
            .build()

        val req = Request.Builder()
            .url(registerUrl)
            .post(form)
            .addHeader("Accept", "application/json")
            .addHeader("Authorization", "Bearer $apiKey")
            .addHeader("X-Mobile-Client", "true")
            .build()

        client.newCall(req).enqueue(object : Callback {
            // Network failures hide the bar and show the exception's message.
            override fun onFailure(call: Call, e: IOException) {
                runOnUiThread {
                    binding.progressBar.visibility = View.GONE
                    showError("Network error: ${e.localizedMessage}")
                }
            }

            override fun onResponse(call: Call, resp: Response) {
                // The body is read in full on the callback thread; a missing body becomes "" and
                // fails the parse below.
                val raw = resp.body?.string().orEmpty()
                runOnUiThread { binding.progressBar.visibility = View.GONE }

                // getOrElse is inline, so this return leaves onResponse itself and skips
                // everything after it.
                val json = runCatching { JSONObject(raw) }.getOrElse {
                    showError("Unexpected response"); return
                }

                // The HTTP status is not checked; success means the body has a non-blank token
                // plus a user object.
                val token = json.optString("token", "").takeIf { it.isNotBlank() }
                val user  = json.optJSONObject("user")
                if (token != null && user != null) {
                    // Signed in automatically
                    prefs.edit()
                        .putString("auth_token", token)
                        .putBoolean("isLoggedIn", true)
                        .putString("user_name", user.optString("name"))
                        .putString("user_email", user.optString("email"))
                        .apply()

                    // finish keeps Back from MainActivity from returning to sign-up.
                    startActivity(Intent(this@SignupActivity, MainActivity::class.java))
                    finish()
                    return
                }

                // Otherwise gather validation errors and show them
                val messages = mutableListOf<String>()
                // Error text lists message first, then every string in each errors array in key
                // order; for example, {"message":"Invalid","errors":{"email":["taken"]}} shows
                // "Invalid" and "taken" on two lines.
                json.optString("message").takeIf { it.isNotBlank() }?.let { messages.add(it) }
                json.optJSONObject("errors")?.let { errs ->
                    errs.keys().forEach { key ->
                        errs.optJSONArray(key)?.let { arr ->
                            for (i in 0 until arr.length()) messages.add(arr.getString(i))
                        }
                    }
                }
                // With neither message nor errors, the generic fallback is shown.
                showError(messages.ifEmpty { listOf("Registration failed.") }.joinToString("\n"))
            }
        })
    }

    /** Google “Sign Up with Google” via backend redirect URL */
    private fun startGoogleSignupFlow() {
        // The bar stays visible until one of the callbacks hides it.
        binding.progressBar.visibility = View.VISIBLE
        val req = Request.Builder()
            .url(googleUrl)
            .addHeader("Accept", "application/json")
            .addHeader("Authorization", "Bearer $apiKey")
            .build()

        client.newCall(req).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                runOnUiThread {
                    binding.progressBar.visibility = View.GONE
                    showError("Google signup error: ${e.localizedMessage}")
                }
            }
            override fun onResponse(call: Call, resp: Response) {
                val body = resp.body?.string().orEmpty()
                // A non-JSON body or a missing redirect_url yields "", which is reported as an
                // error below.
                val redirect = runCatching { JSONObject(body).optString("redirect_url", "") }.getOrDefault("")
                runOnUiThread {
                    binding.progressBar.visibility = View.GONE
                    if (redirect.isNotBlank()) {
                        // The URL goes to whichever app handles ACTION_VIEW, and this activity
                        // stays open.
                        startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(redirect)))
                    } else {
                        showError("Could not start Google signup.")
                    }
                }
            }
        })
    }

    /** Show a simple error dialog on the UI thread */
    private fun showError(msg: String) = runOnUiThread {
        // A callback can finish after the user has left, so no dialog is shown on a finishing or
        // destroyed activity; since it posts to the main thread, it can be called from any thread.
        if (isFinishing || isDestroyed) return@runOnUiThread
        MaterialAlertDialogBuilder(this)
            .setTitle("Error")
            .setMessage(msg)
            .setPositiveButton("OK", null)
            .show()
    }
}
