/*
 * Holds the inflated activity_main layout with its drawer, toolbar and navigation view.
 * MainActivity inflates it before setting the content view.
 */
package net.valravia.vpn.databinding

import android.view.LayoutInflater
import androidx.appcompat.widget.Toolbar
import androidx.drawerlayout.widget.DrawerLayout
import com.google.android.material.navigation.NavigationView
import net.valravia.vpn.R

/** View binding for activity_main.xml: its root and the views with an id. */
class ActivityMainBinding private constructor(
    val root: DrawerLayout,
    val drawerLayout: DrawerLayout,
    val toolbar: Toolbar,
    val navigationView: NavigationView
) {
    companion object {
        fun inflate(inflater: LayoutInflater): ActivityMainBinding {
            val root = inflater.inflate(R.layout.activity_main, null, false) as DrawerLayout
            // The DrawerLayout is the layout's top view, so root is passed for both root and
            // drawerLayout.
            return ActivityMainBinding(
                root,
                root,
                root.findViewById(R.id.toolbar),
                root.findViewById(R.id.navigationView)
            )
        }
    }
}
