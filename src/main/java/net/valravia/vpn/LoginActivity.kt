/*
 * Signs a user in against a remote API, either with email and password or by fetching a Google
 * sign-in redirect URL to open in a browser. Both requests run through OkHttp's enqueue, whose
 * callbacks arrive off the main thread, so every UI change is posted with runOnUiThread. Each
 * setLoading(true) before a request is matched by setLoading(false) on every callback path, which
 * re-enables the form. A successful password login stores the token and user details in the
 * session preferences that KillswitchActivity clears on logout, then opens MainActivity and
 * finishes.
 */
package net.valravia.vpn

import android.content.Intent
import android.content.SharedPreferences
import android.net.Uri
import android.os.Bundle
import android.text.InputType
import android.view.MotionEvent
import android.view.View
import android.widget.EditText

import androidx.appcompat.app.AppCompatActivity
import androidx.core.widget.TextViewCompat

import com.google.android.material.dialog.MaterialAlertDialogBuilder

import java.io.IOException

import net.valravia.vpn.databinding.ActivityLoginBinding

import okhttp3.Call
import okhttp3.Callback
import okhttp3.FormBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response

import org.json.JSONObject

class LoginActivity : AppCompatActivity() {

    private lateinit var binding: ActivityLoginBinding
    private lateinit var prefs: SharedPreferences
    /**
     * Flips on each tap of the end icon; false matches the masked input type that
     * setupPasswordToggle applies first.
     */
    private var passwordVisible = false

    // Endpoints and API key from string resources
    private val apiUrl by lazy { getString(R.string.api_url) }
    private val loginPath by lazy { getString(R.string.api_login_path) }
    private val googleUrl by lazy { getString(R.string.google_login_url) }
    private val apiKey by lazy { getString(R.string.api_key) }
    /**
     * lazy defers getString until first use, since resources are not available while the activity
     * is being constructed; the two parts are joined as-is with no separator.
     */
    private val loginUrl by lazy { apiUrl + loginPath }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityLoginBinding.inflate(layoutInflater)
        setContentView(binding.root)
        // Same preferences file name that KillswitchActivity clears on logout.
        prefs = getSharedPreferences("ECCVPNSession", MODE_PRIVATE)

        setupPasswordToggle(binding.passwordField)

        binding.loginButton.setOnClickListener {
            attemptLogin()
        }

        binding.registerButton.setOnClickListener {
            startActivity(Intent(this, SignupActivity::class.java))
        }

        binding.googleSignInButton.setOnClickListener {
            startGoogleLoginFlow()
        }

