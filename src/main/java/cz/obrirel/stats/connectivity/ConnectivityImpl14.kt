/*
 * Reports the active network as None, Wifi or Cellular from the network info of the connectivity
 * manager. Between start and stop it passes a freshly read type to the callback on each
 * connectivity broadcast. ConnectionInfo pairs such a type with an operator name that may be null.
 */
package cz.obrirel.stats.connectivity

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.ConnectivityManager
import cz.obrirel.stats.connectivity.Connectivity.ConnectionType

/** What the connectivity manager says of the active network; changes come through its broadcast. */
@Suppress("DEPRECATION")
class ConnectivityImpl14(context: Context, callback: (ConnectionType) -> Unit) : ConnectivityImpl(context, callback) {

    private val receiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            // The broadcast's extras are ignored; the type is read again from the manager, so the
            // callback gets the state at delivery time.
            connectionChangeCallback(connectionType)
        }
    }

    override val connectionType: ConnectionType
        get() {
            val info = connectivityManager.activeNetworkInfo
            return when {
                info == null || !info.isConnected -> ConnectionType.None
                // Ethernet counts as Wifi, and any other connected type, such as mobile, falls to
                // Cellular.
                info.type == ConnectivityManager.TYPE_WIFI || info.type == ConnectivityManager.TYPE_ETHERNET -> ConnectionType.Wifi
                else -> ConnectionType.Cellular
            }
        }

    override fun isConnected(): Boolean = connectionType != ConnectionType.None

    override fun start() {
        context.registerReceiver(receiver, IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION))
    }

    /**
     * Must follow start: unregistering a receiver that is not registered throws
     * IllegalArgumentException.
     */
    override fun stop() {
        context.unregisterReceiver(receiver)
    }
}

data class ConnectionInfo(val connectionType: Connectivity.ConnectionType, val networkOperator: String?)
