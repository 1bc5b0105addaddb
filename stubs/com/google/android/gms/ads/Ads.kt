// Stand-in for the ad SDK (com.google.android.gms.ads), which no registry here serves: an ad
// service is not rebuilt. Only the members the app calls; loads answer on the main looper,
// onAdLoaded for a non-blank unit id and onAdFailedToLoad for a blank one. No ad is fetched.
package com.google.android.gms.ads

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.view.View

object MobileAds {
    fun interface OnInitializationCompleteListener {
        fun onInitializationComplete(status: String)
    }

    @JvmStatic
    fun initialize(context: Context, listener: OnInitializationCompleteListener) {
        Handler(Looper.getMainLooper()).post { listener.onInitializationComplete("stand-in ready") }
    }
}

open class AdError(val code: Int, val message: String)

class LoadAdError(code: Int, message: String) : AdError(code, message)

class AdSize(val width: Int, val height: Int) {
    companion object {
        @JvmField val BANNER = AdSize(320, 50)
    }
}

class AdRequest private constructor() {
    class Builder {
        fun build() = AdRequest()
    }
}

abstract class AdListener {
    open fun onAdLoaded() {}
    open fun onAdFailedToLoad(error: LoadAdError) {}
}

abstract class FullScreenContentCallback {
    open fun onAdDismissedFullScreenContent() {}
    open fun onAdFailedToShowFullScreenContent(e: AdError) {}
}

/** Answers a load for [adUnitId] on the main looper, as the SDK does. */
internal fun answerLoad(adUnitId: String, loaded: () -> Unit, failed: (LoadAdError) -> Unit) {
    Handler(Looper.getMainLooper()).post {
        if (adUnitId.isBlank()) failed(LoadAdError(1, "Invalid ad unit id")) else loaded()
    }
}

/** A banner: a plain view of the ad size that fills in once its load answers. */
class AdView(context: Context) : View(context) {
    var adUnitId = ""
    var adListener: AdListener? = null
    private var size = AdSize.BANNER

    fun setAdSize(adSize: AdSize) { size = adSize }

    fun loadAd(request: AdRequest) {
        answerLoad(adUnitId, {
            setBackgroundColor(0xFFB0BEC5.toInt())
            adListener?.onAdLoaded()
        }, { adListener?.onAdFailedToLoad(it) })
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val density = resources.displayMetrics.density
        setMeasuredDimension((size.width * density).toInt(), (size.height * density).toInt())
    }
}
