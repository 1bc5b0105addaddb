package net.valravia.vpn

import android.view.View
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SplashActivityTest : ApiTest() {

    @Test
    fun settingsShowProceedAndStoreCurrencies() {
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        idleUntil { splash.findViewById<View>(R.id.proceedButton).visibility == View.VISIBLE }
        assertEquals("NGN", session.getString("paystack_currency", null))
        assertEquals("[\"USD\",\"NGN\",\"GHS\"]", session.getString("allowed_currencies", null))
    }
}
