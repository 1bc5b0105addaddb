/*
 * Shows a splash screen that fetches server settings, checks the installed version against them,
 * then gets VPN consent and routes the user to the main or login screen. fetchSettings starts an
 * asynchronous request, and a handler-posted timeout opens the network error dialog if no response
 * has arrived in time. The response callback stores the settings and hands off to onSettingsLoaded
 * on the UI thread. That method either blocks with an update dialog or reveals the announcement
 * and proceed button. Proceeding runs requestVpnPermission, then validateSessionOrLogin and
 * validateToken, which end in goMain or goLogin; both finish this screen.
 */
package net.valravia.vpn

import android.content.Intent
import android.content.SharedPreferences
import android.net.Uri
import android.net.VpnService
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.View
import android.view.WindowManager
import androidx.appcompat.app.AppCompatActivity
import com.google.android.gms.ads.MobileAds
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import net.valravia.vpn.databinding.ActivitySplashBinding
import okhttp3.Call
import okhttp3.Callback
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import org.json.JSONObject
import java.io.IOException

class SplashActivity : AppCompatActivity() {
    private lateinit var binding: ActivitySplashBinding
    private lateinit var prefs: SharedPreferences

    // fetched server info
    private var settingsFetched = false
    /**
     * Shared by the fetch timeout and the delayed session check; showNetworkError clears every
     * callback pending on it.
     */
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Milliseconds to wait for a settings response before showing the error dialog; each retry
     * schedules the same wait again.
     */
    private val FETCH_TIMEOUT = 10_000L

    /**
     * Written from the settings response on the network thread and read by onSettingsLoaded; an
     * empty version skips the version check.
     */
    private var serverVersion = ""
    private var generalAnnouncement = ""

    /**
     * Resolved on first use in fetchSettings, after the activity is attached, because string
     * resources need a context.
     */
    private val apiUrl by lazy { getString(R.string.api_url) }
    private val settingsPath by lazy { getString(R.string.api_config_path) }
    private val apiKey by lazy { getString(R.string.api_key) }
    private val userProfilePath = "/user"
    private val settingsUrl by lazy { apiUrl + settingsPath }
    private val userProfileUrl by lazy { apiUrl + userProfilePath }

    private val VPN_REQUEST_CODE = 1001

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        window.setFlags(
            WindowManager.LayoutParams.FLAG_FULLSCREEN,
            WindowManager.LayoutParams.FLAG_FULLSCREEN
        )
        binding = ActivitySplashBinding.inflate(layoutInflater)
        setContentView(binding.root)
        // Holds the fetched currency values and the session keys read in validateSessionOrLogin;
        // TermsActivity opens the same file.
        prefs = getSharedPreferences("ECCVPNSession", MODE_PRIVATE)

