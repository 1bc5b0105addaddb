// Stand-in for the VPN engine's status classes (outside code, not served here): a registry of
// log and state listeners, and the calls that publish a state or a log line to them.
package net.valravia.vpn.core

import android.content.Context
import android.content.Intent

enum class ConnectionStatus { LEVEL_CONNECTED, LEVEL_NOTCONNECTED, LEVEL_NONETWORK }

class LogItem(private val message: String) {
    fun getString(context: Context?): String = message
}

object VpnStatus {
    interface LogListener {
        fun newLog(logItem: LogItem)
    }

    interface StateListener {
        fun updateState(state: String?, logmessage: String?, localizedResId: Int, level: ConnectionStatus?, intent: Intent?)
        fun setConnectedVPN(uuid: String?)
    }

    private val logListeners = mutableListOf<LogListener>()
    private val stateListeners = mutableListOf<StateListener>()

    @JvmStatic fun addLogListener(listener: LogListener) { logListeners.add(listener) }
    @JvmStatic fun removeLogListener(listener: LogListener) { logListeners.remove(listener) }
    @JvmStatic fun addStateListener(listener: StateListener) { stateListeners.add(listener) }
    @JvmStatic fun removeStateListener(listener: StateListener) { stateListeners.remove(listener) }

    /** Publishes a connection state to every state listener. */
    @JvmStatic
    fun updateStateString(state: String, message: String, resId: Int, level: ConnectionStatus, intent: Intent? = null) {
        stateListeners.toList().forEach { it.updateState(state, message, resId, level, intent) }
    }

    /** Publishes a log line to every log listener. */
    @JvmStatic
    fun logInfo(message: String) {
        val item = LogItem(message)
        logListeners.toList().forEach { it.newLog(item) }
    }
}
