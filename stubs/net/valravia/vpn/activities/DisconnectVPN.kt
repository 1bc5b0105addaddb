// Stand-in for the VPN engine's disconnect screen: this app holds no tunnel service, so it
// publishes the not-connected state through VpnStatus and finishes.
package net.valravia.vpn.activities

import android.app.Activity
import android.os.Bundle
import net.valravia.vpn.core.ConnectionStatus
import net.valravia.vpn.core.VpnStatus

class DisconnectVPN : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        VpnStatus.updateStateString("NOPROCESS", "Disconnected", 0, ConnectionStatus.LEVEL_NOTCONNECTED)
        finish()
    }
}
