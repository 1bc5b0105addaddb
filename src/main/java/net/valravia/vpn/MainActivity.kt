/*
 * Builds the home screen from ActivityMainBinding, opens the "ECCVPNSession" preferences and wires
 * a navigation drawer whose items start other screens. onCreate must inflate and set the content
 * view before setupDrawer, because setupDrawer reads the binding's toolbar, drawer and navigation
 * view. The preferences are only touched on logout, which empties them and hands over to the login
 * screen.
 */
package net.valravia.vpn

import android.content.Intent
import android.content.SharedPreferences
import android.os.Bundle
import android.view.MenuItem
import androidx.appcompat.app.ActionBarDrawerToggle
import androidx.appcompat.app.AppCompatActivity
import net.valravia.vpn.databinding.ActivityMainBinding

/**
 * Home screen that Splash, Login and Signup open. Its drawer is the way into the other screens.
 */
class MainActivity : AppCompatActivity() {
    private lateinit var binding: ActivityMainBinding
    private lateinit var prefs: SharedPreferences

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityMainBinding.inflate(layoutInflater)
        setContentView(binding.root)
        prefs = getSharedPreferences("ECCVPNSession", MODE_PRIVATE)
        setupDrawer()
    }

    private fun setupDrawer() {
        setSupportActionBar(binding.toolbar)
        val toggle = ActionBarDrawerToggle(
            this, binding.drawerLayout, binding.toolbar,
            R.string.open, R.string.close
        )
        binding.drawerLayout.addDrawerListener(toggle)
        // syncState makes the toolbar's drawer icon match whether the drawer is currently open.
        toggle.syncState()

        binding.navigationView.setNavigationItemSelectedListener { menuItem: MenuItem ->
            when (menuItem.itemId) {
                R.id.action_mainactivity -> startActivity(Intent(this, MainActivity::class.java))
                R.id.action_my_account -> startActivity(Intent(this, MyAccountActivity::class.java))
                R.id.action_subscriptions -> startActivity(Intent(this, EarnActivity::class.java))
                R.id.action_terms -> startActivity(Intent(this, TermsActivity::class.java))
                R.id.action_support -> startActivity(Intent(this, ContactActivity::class.java))
                R.id.action_killswitch -> startActivity(Intent(this, KillswitchActivity::class.java))
                R.id.action_logout -> {
                    // clear removes every key in the session file, the login flag and token
                    // included; apply writes the change in the background.
                    prefs.edit().clear().apply()
                    startActivity(Intent(this, LoginActivity::class.java))
                    // Finishing keeps Back from returning to this screen after logout.
                    finish()
                }
            }
            // An id the when does not list starts nothing but still closes the drawer, and
            // returning true marks every selection as handled.
            binding.drawerLayout.closeDrawers()
            true
        }
    }
}
