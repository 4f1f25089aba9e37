package cz.obrirel.stats.connectivity

import android.content.Context
import android.telephony.TelephonyManager

import cz.obrirel.stats.utils.RefCountedService

/**
 * Wraps a ConnectivityImpl and forwards its change callbacks to the registered listeners. The impl
 * is started and stopped through RefCountedService's onStart and onStop.
 */
class Connectivity(context: Context) : RefCountedService() {

    /**
     * Listener for getting changes of connection.
     */
    public interface IConnectionChangedListener {
        fun onConnectionChanged(type: ConnectionType);
    }

    /**
     * Enumeration representing type of the connection.
     */
    public enum class ConnectionType {
        Wifi,
        Cellular,
        None,
    }

    private val connectivityImpl: ConnectivityImpl
    private val listeners: MutableList<IConnectionChangedListener>
    private val telephonyManager: TelephonyManager

    init {
        this.connectivityImpl = ConnectivityImpl.obtainImplementation(context) { type -> onConnectionChanged(type) }
        this.listeners = ArrayList<IConnectionChangedListener>()
        this.telephonyManager = context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
    }

    private val currentConnectionType: ConnectionType
        get() {
            return connectivityImpl.connectionType;
        }

    public fun isConnected(): Boolean {
        return connectivityImpl.isConnected();
    }

    /**
     * Gets all informations about current connection (data and service provider)
     */
    public fun getConnectionInfo(): ConnectionInfo {
        val connectionType = currentConnectionType;
        // This is the numeric MCC+MNC of the operator the device is registered with. It is
        // reported alongside the connection type, whatever that type is.
        val networkOperator = telephonyManager.networkOperator;
        return ConnectionInfo(connectionType, networkOperator)
    }

    override fun onStart() {
        connectivityImpl.start();
    }

    override fun onStop() {
        connectivityImpl.stop();
    }

    /**
     * Adds new listener for events about change in connection.
     * @param listener A new listener.
     */
    public fun addListener(listener: IConnectionChangedListener) {
        // All access to listeners locks the list itself, so registering and dispatching can happen
        // on different threads.
        synchronized(listeners) {
            listeners.add(listener);
        }
    }

    /**
     * Removes listener from the collection of listeners.
     * @param listener The listener to be removed.
     */
    public fun removeListener(listener: IConnectionChangedListener) {
        synchronized(listeners) {
            listeners.remove(listener);
        }
    }

    internal fun onConnectionChanged(type: ConnectionType) {
        // Listeners run while the lock is held, over a copy of the list, so a listener may add or
        // remove a listener from inside its callback without disturbing the iteration.
        synchronized(listeners) {
            for (listener in listeners.toList()) {
                listener.onConnectionChanged(type);
            }
        }
    }
}
