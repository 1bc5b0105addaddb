/*
 * Exercises the earn screen against the local API. On opening, the screen loads the profile, the
 * settings and today's count; the earn button checks with the server, plays an ad and credits
 * points. signIn registers a user and stores only its token, and open waits until the summary and
 * greeting show the loaded values. Tests that need answers the API does not give put a
 * MockWebServer on the same port, either with queued responses or with a dispatcher.
 */
package net.valravia.vpn

import android.os.Looper
import android.provider.Settings
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.rewarded.RewardedAd
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.RecordedRequest
import org.json.JSONObject
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class EarnActivityTest : ApiTest() {

    @Before
    fun deviceId() {
        Settings.Secure.putString(context.contentResolver, Settings.Secure.ANDROID_ID, "3f9a6c2e8b1d4f70")
    }

    /**
     * earned is written to the server's record of the user, so the screen learns it only by
     * loading the summary.
     */
    private fun signIn(role: String = "standard", superAdmin: Boolean = false, earned: Int = 0) {
        val token = api.addUser("Ada", "ada@example.com", "secret1", role, superAdmin)
        api.user("ada@example.com")!!.earnedToday = earned
        session.edit().putString("auth_token", token).commit()
    }

    private fun launch() = Robolectric.buildActivity(EarnActivity::class.java).setup().get()

    private fun EarnActivity.text(id: Int) = findViewById<TextView>(id).text.toString()

    /** Opens the screen and waits until the profile, the settings and the summary have loaded. */
    private fun open(earned: Int = 0) = launch().also { earn ->
        idleUntil { earn.text(R.id.summaryText) == "Earned today: $earned / 20" && earn.text(R.id.welcomeText) == "Welcome Ada" }
    }

    private fun EarnActivity.tapEarn() = findViewById<View>(R.id.earnButton).performClick()

    /** Lets the app handle the answers that have come in by now. */
    private fun settle() = repeat(10) { Thread.sleep(50); shadowOf(Looper.getMainLooper()).idle() }

    @Test
    fun openingShowsProfileSummaryWarningAndBanner() {
        signIn(earned = 3)
        // The balance is set before the screen opens, so the value on screen comes from the
        // profile request.
        api.user("ada@example.com")!!.pointsBalance = 40
        val earn = open(earned = 3)
        assertEquals("Available Points: 40", earn.text(R.id.pointsText))
        assertEquals("Watch each ad to the end to earn points.", earn.text(R.id.warningText))
        // The banner is expected as the container's first child, an AdView whose unit id comes
        // from the served settings.
        val banner = earn.findViewById<FrameLayout>(R.id.bannerAdContainer).getChildAt(0) as AdView
        assertEquals("banner-unit", banner.adUnitId)
        assertEquals(View.GONE, earn.findViewById<View>(R.id.withdrawButton).visibility)
    }

    @Test
    fun withdrawShowsForFreelancersAndSuperAdmins() {
        // These are three separate routes to the button: the freelancer role, the superadmin role,
        // or the superAdmin flag on a standard role. idleUntil fails the test if the button is not
        // visible within five seconds.
        for ((role, superAdmin) in listOf("freelancer" to false, "superadmin" to false, "standard" to true)) {
            signIn(role, superAdmin)
            val earn = launch()
            idleUntil { earn.findViewById<View>(R.id.withdrawButton).visibility == View.VISIBLE }
        }
    }

    @Test
    fun earnPlaysTheRewardedAdAndCredits() {
        signIn()
        val earn = open()
        earn.tapEarn()
        // With the default settings the rewarded ad plays to the end and pays 5. The count goes
        // from 0 to 5, and so does the server balance.
        assertEquals("+5 pts awarded!", awaitDialog("Success").message())
        assertEquals("Earned today: 5 / 20", earn.text(R.id.summaryText))
        assertEquals(5, api.user("ada@example.com")!!.pointsBalance)
    }

    @Test
    fun rewardedAdClosedEarlyCreditsNothing() {
        signIn()
        val earn = open()
        val asked = CopyOnWriteArrayList<String>()
        serveInstead().dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest) = json("{}").also { asked += request.path!! }
        }
        // watchedToEnd is a static switch on RewardedAd. It is restored in finally so that a
        // failure here does not carry into later tests.
        RewardedAd.watchedToEnd = false
        try {
            earn.tapEarn()
            idleUntil { asked.isNotEmpty() }
            settle()
        } finally {
            RewardedAd.watchedToEnd = true
        }
        // Only the eligibility check is asked: an ad closed early sends no credit request and
        // shows no dialog.
        assertEquals(listOf("/api/points/earn-check"), asked)
        assertNull(dialog())
    }

    @Test
    fun profileErrorKeepsTheStoredProfile() {
        // "expired" matches no user, so the profile request fails. The stored name and role must
        // stay, and the freelancer role still shows withdraw.
        session.edit().putString("auth_token", "expired").putString("user_name", "Ada").putString("role", "freelancer").commit()
        val earn = launch()
        idleUntil { earn.text(R.id.summaryText) == "Earned today: 0 / 20" }
        settle()
        assertEquals("Welcome Ada", earn.text(R.id.welcomeText))
        assertEquals(View.VISIBLE, earn.findViewById<View>(R.id.withdrawButton).visibility)
        assertEquals("freelancer", session.getString("role", null))
    }

    @Test
    fun interstitialCreditsWhenNoRewardedAdAndNeitherSaysNoAds() {
        // An empty rewarded id moves earning to an interstitial, which pays 2.
        api.settings["admob_rewarded_id"] = ""
        signIn()
        open().tapEarn()
        assertEquals("+2 pts awarded!", awaitDialog("Success").message())

        // With both ids empty, the tap ends in the no-ads dialog. The screen is reopened with
        // earned 2, the count the first credit left.
        api.settings["admob_interstitial_id"] = ""
        open(earned = 2).tapEarn()
        awaitDialog("No Ads Available")
    }

    @Test
    fun earnWhileAdsLoadAsksToWait() {
        signIn()
        // One body answers the profile, the settings and the summary, held back until the screen is up.
        val body = JSONObject().put("name", "Ada").put("earned_today", 0).put("settings", JSONObject(api.settings.toMap()))
        // The latch holds back every answer except earn-check until launch returns; await gives up
        // after five seconds.
        val gate = CountDownLatch(1)
        serveInstead().dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                // Earn-check is answered at once, so its reply can reach the main looper while the
                // ads are still loading.
                if (request.path!!.endsWith("/earn-check")) return json("{}")
                gate.await(5, TimeUnit.SECONDS)
                return json(body.toString())
            }
        }
        val earn = launch()
        gate.countDown()
        Thread.sleep(1000) // the settings arrive; the ad loads they start wait on the main looper
        earn.tapEarn()
        Thread.sleep(500) // earn-check's answer queues behind them
        awaitDialog("Please Wait")
    }

    @Test
    fun dailyLimitStopsEarning() {
        // earned 20 equals the limit shown in the summary, so the dialog is up at once and
        // dialog() is read without waiting.
        signIn(earned = 20)
        val earn = open(earned = 20)
        earn.tapEarn() // the limit is checked here, before any request
        assertEquals("Daily Limit Reached", dialog()!!.title())

        api.user("ada@example.com")!!.earnedToday = 18
        val fresh = open(earned = 18)
        // The screen opened at 18 passes its own check, but the server now holds 20, so the
        // refusal must come from the server.
        api.user("ada@example.com")!!.earnedToday = 20
        fresh.tapEarn()
        assertEquals("You have reached today's earn limit.", awaitDialog("Limit Reached").message())
    }

    @Test
    fun earnCheckCodesShowTheirDialogs() {
        signIn()
        val earn = open()
        // MockWebServer hands out queued answers in order, one per tap here. A 403 gives Blocked
        // and a 429 gives Rate Limit, each showing the error field, while the 500 gives a plain
        // Error naming the code.
        serveInstead(json("{\"error\":\"Ads are not allowed here.\"}", 403), json("{\"error\":\"Slow down.\"}", 429), json("{}", 500))
        earn.tapEarn()
        assertEquals("Ads are not allowed here.", awaitDialog("Blocked").message())
        earn.tapEarn()
        assertEquals("Slow down.", awaitDialog("Rate Limit").message())
        earn.tapEarn()
        assertEquals("Unexpected response: 500", awaitDialog("Error").message())
    }

    @Test
    fun buttonsOpenTheirScreens() {
        signIn(role = "freelancer")
        val earn = open()
        val screens = mapOf(
            R.id.buyButton to BuyPointsActivity::class.java, R.id.transferButton to TransferPointsActivity::class.java,
            R.id.historyButton to TransferHistoryActivity::class.java, R.id.withdrawButton to CreditActivity::class.java
        )
        for ((button, screen) in screens) {
            earn.findViewById<View>(button).performClick()
            // started waits for the next intent and removes it, so each button is matched with its
            // own start.
            assertEquals(screen.name, started(earn).component!!.className)
        }
    }
}
