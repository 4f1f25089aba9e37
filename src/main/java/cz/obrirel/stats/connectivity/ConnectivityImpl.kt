/*
 * Base class for connectivity implementations. At construction it keeps the context and change
 * callback and looks up the ConnectivityManager once; subclasses supply the connection type, start
 * and stop. The factory returns ConnectivityImpl14 in every case.
 */
package cz.obrirel.stats.connectivity

import android.content.Context
import android.net.ConnectivityManager
import cz.obrirel.stats.connectivity.Connectivity.ConnectionType

abstract class ConnectivityImpl(
    context: Context,
    connectionChangeCallback: (ConnectionType) -> Unit
) {

    public abstract val connectionType: ConnectionType;

    public abstract fun isConnected(): Boolean;

    public abstract fun start();

    public abstract fun stop();

    val context: Context;
    val connectivityManager: ConnectivityManager;
    /**
     * Stored for subclasses to use; Connectivity supplies a lambda that forwards to its own
     * onConnectionChanged, which notifies its listeners.
     */
    val connectionChangeCallback: (ConnectionType) -> Unit;

    init {
        this.context = context;
        this.connectionChangeCallback = connectionChangeCallback;
        this.connectivityManager =
            context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager;
    }

    companion object {

        public fun obtainImplementation(
            context: Context,
            connectionChangeCallback: (ConnectionType) -> Unit
        ): ConnectivityImpl {
            return ConnectivityImpl14(context, connectionChangeCallback);
        }
    }

}
