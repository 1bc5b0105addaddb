/*
 * Shows the web portal's points history page inside a WebView, signed in with the auth token kept
 * in shared preferences. onCreate inflates the layout and wires the navigation drawer, then reads
 * the token. If no token is stored, the activity finishes before any web content loads. Cookies
 * are wiped before the load, so the token-carrying login URL starts a fresh web session. After
 * each page finishes loading, injected JavaScript hides the site's own header, navigation and
 * footer. The drawer opens other screens, and logout clears every stored preference before
 * returning to the login screen.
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
import net.valravia.vpn.databinding.ActivityTransferHistoryBinding

class TransferHistoryActivity : AppCompatActivity() {
    private lateinit var binding: ActivityTransferHistoryBinding
    private lateinit var prefs: SharedPreferences
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityTransferHistoryBinding.inflate(layoutInflater)
        setContentView(binding.root)
        prefs = getSharedPreferences("ECCVPNSession", MODE_PRIVATE)
        setupDrawer()
        // The token is read after setupDrawer, so the drawer is wired even on the finish path. The
        // run block finishes the activity and returns from onCreate, so nothing below runs without
        // a token.
        val token = prefs.getString("auth_token", null) ?: run { finish(); return }
        CookieManager.getInstance().apply {
            setAcceptCookie(true)
            // Passing null skips the completion callback, and flush then writes the emptied cookie
            // store to persistent storage.
            removeAllCookies(null)
            flush()
        }
        val url = "https://hub.vpn-portal.example/web-login/$token?redirect=/points/history"
        binding.webView.settings.apply { javaScriptEnabled = true; domStorageEnabled = true }
        binding.webView.webViewClient = object : WebViewClient() {
            override fun onPageFinished(view: WebView, url: String) {
                super.onPageFinished(view, url)
                // Hide the site's header, navigation and footer inside the app
                val js = """(function() {
  var selectors = ['header', 'nav', '.site-header', '.navbar', 'footer', '.site-footer'];
  selectors.forEach(function(sel) {
    var el = document.querySelector(sel);
    if (el) el.style.display = 'none';
  });
})();"""
                // querySelector returns one element, so each selector hides only its first match.
                // The script runs after every finished page load, including pages reached through
                // redirects.
                view.evaluateJavascript(js, null)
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
                R.id.action_mainactivity   -> { startActivity(Intent(this, MainActivity::class.java)) }
                R.id.action_subscriptions   -> { startActivity(Intent(this, EarnActivity::class.java)) }
                R.id.action_killswitch     -> { startActivity(Intent(this, KillswitchActivity::class.java)) }
                R.id.action_my_account     -> { startActivity(Intent(this, MyAccountActivity::class.java)) }
                R.id.action_terms          -> { startActivity(Intent(this, TermsActivity::class.java)) }
                R.id.action_support        -> { startActivity(Intent(this, ContactActivity::class.java)) }
                R.id.action_logout         -> {
                    // Clearing the whole preference file removes the token, so any of these
                    // token-based screens opened afterwards finishes at once.
                    prefs.edit().clear().apply()
                    startActivity(Intent(this, LoginActivity::class.java))
                    finish()
                }
            }
            binding.drawerLayout.closeDrawers()
            true
        }
    }
}
