/*
 * Holds the inflated activity_earn layout and its views, each fetched once by id so the activity
 * reads fields instead of searching the tree. The private constructor leaves inflate as the only
 * way to build one.
 */
package net.valravia.vpn.databinding

import android.view.LayoutInflater
import android.widget.Button
import android.widget.FrameLayout
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.drawerlayout.widget.DrawerLayout
import com.google.android.material.navigation.NavigationView
import net.valravia.vpn.R

/** View binding for activity_earn.xml: its root and the views with an id. */
class ActivityEarnBinding private constructor(
    val root: DrawerLayout,
    val drawerLayout: DrawerLayout,
    val toolbar: Toolbar,
    val navigationView: NavigationView,
    val welcomeText: TextView,
    val pointsText: TextView,
    val summaryText: TextView,
    val warningText: TextView,
    val earnButton: Button,
    val buyButton: Button,
    val transferButton: Button,
    val historyButton: Button,
    val withdrawButton: Button,
    val bannerAdContainer: FrameLayout
) {
    companion object {
        fun inflate(inflater: LayoutInflater): ActivityEarnBinding {
            // It is inflated with no parent and not attached, so the caller must pass root to
            // setContentView. A layout whose top view is not a DrawerLayout makes the cast throw.
            val root = inflater.inflate(R.layout.activity_earn, null, false) as DrawerLayout
            // The layout's top view is the drawer itself, so root fills both the root and the
            // drawerLayout slots.
            return ActivityEarnBinding(
                root,
                root,
                root.findViewById(R.id.toolbar),
                root.findViewById(R.id.navigationView),
                root.findViewById(R.id.welcomeText),
                root.findViewById(R.id.pointsText),
                root.findViewById(R.id.summaryText),
                root.findViewById(R.id.warningText),
                root.findViewById(R.id.earnButton),
                root.findViewById(R.id.buyButton),
                root.findViewById(R.id.transferButton),
                root.findViewById(R.id.historyButton),
                root.findViewById(R.id.withdrawButton),
                root.findViewById(R.id.bannerAdContainer)
            )
        }
    }
}
