/*
 * Shows the terms page in a WebView, together with the app's navigation drawer. onCreate sets up
 * the drawer, leaves if no token is stored, clears cookies, then opens a web-login address that
 * carries the stored token and redirects to the terms page. A WebViewClient shows a loader while
 * pages load and hides page headers, navigation and footers once each load finishes.
 */
package net.valravia.vpn

import android.annotation.SuppressLint
import android.content.Intent
import android.content.SharedPreferences
import android.graphics.Bitmap
import android.os.Bundle
import android.view.View
import android.webkit.CookieManager
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.appcompat.app.ActionBarDrawerToggle
import androidx.appcompat.app.AppCompatActivity
import net.valravia.vpn.databinding.ActivityTermsBinding

class TermsActivity : AppCompatActivity() {

    private lateinit var binding: ActivityTermsBinding
    private lateinit var prefs: SharedPreferences

    @SuppressLint("SetJavaScriptEnabled")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityTermsBinding.inflate(layoutInflater)
        setContentView(binding.root)

        // The splash screen writes this same session file; logout clears all of it.
        prefs = getSharedPreferences("ECCVPNSession", MODE_PRIVATE)

        // drawer & toolbar
        setupDrawer()

        // Without a stored token the login address cannot be built, so the screen closes at once;
        // the drawer is set up already but never seen.
        val token = prefs.getString("auth_token", null) ?: run {
            finish()
            return
        }

        // clear cookies
        CookieManager.getInstance().apply {
            // All cookies are removed before loading, so the web session comes only from the token
            // in the address, not from an earlier login.
            setAcceptCookie(true)
            removeAllCookies(null)
            flush()
        }

        // build URL
        val url = "https://hub.app-portal.example/web-login/$token?redirect=/terms"

        // webview setup
        binding.loader.visibility = View.GONE
        // JavaScript must be on for the header-hiding script in onPageFinished to run; DOM storage
        // lets the page keep its own state.
        binding.webView.settings.apply {
            javaScriptEnabled = true
            domStorageEnabled = true
        }
        binding.webView.webViewClient = object : WebViewClient() {
            override fun onPageStarted(view: WebView, url: String, favicon: Bitmap?) {
                super.onPageStarted(view, url, favicon)
                // Fires for each page, the redirect included, so the loader may show more than
                // once.
                binding.loader.visibility = View.VISIBLE
            }
            override fun onPageFinished(view: WebView, url: String) {
                super.onPageFinished(view, url)
                // After each load the script hides only the first element matching each selector,
                // since querySelector returns one match; selectors with no match are skipped.
                binding.loader.visibility = View.GONE

                // hide header/footer
                view.evaluateJavascript(
                    """
                    (function() {
                      var selectors = ['header', 'nav', '.site-header', '.navbar', 'footer', '.site-footer'];
                      selectors.forEach(function(sel) {
                        var el = document.querySelector(sel);
                        if (el) el.style.display = 'none';
                      });
                    })();
                    """.trimIndent(),
                    null
                )
            }
        }
        // The client is set before loading so events from the first page reach it.
        binding.webView.loadUrl(url)
    }

    private fun setupDrawer() {
        setSupportActionBar(binding.toolbar)
        // The toggle ties the toolbar's menu icon to the drawer; syncState matches the icon to the
        // drawer's current state.
        val toggle = ActionBarDrawerToggle(
            this,
            binding.drawerLayout,
            binding.toolbar,
            R.string.open,
            R.string.close
        )
        binding.drawerLayout.addDrawerListener(toggle)
        toggle.syncState()

        // Each item except logout opens its screen on top of this one, keeping the terms page in
        // the back stack; choosing terms again starts another copy.
        binding.navigationView.setNavigationItemSelectedListener { item ->
            when (item.itemId) {
                R.id.action_mainactivity    -> startActivity(Intent(this, MainActivity::class.java))
                R.id.action_my_account   -> startActivity(Intent(this, MyAccountActivity::class.java))
                R.id.action_subscriptions-> startActivity(Intent(this, EarnActivity::class.java))
                R.id.action_killswitch   -> startActivity(Intent(this, KillswitchActivity::class.java))
                R.id.action_support      -> startActivity(Intent(this, ContactActivity::class.java))
                R.id.action_terms        -> startActivity(Intent(this, TermsActivity::class.java))
                R.id.action_logout       -> {
                    // Logout wipes every key in the session file, not just the token, then goes to
                    // login and closes this screen.
                    prefs.edit().clear().apply()
                    startActivity(Intent(this, LoginActivity::class.java))
                    finish()
                }
            }
            binding.drawerLayout.closeDrawers()
            // The drawer closes for any choice, and returning true marks the item as handled.
            true
        }
    }
}
