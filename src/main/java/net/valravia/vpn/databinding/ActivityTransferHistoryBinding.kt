/*
 * Holds the inflated activity_transfer_history layout: the drawer, toolbar, menu and one WebView,
 * built only through inflate.
 */
package net.valravia.vpn.databinding

import android.view.LayoutInflater
import android.webkit.WebView
import androidx.appcompat.widget.Toolbar
import androidx.drawerlayout.widget.DrawerLayout
import com.google.android.material.navigation.NavigationView
import net.valravia.vpn.R

/** View binding for activity_transfer_history.xml: its root and the views with an id. */
class ActivityTransferHistoryBinding private constructor(
    val root: DrawerLayout,
    val drawerLayout: DrawerLayout,
    val toolbar: Toolbar,
    val navigationView: NavigationView,
    val webView: WebView
) {
    companion object {
        fun inflate(inflater: LayoutInflater): ActivityTransferHistoryBinding {
            // Nothing is attached here; the caller sets root as content, and the cast fails unless
            // the top view is a DrawerLayout.
            val root = inflater.inflate(R.layout.activity_transfer_history, null, false) as DrawerLayout
            // root is given twice since the drawer is the layout's top view.
            return ActivityTransferHistoryBinding(
                root,
                root,
                root.findViewById(R.id.toolbar),
                root.findViewById(R.id.navigationView),
                root.findViewById(R.id.webView)
            )
        }
    }
}
