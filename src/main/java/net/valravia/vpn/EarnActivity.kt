/*
 * Runs a screen where a user watches an ad to earn points, and links to the buy, transfer, history
 * and withdraw screens. onCreate first shows cached session values from shared preferences, then
 * starts three background requests. The profile refreshes the greeting and the withdraw button,
 * the settings supply ad unit ids, point values and the daily limit and then start ad loading, and
 * the summary supplies today's total. A tap on the earn button asks the server for permission,
 * shows a rewarded ad or falls back to an interstitial, and after the ad is dismissed posts the
 * configured points. Counters and loaded ads are fields shared between the network callbacks and
 * the UI thread.
 */
package net.valravia.vpn

import android.content.Intent
import android.content.SharedPreferences
import android.os.Bundle
import android.provider.Settings
import android.util.Log
import android.view.MenuItem
import android.view.View
import androidx.appcompat.app.ActionBarDrawerToggle
import androidx.appcompat.app.AppCompatActivity
import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.MobileAds
import com.google.android.gms.ads.interstitial.InterstitialAd
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback
import com.google.android.gms.ads.rewarded.RewardedAd
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import java.io.IOException
import net.valravia.vpn.databinding.ActivityEarnBinding
import okhttp3.Call
import okhttp3.Callback
import okhttp3.FormBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import org.json.JSONObject

class EarnActivity : AppCompatActivity() {
    private lateinit var binding: ActivityEarnBinding
    private lateinit var prefs: SharedPreferences
    /**
     * Read once in onCreate from the platform's per-device identifier and sent as the X-Device-Id
     * header on both the earn check and the credit request.
     */
    private lateinit var deviceId: String
    /**
     * One client serves every request. Calls are enqueued, so responses arrive off the UI thread
     * and each callback uses runOnUiThread before touching views.
     */
    private val client = OkHttpClient()

    /**
     * Both stay 0 until the summary and settings responses arrive. A limit of 0 turns off the
     * client-side check in the earn button, so until then only the server enforces the limit.
     */
    private var earnedToday = 0
    private var dailyEarnLimit = 0
    /**
     * Points credited after a rewarded or an interstitial ad, both taken from the settings
     * response.
     */
    private var rewardedPoints = 0
    private var interstitialPoints = 0

    private var adsWarning = ""

    private var rewardedAd: RewardedAd? = null
    private var interstitialAd: InterstitialAd? = null
    /**
     * Set false when a load starts and true when it succeeds or fails, so showAdAndCredit can tell
     * an ad that is still loading from one that is unavailable.
     */
    private var isRewardedLoadFinished = false
    private var isInterstitialLoadFinished = false

    /**
     * Filled from the settings response and empty until it arrives.
     */
    private var rewardedUnitId = ""
    private var interstitialUnitId = ""
    private var bannerId = ""

    /**
     * Read only by updateWithdrawVisibility. Seeded from the cached session and overwritten when
     * the profile response arrives.
     */
    private var role = "standard"
    private var isSuperAdmin = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityEarnBinding.inflate(layoutInflater)
        setContentView(binding.root)

        // The same preferences hold the auth token and the cached profile, and the logout item
        // clears all of them.
        prefs = getSharedPreferences("ECCVPNSession", MODE_PRIVATE)
        role = prefs.getString("role", "standard") ?: "standard"
        isSuperAdmin = prefs.getBoolean("is_super_admin", false)
        deviceId = Settings.Secure.getString(contentResolver, Settings.Secure.ANDROID_ID)

        // Init AdMob
        MobileAds.initialize(this) { status -> Log.d("AdsInit", "SDK initialized: $status") }

        // Cached values are drawn before any response, so the summary reads "Earned today: 0 / 0"
        // until both counters arrive.
        setupDrawer()
        updateGreeting()
        updateSummary()
        updateWithdrawVisibility()

        // The three requests run in parallel with no ordering between them. Each one writes only
        // its own fields and views.
        fetchUserProfile() // refresh name + balance
        fetchSettings() // ads config + limits
        fetchEarnSummary() // earned today

