/*
 * Holds the inflated activity_splash layout: the announcement block, its WebView and the proceed
 * button, built only through inflate.
 */
package net.valravia.vpn.databinding

import android.view.LayoutInflater
import android.webkit.WebView
import android.widget.Button
import android.widget.LinearLayout
import net.valravia.vpn.R

/** View binding for activity_splash.xml: its root and the views with an id. */
class ActivitySplashBinding private constructor(
    val root: LinearLayout,
    val announcementLayout: LinearLayout,
    val announcementWebView: WebView,
    val proceedButton: Button
) {
    companion object {
        fun inflate(inflater: LayoutInflater): ActivitySplashBinding {
            // The cast requires a LinearLayout at the top. The view is returned unattached, for
            // the caller to set as content.
            val root = inflater.inflate(R.layout.activity_splash, null, false) as LinearLayout
            return ActivitySplashBinding(
                root,
                root.findViewById(R.id.announcementLayout),
                root.findViewById(R.id.announcementWebView),
                root.findViewById(R.id.proceedButton)
            )
        }
    }
}