        // The request and its timeout start together; if no response arrives within the wait, the
        // error dialog appears.
        fetchSettings()
        handler.postDelayed({
            if (!settingsFetched) showNetworkError()
        }, FETCH_TIMEOUT)
    }

    private fun fetchSettings() {
        val request = Request.Builder()
            .url(settingsUrl)
            .addHeader("Authorization", "Bearer $apiKey")
            .addHeader("Accept", "application/json")
            .build()

        // Callbacks run on an OkHttp background thread, so every UI step goes through
        // runOnUiThread.
        OkHttpClient().newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                Log.e("Splash", "settings fetch failed", e)
                runOnUiThread { showNetworkError() }
            }

            override fun onResponse(call: Call, response: Response) {
                // Set for any HTTP response, including error statuses and unparsable bodies, so
                // the timeout stays quiet once the server has answered at all.
                settingsFetched = true
                val body = response.body?.string().orEmpty()
                // runCatching turns malformed JSON into null; a body without a settings object
                // also gives null, leaving the version empty so the check is skipped.
                val settings = runCatching { JSONObject(body).optJSONObject("settings") }.getOrNull()
                if (settings != null) {
                    serverVersion      = settings.optString("versionname", "")
                    generalAnnouncement = settings.optString("general_announcement", "")
                    // apply writes in the background; the currency keys default to an empty string
                    // and an empty JSON array text when missing.
                    prefs.edit()
                        .putString("paystack_currency", settings.optString("paystack_currency", ""))
                        .putString("allowed_currencies", settings.optString("allowed_currencies", "[]"))
                        .apply()
                } else {
                    Log.e("Splash", "invalid settings JSON: $body")
                }
                // Runs after parse failures too, so the user still reaches the proceed button
                // without settings.
                runOnUiThread { onSettingsLoaded() }
            }
        })
    }

    private fun showNetworkError() {
        // A failed call and the timeout both lead here; the one dialog stands for both.
        handler.removeCallbacksAndMessages(null)
        // Clearing the handler first stops a pending timeout from opening a second dialog after a
        // failure; the guard keeps a dialog off a closing activity.
        if (isFinishing || isDestroyed) return
        MaterialAlertDialogBuilder(this)
            .setTitle("Network Error")
            .setMessage("Unable to fetch server settings. Please check your connection and retry.")
            .setCancelable(false)
            .setPositiveButton("RETRY") { _, _ ->
                settingsFetched = false
                // Resetting the flag before the new request lets the new timeout fire if this
                // attempt also gets no answer.
                fetchSettings()
                // re-schedule timeout check
                handler.postDelayed({ if (!settingsFetched) showNetworkError() }, FETCH_TIMEOUT)
            }
            .setNegativeButton("EXIT") { _, _ -> finish() }
            .show()
    }

    private fun onSettingsLoaded() {
        if (isFinishing || isDestroyed) return
        // Both versions keep only the trimmed text before the first hyphen: 2.4.1-beta and 2.4.1
        // match, while 2.4.0 against 2.4.1 is a mismatch in either direction, since the check is
        // plain string inequality.
        val installed = runCatching {
            packageManager.getPackageInfo(packageName, 0).versionName
        }.getOrDefault("").split("-")[0].trim()
        val server = serverVersion.split("-")[0].trim()

        if (server.isNotEmpty() && server != installed) {
            // VERSION MISMATCH
            MaterialAlertDialogBuilder(this)
                .setTitle("Update Required")
                .setMessage("A new version ($server) is available.\nInstalled: $installed\nPlease update to continue.")
                .setCancelable(false)
                .setPositiveButton("UPDATE") { _, _ ->
                    val url = "market://details?id=${packageName}"
                    // Opens the store listing for this package, then closes the splash.
                    startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
                    finish()
                }
                .setNegativeButton("EXIT") { _, _ -> finish() }
                .show()
            return
        }

        // --- VERSION OK: init ads, show UI, optionally announcement ---
        // initialize AdMob
        MobileAds.initialize(this) {
            Log.i("Splash", "Ads initialized")
        }

        // show announcement if present
        if (generalAnnouncement.isNotBlank()) {
            // The announcement is loaded as HTML text straight from memory, with no base URL.
            binding.announcementWebView.loadDataWithBaseURL(
                null,
                generalAnnouncement,
                "text/html",
                "utf-8",
                null
            )
            binding.announcementLayout.visibility = View.VISIBLE
        } else {
            binding.announcementLayout.visibility = View.GONE
        }

        // show proceed button
        binding.proceedButton.apply {
            visibility = View.VISIBLE
            // Permission and session checks start only when the user taps proceed.
            setOnClickListener { requestVpnPermission() }
        }
    }

    private fun requestVpnPermission() {
        // prepare returns null when consent is already granted to this app, so the system dialog
        // is skipped.
        val vpnIntent = VpnService.prepare(this)
        if (vpnIntent != null) {
            startActivityForResult(vpnIntent, VPN_REQUEST_CODE)
        } else {
            validateSessionOrLogin()
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == VPN_REQUEST_CODE) {
            if (resultCode == RESULT_OK) {
                validateSessionOrLogin()
            } else {
                // A refusal shows a non-cancelable dialog whose OK asks again, so the user cannot
                // go past this screen without consent.
                MaterialAlertDialogBuilder(this)
                    .setTitle("Permission Required")
                    .setMessage("VPN permission is required to use this app.")
                    .setPositiveButton("OK") { _, _ -> requestVpnPermission() }
                    .setCancelable(false)
                    .show()
            }
        }
    }

    private fun validateSessionOrLogin() {
        // Waits 1.5 seconds before reading the session.
        handler.postDelayed({
            val token = prefs.getString("auth_token", null)
            // Both the login flag and a non-blank token are needed; if either is missing the user
            // goes to login with no network call.
            if (prefs.getBoolean("isLoggedIn", false) && !token.isNullOrBlank()) {
                validateToken(token)
            } else {
                goLogin()
            }
        }, 1500)
    }

    private fun validateToken(token: String) {
        val req = Request.Builder()
            .url(userProfileUrl)
            .get()
            .addHeader("Authorization", "Bearer $token")
            .addHeader("Accept", "application/json")
            .build()

        // Only the status matters: any 2xx goes to the main screen, while any other status or a
        // network failure goes to login.
        OkHttpClient().newCall(req).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                runOnUiThread { goLogin() }
            }
            override fun onResponse(call: Call, response: Response) {
                // The body is never read, so it is closed at once; isSuccessful reads only the
                // status code and still works afterwards.
                response.close()
                runOnUiThread {
                    if (response.isSuccessful) goMain() else goLogin()
                }
            }
        })
    }

    private fun goMain() {
        startActivity(Intent(this, MainActivity::class.java))
        // Finishing drops the splash from the back stack, so back does not return to it.
        finish()
    }

    private fun goLogin() {
        startActivity(Intent(this, LoginActivity::class.java))
        finish()
    }
}
