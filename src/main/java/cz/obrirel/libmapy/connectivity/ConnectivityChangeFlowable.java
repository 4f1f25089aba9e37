/*
 * Turns the system connectivity broadcast into an RxJava stream of ConnectivityInfo events. On
 * subscription it emits the state of the current active network at once, then registers itself as
 * a receiver and emits one event per connectivity broadcast until the emitter is cancelled, which
 * unregisters it. The emitter and ConnectivityManager fields are set in subscribe and cleared in
 * disconnect, and onReceive ignores broadcasts while either is null. mLastActiveType carries the
 * type of the most recently connected network from one event to the next.
 */
package cz.obrirel.libmapy.connectivity;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import io.reactivex.FlowableEmitter;
import io.reactivex.FlowableOnSubscribe;
import io.reactivex.functions.Cancellable;

/**
 * Flowable used by {@link ConnectivityService} for receiving events about Android's
 * {@link ConnectivityManager#CONNECTIVITY_ACTION}
 */
public class ConnectivityChangeFlowable extends BroadcastReceiver implements FlowableOnSubscribe<ConnectivityInfo> {

    private FlowableEmitter<ConnectivityInfo> mEmitter;
    private ConnectivityManager mConnectivityManager;
    /**
     * Type of the last network seen connected, or -1 until one is. disconnect does not reset it,
     * so a later subscription starts from the value left by the previous one.
     */
    private int mLastActiveType = -1;

    private Context mContext;

    ConnectivityChangeFlowable(Context context) {
        // The instance keeps this context and registers itself as a receiver on it for as long as
        // a subscription lasts.
        if (context instanceof Activity) {
            throw new RuntimeException("Please, don't use activity as Context. Use application context instead, it reduces leak possibility ;)");
        }
        mContext = context;
    }

    @Override
    public void subscribe(FlowableEmitter<ConnectivityInfo> emitter) {
        Log.i(getClass().getSimpleName(), "Subscribing...");

        mEmitter = emitter;
        mConnectivityManager = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = mConnectivityManager.getActiveNetworkInfo();

        // -1 stands for a connection type which is not known (yet)
        if (activeNetworkInfo != null) {
            // The first event has a previous type of -1, because no earlier state has been
            // observed in this subscription.
            mEmitter.onNext(new ConnectivityInfo(
                    activeNetworkInfo.isConnected(),
                    activeNetworkInfo.getType(),
                    -1));

            // Only a connected network is remembered as the last active type; a network that
            // exists but is not connected leaves the field unchanged.
            if (activeNetworkInfo.isConnected()) {
                mLastActiveType = activeNetworkInfo.getType();
            }

        } else {
            mEmitter.onNext(new ConnectivityInfo(
                    false,
                    -1,
                    -1
                    )
            );
        }
        // Registration happens after the initial event, so the first item a subscriber gets always
        // describes the state at subscription time.
        mContext.registerReceiver(this, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));

        // Runs when the downstream cancels, so the receiver is unregistered once nobody listens.
        emitter.setCancellable(new Cancellable() {
            @Override
            public void cancel() throws Exception {
                disconnect();
            }
        });
    }

    private void disconnect() {
        Log.i(getClass().getSimpleName(), "Disconnecting...");
        mContext.unregisterReceiver(this);
        // With these cleared, any broadcast that still arrives returns early in onReceive.
        mConnectivityManager = null;
        mEmitter = null;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Copied into locals so the null checks and the uses below see the same objects even if
        // disconnect clears the fields in between.
        final FlowableEmitter<ConnectivityInfo> emitter = mEmitter;
        final ConnectivityManager connectivityManager = mConnectivityManager;

        if (emitter == null || connectivityManager == null ||
                !ConnectivityManager.CONNECTIVITY_ACTION.equals(intent.getAction()) ||
                emitter.isCancelled()) {
            return;
        }

        // Read before the update below, so each event carries the previously connected type, not
        // the current one. Until some network has been connected, the field holds its initial
        // value of -1.
        final int lastActiveType = mLastActiveType;
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();

        Log.i(getClass().getSimpleName(), "New info received " + activeNetworkInfo);

        if (activeNetworkInfo != null) {
            emitter.onNext(new ConnectivityInfo(
                    activeNetworkInfo.isConnected(),
                    activeNetworkInfo.getType(),
                    lastActiveType));
        } else {
            // It can be wrong, but probably it could happen when we will loose network
            // connection
            emitter.onNext(new ConnectivityInfo(
                    false,
                    -1,
                    lastActiveType)
            );
        }

        // Example: Wi-Fi is connected, then mobile data becomes active. The event carries
        // TYPE_MOBILE with TYPE_WIFI as the previous type, and only then does the field become
        // TYPE_MOBILE.
        if (activeNetworkInfo != null && activeNetworkInfo.isConnected()) {
            mLastActiveType = activeNetworkInfo.getType();
        }
    }
}
