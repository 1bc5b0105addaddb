/*
 * Checks the screens that share the navigation drawer and the screens that show a web page. Before
 * each test a user is registered on the local API. open stores that user's token as a logged-in
 * session and then builds the activity, so each screen starts signed in. Drawer items are fired
 * through the menu, and the intent each one starts is read back from the shadow activity.
 */
package net.valravia.vpn

import android.app.Activity
import android.provider.Settings
import android.webkit.CookieManager
import android.webkit.WebView
import com.google.android.material.navigation.NavigationView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class DrawerAndWebScreensTest : ApiTest() {

    private lateinit var token: String

    /**
     * Pairs each drawer item id with the screen it must start. Logout is left out here and tested
     * on its own.
     */
    private val items = mapOf(
        R.id.action_mainactivity to MainActivity::class.java,
        R.id.action_my_account to MyAccountActivity::class.java,
        R.id.action_subscriptions to EarnActivity::class.java,
        R.id.action_terms to TermsActivity::class.java,
        R.id.action_support to ContactActivity::class.java,
        R.id.action_killswitch to KillswitchActivity::class.java
    )

    /**
     * Lists every screen that carries the drawer; each one is checked against all the items in
     * items.
     */
    private val screens = listOf(
        MainActivity::class.java, EarnActivity::class.java, TermsActivity::class.java,
        KillswitchActivity::class.java, TransferPointsActivity::class.java, TransferHistoryActivity::class.java
    )

    /**
     * Lists the web screens and the address each must load, with %s filled by the session token
     * through format.
     */
    private val pages = mapOf(
        TermsActivity::class.java to "https://hub.app-portal.example/web-login/%s?redirect=/terms",
        TransferPointsActivity::class.java to "https://hub.vpn-portal.example/web-login/%s?redirect=/points/transfer",
        TransferHistoryActivity::class.java to "https://hub.vpn-portal.example/web-login/%s?redirect=/points/history"
    )

    @Before
    fun signIn() {
        // A fixed device id in secure settings, so the app's reads of it give the same value in
        // every run.
        Settings.Secure.putString(context.contentResolver, Settings.Secure.ANDROID_ID, "3f9a6c2e8b1d4f70")
        token = api.addUser("Ada", "ada@example.com", "secret1")
    }

    private fun open(screen: Class<out Activity>): Activity {
        // commit writes before it returns, so the activity built next already reads the signed-in
        // session.
        session.edit().putBoolean("isLoggedIn", true).putString("auth_token", token).commit()
        return Robolectric.buildActivity(screen).setup().get()
    }

    /**
     * performIdentifierAction runs the navigation listener as a tap on that item would.
     */
    private fun Activity.choose(item: Int) =
        findViewById<NavigationView>(R.id.navigationView).menu.performIdentifierAction(item, 0)

    @Test
    fun drawerItemsOpenTheirScreens() {
        for (screen in screens) {
            val activity = open(screen)
            for ((item, target) in items) {
                if (screen == KillswitchActivity::class.java && item == R.id.action_killswitch) continue // already there
                activity.choose(item)
                // nextStartedActivity removes the intent it returns, so each choice is checked
                // against its own start. If nothing started, the class name is null and the
                // message names the screen.
                assertEquals(screen.simpleName, target.name, shadowOf(activity).nextStartedActivity?.component?.className)
            }
        }
    }

    @Test
    fun drawerLogoutClearsTheSessionAndOpensLogin() {
        for (screen in screens) {
            val activity = open(screen)
            activity.choose(R.id.action_logout)
            assertEquals(screen.simpleName, LoginActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
            assertFalse(screen.simpleName, session.getBoolean("isLoggedIn", false))
            assertNull(session.getString("auth_token", null))
            assertTrue(activity.isFinishing)
        }
    }

    @Test
    fun webScreensLogInWithTheStoredToken() {
        for ((screen, url) in pages) {
            // The cookie set here lets the later assertion show that the screen clears stored
            // cookies before loading its page.
            CookieManager.getInstance().setCookie("https://hub.vpn-portal.example", "session=old")
            val web = open(screen).findViewById<WebView>(R.id.webView)
            assertEquals(url.format(token), shadowOf(web).lastLoadedUrl)
            assertTrue(web.settings.javaScriptEnabled)
            assertNull(CookieManager.getInstance().getCookie("https://hub.vpn-portal.example"))
            // The page-finished callback is invoked by hand, since no page really loads here. The
            // screen must then run a script that hides an element.
            shadowOf(web).webViewClient.onPageFinished(web, url.format(token))
            assertTrue(shadowOf(web).lastEvaluatedJavascript.contains("style.display = 'none'"))
        }
    }

    @Test
    fun webScreensCloseWithoutToken() {
        for (screen in pages.keys) {
            // No session is written in this test, so each web screen must finish right after
            // setup.
            assertTrue(screen.simpleName, Robolectric.buildActivity(screen).setup().get().isFinishing)
        }
    }
}
