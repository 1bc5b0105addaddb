/*
 * Holds the inflated activity_terms layout: the drawer, toolbar and menu, the WebView that shows
 * the page, and a loader. Each is fetched once by id.
 */
package net.valravia.vpn.databinding

import android.view.LayoutInflater
import android.webkit.WebView
import android.widget.ProgressBar
import androidx.appcompat.widget.Toolbar
import androidx.drawerlayout.widget.DrawerLayout
import com.google.android.material.navigation.NavigationView
import net.valravia.vpn.R

/** View binding for activity_terms.xml: its root and the views with an id. */
class ActivityTermsBinding private constructor(
    val root: DrawerLayout,
    val drawerLayout: DrawerLayout,
    val toolbar: Toolbar,
    val navigationView: NavigationView,
    val webView: WebView,
    val loader: ProgressBar
) {
    companion object {
        fun inflate(inflater: LayoutInflater): ActivityTermsBinding {
            // Inflated unattached; the cast needs a DrawerLayout at the top of the layout.
            val root = inflater.inflate(R.layout.activity_terms, null, false) as DrawerLayout
            // The drawer is the top view, so root fills both root and drawerLayout.
            return ActivityTermsBinding(
                root,
                root,
                root.findViewById(R.id.toolbar),
                root.findViewById(R.id.navigationView),
                root.findViewById(R.id.webView),
                root.findViewById(R.id.loader)
            )
        }
    }
}