        binding.earnButton.setOnClickListener {
            // With a limit of 20 and 20 earned, the dialog is shown. With a limit of 0 the check
            // is skipped and earnPoints always runs.
            if (dailyEarnLimit > 0 && earnedToday >= dailyEarnLimit) {
                showDialog("Daily Limit Reached", "You’ve reached your daily earn limit.")
            } else {
                earnPoints()
            }
        }
        binding.buyButton.setOnClickListener { startActivity(Intent(this, BuyPointsActivity::class.java)) }
        binding.transferButton.setOnClickListener { startActivity(Intent(this, TransferPointsActivity::class.java)) }
        binding.historyButton.setOnClickListener { startActivity(Intent(this, TransferHistoryActivity::class.java)) }
        binding.withdrawButton.setOnClickListener { startActivity(Intent(this, CreditActivity::class.java)) }
    }

    private fun fetchUserProfile() {
        // With no stored token no request is sent, and the cached greeting stays as it is.
        val token = prefs.getString("auth_token", null) ?: return
        val request = Request.Builder()
            .url("${getString(R.string.api_url)}/user")
            .addHeader("Accept", "application/json")
            .addHeader("Authorization", "Bearer $token")
            .build()

        client.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) { Log.e("FetchUser", "failed", e) }
            override fun onResponse(call: Call, response: Response) {
                // The body is read once. A missing body returns from onResponse, and malformed
                // JSON becomes null and is ignored.
                val obj = runCatching { JSONObject(response.body?.string() ?: return) }.getOrNull()
                if (!response.isSuccessful || obj == null) return
                // The profile is cached because updateGreeting reads preferences, not this
                // response. The next launch also starts from these values.
                prefs.edit()
                    .putString("user_name", obj.optString("name", "User"))
                    .putString("user_points", obj.optString("points_balance", "--"))
                    .putString("role", obj.optString("role", "standard"))
                    .putBoolean("is_super_admin", obj.optBoolean("is_super_admin", false))
                    .apply()
                // The fields are set as well because updateWithdrawVisibility reads them rather
                // than preferences.
                role = obj.optString("role", "standard")
                isSuperAdmin = obj.optBoolean("is_super_admin", false)
                runOnUiThread {
                    updateGreeting()
                    updateWithdrawVisibility()
                }
            }
        })
    }

    private fun updateGreeting() {
        // The non-null assertions rest on the defaults passed here. The balance is stored as a
        // string and shown as is, or as "--" when unknown.
        val name = prefs.getString("user_name", "User")!!
        val balance = prefs.getString("user_points", "--")!!
        binding.welcomeText.text = "Welcome $name"
        binding.pointsText.text = "Available Points: $balance"
    }

    private fun fetchEarnSummary() {
        val token = prefs.getString("auth_token", "") ?: return
        val request = Request.Builder()
            .url("${getString(R.string.api_url)}/points/earn-summary")
            .addHeader("Accept", "application/json")
            .addHeader("Authorization", "Bearer $token")
            .build()

        client.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) { Log.e("FetchEarn", "failed", e) }
            override fun onResponse(call: Call, response: Response) {
                // A missing body parses as an empty object, so a successful response without
                // earned_today resets the count to 0.
                val obj = runCatching { JSONObject(response.body?.string() ?: "{}") }.getOrNull()
                if (!response.isSuccessful || obj == null) return
                earnedToday = obj.optInt("earned_today", 0)
                runOnUiThread { updateSummary() }
            }
        })
    }

    private fun updateSummary() {
        // For example, 3 earned against a limit of 20 reads "Earned today: 3 / 20".
        binding.summaryText.text = "Earned today: $earnedToday / $dailyEarnLimit"
    }

    private fun fetchSettings() {
        // Authorized with the app's api_key resource instead of the user token, so this request is
        // sent even when no user is logged in.
        val request = Request.Builder()
            .url("${getString(R.string.api_url)}/admin/settings")
            .addHeader("Accept", "application/json")
            .addHeader("Authorization", "Bearer ${getString(R.string.api_key)}")
            .build()

        client.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) { Log.e("FetchSettings", "failed", e) }
            override fun onResponse(call: Call, response: Response) {
                val obj = runCatching { JSONObject(response.body?.string() ?: "{}") }.getOrNull()
                // Without a "settings" object no field changes, no ads load and both point values
                // stay 0.
                val settings = obj?.optJSONObject("settings") ?: return

                rewardedPoints = settings.optInt("rewarded_points", 0)
                interstitialPoints = settings.optInt("interstitial_points", 0)
                dailyEarnLimit = settings.optInt("daily_earn_limit", 0)
                adsWarning = settings.optString("admob_warning", "")
                // optString without a fallback yields an empty string for a missing key.
                bannerId = settings.optString("admob_banner_id")
                interstitialUnitId = settings.optString("admob_interstitial_id")
                rewardedUnitId = settings.optString("admob_rewarded_id")

                // Ads load only here, after the unit ids are known, because the loaders and views
                // must be used on the UI thread.
                runOnUiThread {
                    binding.warningText.text = adsWarning
                    loadBanner(bannerId)
                    loadRewarded(rewardedUnitId)
                    loadInterstitial(interstitialUnitId)
                    updateSummary()
                }
            }
        })
    }

    private fun loadBanner(adUnit: String) {
        val adView = AdView(this).apply {
            adUnitId = adUnit
            setAdSize(AdSize.BANNER)
            adListener = object : AdListener() {
                override fun onAdFailedToLoad(error: LoadAdError) { Log.e("Ads", "Banner failed: ${error.code}/${error.message}") }
            }
        }
        // Each new banner replaces the previous one, so repeated settings fetches do not stack
        // views.
        binding.bannerAdContainer.removeAllViews()
        binding.bannerAdContainer.addView(adView)
        adView.loadAd(AdRequest.Builder().build())
    }

    private fun loadInterstitial(adUnit: String) {
        // Reset before every load, including reloads after an ad is shown, so showAdAndCredit
        // treats the ad as pending. Both callbacks set it back, so a failed load does not leave it
        // pending.
        isInterstitialLoadFinished = false
        InterstitialAd.load(this, adUnit, AdRequest.Builder().build(), object : InterstitialAdLoadCallback() {
            override fun onAdLoaded(ad: InterstitialAd) { interstitialAd = ad; isInterstitialLoadFinished = true }
            override fun onAdFailedToLoad(error: LoadAdError) { isInterstitialLoadFinished = true; interstitialAd = null }
        })
    }

    private fun loadRewarded(adUnit: String) {
        isRewardedLoadFinished = false
        RewardedAd.load(this, adUnit, AdRequest.Builder().build(), object : RewardedAdLoadCallback() {
            override fun onAdLoaded(ad: RewardedAd) { rewardedAd = ad; isRewardedLoadFinished = true }
            override fun onAdFailedToLoad(error: LoadAdError) { isRewardedLoadFinished = true; rewardedAd = null }
        })
    }

    private fun earnPoints() {
        val token = prefs.getString("auth_token", "") ?: return
        // The check always posts "1". The amount actually credited is sent later by creditPoints.
        val body = FormBody.Builder().add("points", "1").build()

        val request = Request.Builder()
            .url("${getString(R.string.api_url)}/points/earn-check")
            .post(body)
            .addHeader("Accept", "application/json")
            .addHeader("Authorization", "Bearer $token")
            .addHeader("X-Device-Id", deviceId)
            .build()

        client.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                runOnUiThread { showDialog("Error", "Could not verify ad availability.") }
            }

            override fun onResponse(call: Call, response: Response) {
                val raw = response.body?.string() ?: "{}"
                runOnUiThread {
                    // Only a 200 leads to an ad. For 403, 429 and 422 the server's "error" text is
                    // shown, with a default when it is absent, and any other code is reported by
                    // number.
                    when (response.code) {
                        200 -> showAdAndCredit()
                        403 -> showDialog("Blocked", JSONObject(raw).optString("error", "Ads not permitted"))
                        429 -> showDialog("Rate Limit", JSONObject(raw).optString("error", "Too many requests."))
                        422 -> showDialog("Limit Reached", JSONObject(raw).optString("error", "Daily limit reached."))
                        else -> showDialog("Error", "Unexpected response: ${response.code}")
                    }
                }
            }
        })
    }

    private fun showAdAndCredit() {
        // The user waits only while both loads are pending. If the rewarded load failed and the
        // interstitial is still loading, the flow falls through and reports that no ads are
        // available.
        if (!isRewardedLoadFinished && !isInterstitialLoadFinished) {
            showDialog("Please Wait", "Ads are still loading…")
            return
        }

        rewardedAd?.let { ad ->
            var rewardEarned = false
            // rewardEarned turns true only in the reward listener, so closing a rewarded ad early
            // credits nothing.
            ad.fullScreenContentCallback = object : FullScreenContentCallback() {
                override fun onAdDismissedFullScreenContent() {
                    if (rewardEarned) creditPoints(rewardedPoints)
                    // A shown ad is not shown again, so it is cleared and a fresh one is loaded
                    // from the same unit id.
                    rewardedAd = null
                    loadRewarded(ad.adUnitId)
                }
                override fun onAdFailedToShowFullScreenContent(e: AdError) {
                    // If the rewarded ad cannot be shown, the interstitial is tried in its place.
                    showFallbackInterstitial()
                }
            }
            ad.show(this) { _ -> rewardEarned = true }
            // Returns so that an interstitial is not shown on top of the rewarded ad.
            return
        }

        showFallbackInterstitial()
    }

    private fun showFallbackInterstitial() {
        interstitialAd?.let { ad ->
            ad.fullScreenContentCallback = object : FullScreenContentCallback() {
                override fun onAdDismissedFullScreenContent() {
                    // Unlike the rewarded path, every dismissal credits the points, with no reward
                    // condition.
                    creditPoints(interstitialPoints)
                    interstitialAd = null
                    loadInterstitial(ad.adUnitId)
                }
                override fun onAdFailedToShowFullScreenContent(e: AdError) {
                    showDialog("No Ads Available", "There seem to be no offers/ads at this time.")
                }
            }
            ad.show(this)
        } ?: showDialog("No Ads Available", "There seem to be no offers/ads at this time.")
    }

    private fun creditPoints(points: Int) {
        val token = prefs.getString("auth_token", "") ?: return
        // The amount comes from the settings values, which are still 0 if the settings response
        // never arrived.
        val body = FormBody.Builder().add("points", points.toString()).build()

        val request = Request.Builder()
            .url("${getString(R.string.api_url)}/points/earn")
            .post(body)
            .addHeader("Accept", "application/json")
            .addHeader("Authorization", "Bearer $token")
            .addHeader("X-Device-Id", deviceId)
            .build()

        client.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                runOnUiThread { showDialog("Error", "Failed to credit points.") }
            }

            override fun onResponse(call: Call, response: Response) {
                val raw = response.body?.string() ?: ""
                runOnUiThread {
                    when (response.code) {
                        200 -> {
                            // earnedToday keeps its previous value if the response omits it.
                            // points_awarded defaults to 0, giving "+0 pts awarded!".
                            val obj = JSONObject(raw)
                            earnedToday = obj.optInt("earned_today", earnedToday)
                            updateSummary()
                            showDialog("Success", "+${obj.optInt("points_awarded")} pts awarded!")
                        }
                        422 -> showDialog("Limit Reached", JSONObject(raw).optString("error", "Daily limit reached."))
                        429 -> showDialog("Rate Limit", JSONObject(raw).optString("error", "Too many requests."))
                        403 -> showDialog("Blocked", JSONObject(raw).optString("error", "Region blocked."))
                        else -> showDialog("Error", "Unexpected error: ${response.code}")
                    }
                }
            }
        })
    }

    private fun showDialog(title: String, message: String) {
        // Network and ad callbacks can arrive after the screen has closed, so no dialog is built
        // for a finishing or destroyed activity.
        if (isFinishing || isDestroyed) return
        MaterialAlertDialogBuilder(this)
            .setTitle(title)
            .setMessage(message)
            .setPositiveButton("OK", null)
            .show()
    }

    private fun setupDrawer() {
        setSupportActionBar(binding.toolbar)
        // The toggle links the toolbar's menu icon to the drawer, and syncState makes the icon
        // match the drawer's current state.
        val toggle = ActionBarDrawerToggle(
            this, binding.drawerLayout, binding.toolbar,
            R.string.open, R.string.close
        )
        binding.drawerLayout.addDrawerListener(toggle)
        toggle.syncState()

        binding.navigationView.setNavigationItemSelectedListener { menuItem: MenuItem ->
            when (menuItem.itemId) {
                R.id.action_mainactivity -> startActivity(Intent(this, MainActivity::class.java))
                R.id.action_my_account -> startActivity(Intent(this, MyAccountActivity::class.java))
                // This item opens a new instance of this same screen.
                R.id.action_subscriptions -> startActivity(Intent(this, EarnActivity::class.java))
                R.id.action_terms -> startActivity(Intent(this, TermsActivity::class.java))
                R.id.action_support -> startActivity(Intent(this, ContactActivity::class.java))
                R.id.action_killswitch -> startActivity(Intent(this, KillswitchActivity::class.java))
                // Clearing the preferences removes the token and the cached profile. finish keeps
                // Back from returning to this screen.
                R.id.action_logout -> {
                    prefs.edit().clear().apply()
                    startActivity(Intent(this, LoginActivity::class.java))
                    finish()
                }
            }
            // The drawer closes after any item, and returning true marks the selection as handled.
            binding.drawerLayout.closeDrawers()
            true
        }
    }

    private fun updateWithdrawVisibility() {
        // The match ignores case. For example, "Freelancer" shows the button, while "standard"
        // hides it unless isSuperAdmin is set.
        val visible = role.equals("freelancer", true) ||
                role.equals("superadmin", true) ||
                isSuperAdmin
        binding.withdrawButton.visibility = if (visible) View.VISIBLE else View.GONE
    }
}
