/*
 * Answers connectivity questions through the system ConnectivityManager. isConnected and
 * getCurrentConnectionType read the active network afresh on each call. Change events come from
 * one Flowable built in the constructor around a single ConnectivityChangeFlowable and shared
 * through publish and refCount. Because of this, every subscriber uses the same broadcast
 * receiver, which is registered when the first subscriber arrives and unregistered when the last
 * one cancels.
 */
package cz.obrirel.libmapy.connectivity;

import android.annotation.SuppressLint;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import io.reactivex.BackpressureStrategy;
import io.reactivex.Flowable;

/**
 * Implementation of {@link IConnectivityService}
 */
public class ConnectivityService implements IConnectivityService {

    private Context mContext;

    private Flowable<ConnectivityInfo> mConnectivityChangeFlowable;

    public ConnectivityService(Context context) {
        mContext = context;
        mConnectivityChangeFlowable = createConnectivityChangeFlowable();
    }

    @Override
    public Flowable<ConnectivityInfo> getConnectivityChangeFlowable() {
        return mConnectivityChangeFlowable;
    }

    @Override
    public boolean isConnected() {
        // Nothing is cached here, so the answer reflects the network state at the moment of the
        // call.
        ConnectivityManager connectivityManager =
                (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager
                .getActiveNetworkInfo();
        return networkInfo != null && networkInfo.isConnected();
    }

    @SuppressLint("MissingPermission")
    @Override
    public ConnectionType getCurrentConnectionType() {
        ConnectivityManager connectivityManager =
                (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);

        final NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        return resolveConnectionType(networkInfo);
    }

    private Flowable<ConnectivityInfo> createConnectivityChangeFlowable() {
        // With LATEST, a slow subscriber receives only the newest pending event, and older queued
        // states are dropped.
        return Flowable
                .create(new ConnectivityChangeFlowable(mContext), BackpressureStrategy.LATEST)
                .publish()
                .refCount();
    }

    /**
     * Returns None for a null network. Ethernet, Wi-Fi and Bluetooth all map to Wifi, and every
     * other type maps to Cellular, so TYPE_MOBILE or an unlisted type gives Cellular.
     */
    private static ConnectionType resolveConnectionType(final NetworkInfo networkInfo) {
        if (networkInfo == null) {
            return ConnectionType.None;
        }

        final int type = networkInfo.getType();

        // Need to add some other types. For now we make a quick distinction
        // between WiFi and not WiFi.
        return type == ConnectivityManager.TYPE_ETHERNET ||
                type == ConnectivityManager.TYPE_WIFI ||
                type == ConnectivityManager.TYPE_BLUETOOTH ? ConnectionType.Wifi :
                ConnectionType.Cellular;
    }
}