        // Forgot Password link
        binding.forgotPasswordText.setOnClickListener {
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.forgot_password_url))))
        }
    }

    private fun setupPasswordToggle(editText: EditText) {
        editText.inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
        // The closed eye sits at the end position, which is the icon the touch handler treats as
        // the toggle.
        TextViewCompat.setCompoundDrawablesRelativeWithIntrinsicBounds(editText, 0, 0, R.drawable.ic_eye_off, 0)

        // Only a tap on the icon is consumed; every other touch returns false so the field still
        // handles focus and cursor placement.
        editText.setOnTouchListener { _, event ->
            if (event.action == MotionEvent.ACTION_UP) {
                // Use the relative end drawable, falling back to the right drawable
                val drawable =
                    if (editText.compoundDrawablesRelative[2] != null)
                        // Index 2 is the end drawable in compoundDrawablesRelative and the right
                        // drawable in compoundDrawables.
                        editText.compoundDrawablesRelative[2]
                    else
                        editText.compoundDrawables[2]
                // A touch hits the icon when x falls within the icon's width before the end
                // padding; with width 600, paddingEnd 20 and a 48-pixel icon, x must be at least
                // 532, measured from the right edge.
                if (drawable != null && event.x >= (editText.width - editText.paddingEnd - drawable.bounds.width())) {
                    togglePasswordVisibility(editText)
                    return@setOnTouchListener true
                }
            }
            false
        }
    }

    private fun togglePasswordVisibility(editText: EditText) {
        passwordVisible = !passwordVisible
        if (passwordVisible) {
            editText.inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD
            TextViewCompat.setCompoundDrawablesRelativeWithIntrinsicBounds(editText, 0, 0, R.drawable.ic_eye, 0)
        } else {
            editText.inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
            TextViewCompat.setCompoundDrawablesRelativeWithIntrinsicBounds(editText, 0, 0, R.drawable.ic_eye_off, 0)
        }
        // Puts the cursor back after the last character once the input type has changed.
        editText.setSelection(editText.text?.length ?: 0)
    }

    private fun attemptLogin() {
        val username = binding.usernameField.text.toString().trim()
        // The password is trimmed too, so leading and trailing spaces are never sent.
        val password = binding.passwordField.text.toString().trim()
        if (username.isEmpty() || password.isEmpty()) {
            showError("Please enter both email and password.")
            return
        }
        // Disabling the form stops a second tap from sending another request until a callback
        // re-enables it.
        setLoading(true)
        val formBody = FormBody.Builder()
            .add("email", username)
            .add("password", password)
            .build()
        val request = Request.Builder()
            .url(loginUrl)
            .post(formBody)
            .addHeader("Authorization", "Bearer $apiKey")
            .addHeader("Accept", "application/json")
            .build()
        OkHttpClient().newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                runOnUiThread {
                    setLoading(false)
                    showError("Network error: ${e.localizedMessage}")
                }
            }
            override fun onResponse(call: Call, response: Response) {
                // A null body becomes an empty string, which JSONObject rejects, so it is reported
                // through the catch as a parse error.
                val body = response.body?.string()
                try {
                    val json = JSONObject(body ?: "")
                    // Success is decided by the body alone, whatever the HTTP status: a "token"
                    // key means signed in. A token without a "user" object throws in getJSONObject
                    // before anything is saved, and is reported as a parse error.
                    if (json.has("token")) {
                        val token = json.getString("token")
                        val user = json.getJSONObject("user")
                        // Name and email default to empty strings when the user object lacks them.
                        prefs.edit()
                            .putString("auth_token", token)
                            .putBoolean("isLoggedIn", true)
                            .putString("user_name", user.optString("name", ""))
                            .putString("user_email", user.optString("email", ""))
                            .apply()
                        runOnUiThread {
                            setLoading(false)
                            startActivity(Intent(this@LoginActivity, MainActivity::class.java))
                            finish()
                        }
                    } else {
                        // The server's message is shown when present, otherwise the generic one.
                        val msg = json.optString("message", "Invalid credentials")
                        runOnUiThread {
                            setLoading(false)
                            showError(msg)
                        }
                    }
                } catch (e: Exception) {
                    runOnUiThread {
                        setLoading(false)
                        showError("Parse error: ${e.localizedMessage}")
                    }
                }
            }
        })
    }

    private fun startGoogleLoginFlow() {
        setLoading(true)
        val request = Request.Builder()
            .url(googleUrl)
            .addHeader("Authorization", "Bearer $apiKey")
            .addHeader("Accept", "application/json")
            .build()
        OkHttpClient().newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                runOnUiThread {
                    setLoading(false)
                    showError("Failed to start Google login: ${e.localizedMessage}")
                }
            }
            override fun onResponse(call: Call, response: Response) {
                var redirectUrl = ""
                try {
                    // Any parse failure leaves redirectUrl empty, and that is reported with the
                    // same message as a missing key.
                    val json = JSONObject(response.body?.string() ?: "")
                    redirectUrl = json.optString("redirect_url")
                } catch (_: Exception) {}
                runOnUiThread {
                    setLoading(false)
                    if (redirectUrl.isNotEmpty()) {
                        // The URL opens in whatever app handles it, such as a browser, while this
                        // activity stays open.
                        startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(redirectUrl)))
                    } else {
                        showError("Could not retrieve Google redirect URL.")
                    }
                }
            }
        })
    }

    private fun setLoading(loading: Boolean) {
        if (loading) {
            binding.loginProgressAnimation.visibility = View.VISIBLE
            // The check stops repeated calls from restarting a running animation; the progress bar
            // stays hidden in both states, so only the animation ever shows.
            if (!binding.loginProgressAnimation.isAnimating) binding.loginProgressAnimation.playAnimation()
            binding.progressBar.visibility = View.GONE
        } else {
            binding.loginProgressAnimation.cancelAnimation()
            binding.loginProgressAnimation.visibility = View.GONE
            binding.progressBar.visibility = View.GONE
        }
        binding.usernameField.isEnabled = !loading
        binding.passwordField.isEnabled = !loading
        binding.loginButton.isEnabled = !loading
        binding.googleSignInButton.isEnabled = !loading
        binding.registerButton.isEnabled = !loading
        binding.forgotPasswordText.isEnabled = !loading
    }

    private fun showError(msg: String) {
        // An answer can arrive after the screen is gone, when no dialog can be shown on it.
        if (isFinishing || isDestroyed) return
        // A null listener on the positive button simply closes the dialog.
        MaterialAlertDialogBuilder(this)
            .setTitle("Error")
            .setMessage(msg)
            .setPositiveButton("OK", null)
            .show()
    }
}
