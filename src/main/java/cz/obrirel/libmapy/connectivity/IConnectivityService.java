package cz.obrirel.libmapy.connectivity;

import io.reactivex.Flowable;

/**
 * Service which is used for retrieving information about
 * network connectivity.
 */
public interface IConnectivityService {

    /**
     * ConnectivityService maps Ethernet and Bluetooth to Wifi, any other active network to
     * Cellular, and no active network to None.
     */
    enum ConnectionType {
        Wifi, Cellular, None;
    }

    /**
     * Retrieve hot flowable wrapped over {@link android.net.ConnectivityManager} broadcasts.
     * <br>
     * Since it is quite heavy object for construction we share it as one entity.
     *
     * @return Flowable which handle ConnectivityManager broadcast receiver
     * @see ConnectivityInfo
     */
    Flowable<ConnectivityInfo> getConnectivityChangeFlowable();

    /**
     * Instantly check if the device is connected to the Internet
     *
     * @return true if device has any connected network
     */
    boolean isConnected();

    /**
     * Like isConnected, this reads the active network at call time rather than the last event.
     */
    ConnectionType getCurrentConnectionType();

}
