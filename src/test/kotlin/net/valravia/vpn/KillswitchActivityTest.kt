/*
 * Robolectric tests for KillswitchActivity: the enable button's VPN-settings intent and its
 * failure toast, and how logout depends on the tunnel state that VpnStatus reports. Each test
 * stores a logged-in session, opens the screen, and drives VpnStatus either through state updates
 * or through log lines. It then checks the next started activity and whether the session keys are
 * gone. With the tunnel up, logout first starts DisconnectVPN and waits; only a later down report
 * opens LoginActivity and clears the session, and any report after that must start nothing more.
 */
package net.valravia.vpn

import android.content.Intent
import android.view.View
import com.google.android.material.navigation.NavigationView
import net.valravia.vpn.activities.DisconnectVPN
import net.valravia.vpn.core.ConnectionStatus
import net.valravia.vpn.core.VpnStatus
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class KillswitchActivityTest : ApiTest() {

    /**
     * Assigned only by open(); close() reads it after every test, so each test has to call open()
     * first.
     */
    private lateinit var controller: ActivityController<KillswitchActivity>

    private fun open(): KillswitchActivity {
        // The session has to be stored before setup() creates the activity.
        session.edit().putBoolean("isLoggedIn", true).putString("auth_token", "token-1").commit()
        controller = Robolectric.buildActivity(KillswitchActivity::class.java).setup()
        return controller.get()
    }

    @After
    fun close() {
        // destroyedScreenStopsListening has already destroyed the activity, so a second destroy is
        // skipped.
        if (!controller.get().isDestroyed) controller.destroy()
    }

    /**
     * Runs the logout menu item's action directly through the drawer's menu, without opening the
     * drawer.
     */
    private fun KillswitchActivity.logout() =
        findViewById<NavigationView>(R.id.navigationView).menu.performIdentifierAction(R.id.action_logout, 0)

    /**
     * Robolectric removes the intent from its queue, so repeated calls walk through the started
     * activities and give null once none are left; the assertNull checks depend on this.
     */
    private fun KillswitchActivity.next(): Intent? = shadowOf(this).nextStartedActivity

    /**
     * True only when isLoggedIn is false or missing and the auth_token key has been removed, not
     * merely blanked.
     */
    private val loggedOut get() = !session.getBoolean("isLoggedIn", false) && !session.contains("auth_token")

    /**
     * Publishes a tunnel state, with the enum's name as the state string.
     */
    private fun state(level: ConnectionStatus) = VpnStatus.updateStateString(level.name, "", 0, level)

    /** Logs out with the tunnel up: DisconnectVPN starts, and the session stays until the tunnel is down. */
    private fun KillswitchActivity.logoutWhileConnected(): Intent {
        logout()
        val disconnect = next()!!
        assertEquals(DisconnectVPN::class.java.name, disconnect.component!!.className)
        assertEquals("KillswitchProfile", disconnect.getStringExtra("net.valravia.vpn.shortcutProfileName"))
        assertFalse(loggedOut)
        return disconnect
    }

    @Test
    fun enableKillswitchOpensVpnSettingsOrSaysItCannot() {
        val killswitch = open()
        killswitch.findViewById<View>(R.id.btnEnableKillswitch).performClick()
        assertEquals("android.settings.VPN_SETTINGS", killswitch.next()!!.action)

        // Once activities are checked, a startActivity call that no activity resolves throws
        // ActivityNotFoundException, so the second click takes the failure path.
        shadowOf(killswitch.application).checkActivities(true) // nothing here handles that action
        killswitch.findViewById<View>(R.id.btnEnableKillswitch).performClick()
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Failed to open VPN settings"))
    }

    @Test
    fun logoutWithNoTunnelClearsTheSessionAtOnce() {
        val killswitch = open()
        killswitch.logout()
        assertEquals(LoginActivity::class.java.name, killswitch.next()!!.component!!.className)
        assertTrue(loggedOut)
        assertTrue(killswitch.isFinishing)
    }

    @Test
    fun logoutWaitsForTheTunnelStateToGoDown() {
        val killswitch = open()
        state(ConnectionStatus.LEVEL_CONNECTED)
        val disconnect = killswitch.logoutWhileConnected()
        Robolectric.buildActivity(DisconnectVPN::class.java, disconnect).setup() // reports LEVEL_NOTCONNECTED
        // The not-connected state from DisconnectVPN is what completes the logout.
        assertEquals(LoginActivity::class.java.name, killswitch.next()!!.component!!.className)
        assertTrue(loggedOut)
        // A second down state after logout must not start LoginActivity again, so the activity
        // reacts only once.
        state(ConnectionStatus.LEVEL_NONETWORK)
        assertNull(killswitch.next())
    }

    @Test
    fun logoutWaitsForTheTunnelLogToGoDown() {
        val killswitch = open()
        // The log-line path: "CONNECTED" counts as the tunnel being up, so logout waits; "EXITING"
        // below counts as down.
        VpnStatus.logInfo("CONNECTED")
        killswitch.logoutWhileConnected()
        VpnStatus.logInfo("EXITING")
        assertEquals(LoginActivity::class.java.name, killswitch.next()!!.component!!.className)
        assertTrue(loggedOut)
        VpnStatus.logInfo("DISCONNECTED")
        assertNull(killswitch.next())
    }

    @Test
    fun destroyedScreenStopsListening() {
        val killswitch = open()
        state(ConnectionStatus.LEVEL_CONNECTED)
        killswitch.logoutWhileConnected()
        // After destroy, a down state must neither start LoginActivity nor clear the session, so
        // the activity has to unregister its listener when it is destroyed.
        controller.destroy()
        state(ConnectionStatus.LEVEL_NOTCONNECTED)
        assertNull(killswitch.next())
        assertFalse(loggedOut)
    }
}
