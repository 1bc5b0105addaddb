/*
 * Shows a drawer screen that sends the user to the system VPN settings and handles logout while a
 * VPN tunnel may be up. onCreate registers the activity with VpnStatus for log and state
 * callbacks, and onDestroy removes it; both callbacks keep isConnected current. Logout either runs
 * at once, or is deferred: handleLogout sets pendingLogout and starts DisconnectVPN, and the next
 * callback that reports the tunnel down completes it. Completing it clears the session preferences
 * and opens LoginActivity.
 */
package net.valravia.vpn

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.widget.Toast

import androidx.appcompat.app.ActionBarDrawerToggle
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.drawerlayout.widget.DrawerLayout

import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.android.material.navigation.NavigationView

import net.valravia.vpn.activities.DisconnectVPN
import net.valravia.vpn.core.ConnectionStatus
import net.valravia.vpn.core.LogItem
import net.valravia.vpn.core.VpnStatus
import net.valravia.vpn.databinding.ActivityKillswitchBinding

class KillswitchActivity : AppCompatActivity(), VpnStatus.LogListener, VpnStatus.StateListener {

    private lateinit var binding: ActivityKillswitchBinding
    private lateinit var drawerLayout: DrawerLayout
    private lateinit var toggle: ActionBarDrawerToggle
    private lateinit var navView: NavigationView
    /**
     * Holds the tunnel state last reported by either listener callback; it starts false, so a
     * logout before any callback arrives clears the session at once.
     */
    private var isConnected = false
    /**
     * Set only while a logout waits on a disconnect; whichever callback first reports the tunnel
     * down performs the logout and resets it.
     */
    private var pendingLogout = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityKillswitchBinding.inflate(layoutInflater)
        setContentView(binding.root)

        // Setup toolbar and drawer
        val toolbar: Toolbar = binding.toolbar
        setSupportActionBar(toolbar)

        drawerLayout = binding.drawerLayout
        navView = binding.navigationView

        toggle = ActionBarDrawerToggle(
            this, drawerLayout, toolbar,
            R.string.open, R.string.close
        )
        drawerLayout.addDrawerListener(toggle)
        toggle.syncState()

        navView.setNavigationItemSelectedListener { menuItem ->
            when (menuItem.itemId) {
                R.id.action_mainactivity -> startActivity(Intent(this, MainActivity::class.java))
                R.id.action_my_account -> startActivity(Intent(this, MyAccountActivity::class.java))
                R.id.action_subscriptions -> startActivity(Intent(this, EarnActivity::class.java))
                R.id.action_support -> startActivity(Intent(this, ContactActivity::class.java))
                R.id.action_terms -> startActivity(Intent(this, TermsActivity::class.java))
                R.id.action_logout -> handleLogout()
            }
            // The drawer closes after any item, including unmatched IDs, and returning true marks
            // the item as selected.
            drawerLayout.closeDrawers()
            true
        }

        // Button listeners
        binding.btnEnableKillswitch.setOnClickListener {
            enableKillswitch()
        }

        // VPN status listeners
        VpnStatus.addLogListener(this)
        // The removals in onDestroy undo these registrations.
        VpnStatus.addStateListener(this)
    }

    override fun onDestroy() {
        super.onDestroy()
        VpnStatus.removeLogListener(this)
        VpnStatus.removeStateListener(this)
    }

    // --- VPN Log Listener ---
    override fun newLog(logItem: LogItem) {
        val logText = logItem.getString(this)
        Log.i("KillswitchActivity", "Log: $logText")

        // Update connection status based on logs
        if (logText.contains("CONNECTED") && !logText.contains("DISCONNECTED")) {
            isConnected = true
        } else if (logText.contains("DISCONNECTED") || logText.contains("EXITING")) {
            isConnected = false
            if (pendingLogout) {
                performLogout()
                // finish() inside performLogout does not stop this method, so the flag is reset to
                // keep a later disconnect callback from logging out a second time.
                pendingLogout = false
            }
        }
    }

    // --- VPN State Listener ---
    override fun updateState(
        state: String?,
        logmessage: String?,
        localizedResId: Int,
        level: ConnectionStatus?,
        intent: Intent?
    ) {
        Log.i("KillswitchActivity", "State: $state, Level: $level")

        // A null level, or any other level such as a connecting state, leaves isConnected
        // unchanged and is only logged.
        when (level) {
            ConnectionStatus.LEVEL_CONNECTED -> {
                isConnected = true
            }
            ConnectionStatus.LEVEL_NOTCONNECTED, ConnectionStatus.LEVEL_NONETWORK -> {
                isConnected = false
                // Now safe to logout if pending
                if (pendingLogout) {
                    performLogout()
                    pendingLogout = false
                }
            }
            else -> {
                Log.i("KillswitchActivity", "Unhandled state: $level")
            }
        }
    }

    /**
     * Required by StateListener; this screen does not use the connected profile id.
     */
    override fun setConnectedVPN(uuid: String?) {
    }

    // --- Logout Handling ---
    private fun handleLogout() {
        if (!isConnected) {
            // VPN not connected, safe to logout immediately
            performLogout()
        } else {
            // VPN is connected, need to disconnect first
            pendingLogout = true
            // The session is cleared later, by newLog or updateState, once one of them reports the
            // tunnel down.
            disconnectVPN()
        }
    }

    private fun performLogout() {
        val prefs = getSharedPreferences("ECCVPNSession", MODE_PRIVATE)
        // clear() empties the whole session file, including the token and isLoggedIn flag that
        // LoginActivity stores there; apply() writes it asynchronously.
        prefs.edit().clear().apply()
        val intent = Intent(this, LoginActivity::class.java)
        startActivity(intent)
        // Finishing removes this screen, so Back from the login screen does not return here.
        finish()
    }

    private fun disconnectVPN() {
        try {
            val intent = Intent(this, DisconnectVPN::class.java)
            intent.putExtra("net.valravia.vpn.shortcutProfileName", "KillswitchProfile")
            startActivity(intent)
        } catch (e: Exception) {
            Log.e("KillswitchActivity", "Error disconnecting VPN", e)
            // If the activity cannot be started, pendingLogout stays set and the user sees this
            // dialog instead.
            showAlertDialog("Error", "Failed to disconnect VPN.")
        }
    }

    // --- Killswitch Function ---
    private fun enableKillswitch() {
        try {
            // Open the system VPN settings
            val intent = Intent("android.settings.VPN_SETTINGS")
            startActivity(intent)
        } catch (e: Exception) {
            Toast.makeText(this, "Failed to open VPN settings: ${e.message}", Toast.LENGTH_SHORT).show()
        }
    }

    // --- Helper Methods ---
    private fun openUrl(url: String) {
        startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
    }

    private fun showAlertDialog(title: String, message: String) {
        // Skips the dialog once the activity is finishing; runOnUiThread lets callers on other
        // threads use this.
        if (isFinishing || isDestroyed) return
        runOnUiThread {
            MaterialAlertDialogBuilder(this)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton("OK") { dialog, _ -> dialog.dismiss() }
                .setCancelable(false)
                .show()
        }
    }
}
