/*
 * Holds the inflated activity_killswitch layout with its toolbar, drawer menu and enable button,
 * built only through inflate.
 */
package net.valravia.vpn.databinding

import android.view.LayoutInflater
import android.widget.Button
import androidx.appcompat.widget.Toolbar
import androidx.drawerlayout.widget.DrawerLayout
import com.google.android.material.navigation.NavigationView
import net.valravia.vpn.R

/** View binding for activity_killswitch.xml: its root and the views with an id. */
class ActivityKillswitchBinding private constructor(
    val root: DrawerLayout,
    val drawerLayout: DrawerLayout,
    val toolbar: Toolbar,
    val navigationView: NavigationView,
    val btnEnableKillswitch: Button
) {
    companion object {
        fun inflate(inflater: LayoutInflater): ActivityKillswitchBinding {
            // With no parent and attachToRoot false, nothing is shown until the caller sets root
            // as the content view.
            val root = inflater.inflate(R.layout.activity_killswitch, null, false) as DrawerLayout
            // root goes in twice because the DrawerLayout is the layout's top view.
            return ActivityKillswitchBinding(
                root,
                root,
                root.findViewById(R.id.toolbar),
                root.findViewById(R.id.navigationView),
                root.findViewById(R.id.btnEnableKillswitch)
            )
        }
    }
}
