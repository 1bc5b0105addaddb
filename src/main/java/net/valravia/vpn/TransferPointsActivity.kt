/*
 * Loads the web portal's points transfer page in a WebView, logging in through a URL that carries
 * the stored auth token. After the drawer is wired, the activity ends immediately when no token is
 * saved. Cookies are wiped before the load, so the login URL sets up the session from scratch.
 * After each page finishes, a script hides the site's header and footer. The drawer menu opens
 * other activities, and logout empties the preferences and goes to the login screen.
 */
package net.valravia.vpn

import android.content.Intent
import android.content.SharedPreferences
import android.os.Bundle
import android.webkit.CookieManager
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.appcompat.app.ActionBarDrawerToggle
import androidx.appcompat.app.AppCompatActivity
import net.valravia.vpn.databinding.ActivityTransferPointsBinding

class TransferPointsActivity : AppCompatActivity() {
    private lateinit var binding: ActivityTransferPointsBinding
    private lateinit var prefs: SharedPreferences
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityTransferPointsBinding.inflate(layoutInflater)
        setContentView(binding.root)
        prefs = getSharedPreferences("ECCVPNSession", MODE_PRIVATE)
        setupDrawer()
        // The elvis run block calls finish and returns from onCreate, so the cookie reset and page
        // load never happen without a token.
        val token = prefs.getString("auth_token", null) ?: run { finish(); return }
        CookieManager.getInstance().apply { setAcceptCookie(true); removeAllCookies(null); flush() }
        val url = "https://hub.vpn-portal.example/web-login/$token?redirect=/points/transfer"
        binding.webView.settings.apply { javaScriptEnabled = true; domStorageEnabled = true }
        binding.webView.webViewClient = object : WebViewClient() {
            override fun onPageFinished(view: WebView, url: String) {
                // The injected script hides only the first element matching any of the header
                // selectors and the first footer match, not every match. A page with neither is
                // left unchanged.
                super.onPageFinished(view, url)
                // Hide the site's header and footer inside the app
                view.evaluateJavascript("(function() {\n  var hdr = document.querySelector('header, .site-header, nav');\n  if (hdr) hdr.style.display = 'none';\n  var ftr = document.querySelector('footer, .site-footer');\n  if (ftr) ftr.style.display = 'none';\n})();", null)
            }
        }
        binding.webView.loadUrl(url)
    }
    private fun setupDrawer() {
        setSupportActionBar(binding.toolbar)
        val toggle = ActionBarDrawerToggle(this, binding.drawerLayout, binding.toolbar, R.string.open, R.string.close)
        binding.drawerLayout.addDrawerListener(toggle)
        toggle.syncState()
        binding.navigationView.setNavigationItemSelectedListener { item ->
            when (item.itemId) {
                R.id.action_mainactivity  -> startActivity(Intent(this, MainActivity::class.java))
                R.id.action_subscriptions  -> startActivity(Intent(this, EarnActivity::class.java))
                R.id.action_killswitch    -> startActivity(Intent(this, KillswitchActivity::class.java))
                R.id.action_my_account    -> startActivity(Intent(this, MyAccountActivity::class.java))
                R.id.action_terms         -> startActivity(Intent(this, TermsActivity::class.java))
                R.id.action_support       -> startActivity(Intent(this, ContactActivity::class.java))
                // Logout clears the entire preference file, token included, and finish keeps this
                // screen from staying behind the login screen.
                R.id.action_logout        -> { prefs.edit().clear().apply(); startActivity(Intent(this, LoginActivity::class.java)); finish() }
            }
            binding.drawerLayout.closeDrawers()
            true
        }
    }
}
