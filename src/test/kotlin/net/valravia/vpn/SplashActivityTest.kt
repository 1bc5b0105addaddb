/*
 * Tests SplashActivity's startup. A successful settings fetch reveals Proceed and stores the
 * currency settings, and a non-empty announcement is loaded into a WebView. A different server
 * version forces an update dialog that opens the store, and a network failure offers retry or
 * exit. Proceed asks for VPN consent, then routes to MainActivity or LoginActivity by the stored
 * session. loaded() waits for Proceed to become visible, which marks the settings as handled;
 * proceedFrom then reads the activity started after the delay.
 */
package net.valravia.vpn

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.View
import android.webkit.WebView
import androidx.appcompat.app.AlertDialog
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowVpnService
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class SplashActivityTest : ApiTest() {

    private fun launch(): SplashActivity = Robolectric.buildActivity(SplashActivity::class.java).setup().get()

    private fun SplashActivity.proceed() = findViewById<View>(R.id.proceedButton)

    private fun loaded() = launch().also { splash -> idleUntil { splash.proceed().visibility == View.VISIBLE } }

    /** Taps Proceed and lets the 1.5 s pause before the session check pass. */
    private fun proceedFrom(splash: SplashActivity): Intent {
        splash.proceed().performClick()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500))
        return started(splash)
    }

    @Test
    fun settingsShowProceedAndStoreCurrencies() {
        val splash = loaded()
        // An empty announcement keeps the announcement area hidden.
        assertEquals(View.GONE, splash.findViewById<View>(R.id.announcementLayout).visibility)
        assertEquals("NGN", session.getString("paystack_currency", null))
        // The currency list is stored as the raw JSON text the server sent.
        assertEquals("[\"USD\",\"NGN\",\"GHS\"]", session.getString("allowed_currencies", null))
    }

    @Test
    fun announcementIsShown() {
        api.settings["general_announcement"] = "<p>Maintenance tonight</p>"
        val splash = loaded()
        assertEquals(View.VISIBLE, splash.findViewById<View>(R.id.announcementLayout).visibility)
        val web = shadowOf(splash.findViewById<WebView>(R.id.announcementWebView))
        assertEquals("<p>Maintenance tonight</p>", web.lastLoadDataWithBaseURL.data)
    }

    @Test
    fun otherServerVersionRequiresUpdate() {
        // A version name that differs from the app's must block startup with the update dialog.
        api.settings["versionname"] = "1.1.0-beta"
        val splash = launch()
        press(awaitDialog("Update Required"), AlertDialog.BUTTON_POSITIVE)
        // The positive button opens the store page for this package, and the splash finishes.
        assertEquals(Uri.parse("market://details?id=net.valravia.vpn"), started(splash).data)
        assertTrue(splash.isFinishing)
    }

    @Test
    fun networkErrorRetriesOnceTheApiIsUp() {
        api.stop()
        val splash = launch()
        val error = awaitDialog("Network Error")
        // The server is restarted before Retry is pressed, so the retried fetch succeeds.
        api.start()
        press(error, AlertDialog.BUTTON_POSITIVE)
        idleUntil { splash.proceed().visibility == View.VISIBLE }
    }

    @Test
    fun networkErrorExitFinishes() {
        api.stop()
        val splash = launch()
        press(awaitDialog("Network Error"), AlertDialog.BUTTON_NEGATIVE)
        assertTrue(splash.isFinishing)
        // Running past the timeout checks that the fetch abandoned after exit shows no second
        // dialog.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10)) // the fetch timeout
        assertEquals(1, ShadowDialog.getShownDialogs().size)
    }

    @Test
    fun proceedChecksTheStoredSession() {
        // Robolectric's VpnService.prepare then returns null, so Proceed skips the consent screen
        // and goes straight to the session check.
        ShadowVpnService.setPrepareResult(null) // permission already granted
        assertEquals(LoginActivity::class.java.name, proceedFrom(loaded()).component!!.className)
        // Without a stored session, both attempts must end at login.
        assertEquals(LoginActivity::class.java.name, proceedFrom(loaded()).component!!.className)

        val token = api.addUser("Ada", "ada@example.com", "secret1")
        session.edit().putBoolean("isLoggedIn", true).putString("auth_token", token).commit()
        // A token the server knows opens MainActivity.
        assertEquals(MainActivity::class.java.name, proceedFrom(loaded()).component!!.className)

        // A token unknown to the server must send the user to login, even though isLoggedIn is
        // still true.
        session.edit().putString("auth_token", "revoked").commit()
        assertEquals(LoginActivity::class.java.name, proceedFrom(loaded()).component!!.className)
    }

    @Test
    fun refusedVpnPermissionAsksAgain() {
        // Without setPrepareResult(null), Proceed starts a consent activity for a result;
        // cancelling it must bring up the permission dialog.
        val splash = loaded()
        splash.proceed().performClick()
        val consent = shadowOf(splash).nextStartedActivityForResult
        shadowOf(splash).receiveResult(consent.intent, Activity.RESULT_CANCELED, null)
        awaitDialog("Permission Required")
    }
}
