/*
 * Discovers cast routes through the media router, connects a Google Play services client to the
 * chosen device, launches the receiver application and loads media into its remote player. One
 * shared instance holds all state: the endpoint list filled by the route callback, the current
 * client, the selected device, and media queued while no connection exists. Control flows from
 * setSelectedDevice to connectApiClient, then to onConnected, which launches the application, and
 * then to the launch result callback, which attaches the message and media channels and loads any
 * queued media. Discovery is reference-counted by startDeviceSearch and stopDeviceSearch, and
 * removal of the router callback is delayed by a sleeping thread that posts to the handler.
 */
package cz.obrirel.lib_player.cast;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import androidx.mediarouter.media.MediaRouteSelector;
import androidx.mediarouter.media.MediaRouter;

import com.google.android.gms.cast.Cast;
import com.google.android.gms.cast.CastDevice;
import com.google.android.gms.cast.CastMediaControlIntent;
import com.google.android.gms.cast.LaunchOptions;
import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.RemoteMediaPlayer;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;

import java.io.IOException;
import java.net.ConnectException;
import java.util.ArrayList;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Class taking care of ChromeCast Sender operations.
 */
public final class ChromeCastManager implements Handler.Callback {

    private static final String LOG_TAG = "ChromeCastManager";
    /**
     * Gates every call to log(), so setting it to false silences the debug output.
     */
    private static final boolean LOG_ENABLED = true;

    private final static String APP_ID = "CC1AD845";

    /**
     * Custom message channel used by sendMessage and the incoming message handler; the first
     * getInstance(Context) call replaces it with one built from the package name.
     */
    private static String NAMESPACE = "urn:x-cast:override_this_with_package_name";

    /**
     * Position in this list is the route number that setSelectedDevice receives; CastCallback
     * fills it and skips entries equal to one already present.
     */
    private ArrayList<CastEndpoint> mEndpoints = new ArrayList<>();
    private RemoteMediaPlayer mRemoteMediaPlayer;
    private GoogleApiClient mApiClient;
    private CastDevice mSelectedDevice;
    private static ChromeCastManager sInstance;
    private final MediaRouter mMediaRouter;
    private final MediaRouteSelector mMediaRouteSelector;
    /**
     * Starts at 0, so a first non-forced setSelectedDevice for route 0 returns without connecting.
     */
    private int mCurrentRouteNum;
    private final CastCallback mCastCallback;
    private final Handler mHandler;
    private boolean mIsChromeCastEnabled;
    private IChromeCastListener mListener;
    /**
     * Pending delayed stop; interrupting it cancels the callback removal it would post.
     */
    private Thread mStopThread;
    private CopyOnWriteArrayList<IChromeCastListener> mStreamPlayerListeners;
    /**
     * Media requested before a connection exists, held until the launch result callback loads it.
     */
    private MediaInfo mStartMediaInfo = null;
    private long mStartPosition = 0;
    private boolean mStartAutoPlay = false;
    private boolean mPreventEnding = false;
    /**
     * Number of startDeviceSearch calls not yet matched by stopDeviceSearch; for example, start,
     * start, stop leaves it at 1 and discovery keeps running.
     */
    private int mScannerStopped;
    private static final int MSG_REMOVE_CALLBACK = 1;

    private static void log(String format, Object... args) {
        if (LOG_ENABLED) {
            Log.d(LOG_TAG, String.format(format, args));
        }
    }

    /**
     * Only the first call creates the instance and sets the namespace; later calls ignore their
     * context.
     */
    public static ChromeCastManager getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new ChromeCastManager(context);
            NAMESPACE = "urn:x-cast:" + context.getPackageName();
        }
        return sInstance;
    }

    public static ChromeCastManager getInstance() {
        // Returns null until getInstance(Context) has run once.
        return sInstance;
    }

    private ChromeCastManager(Context context) {

        mMediaRouter = MediaRouter.getInstance(context);
        // Restricts discovered routes to devices able to run the receiver application with APP_ID.
        mMediaRouteSelector = new MediaRouteSelector.Builder().addControlCategory(CastMediaControlIntent.categoryForCast(APP_ID)).build();
        mCastCallback = new CastCallback();
        mIsChromeCastEnabled = false;
        // Handler(Callback) binds to the looper of the constructing thread, so MSG_REMOVE_CALLBACK
        // is handled on that thread.
        mHandler = new Handler(this);
        mScannerStopped = 0;
    }

    /**
     * This is supposed to be called when user needs to connect, so Application can notify other
     * devices on the network to be ready or not. It must always be paired with stopDeviceSearch()
     * call. Nested calls keep the search running until the last paired stopDeviceSearch().
     */
    public synchronized void startDeviceSearch() {
        // Only the outermost call registers the router callback; nested calls only cancel a
        // pending stop.
        if (mScannerStopped == 0) {
            // An interrupted stop thread returns from its sleep without posting, and
            // removeMessages drops a removal that was already posted, so the callback stays
            // registered.
            if (mStopThread != null)
                mStopThread.interrupt();
            mHandler.removeMessages(MSG_REMOVE_CALLBACK);
            // Requests active discovery and also receives route events that do not match the
            // selector.
            mMediaRouter.addCallback(mMediaRouteSelector, mCastCallback, MediaRouter.CALLBACK_FLAG_REQUEST_DISCOVERY | MediaRouter.CALLBACK_FLAG_UNFILTERED_EVENTS);
        } else {
            // Search is already running; cancel a pending delayed stop
            if (mStopThread != null)
                mStopThread.interrupt();
        }
        mScannerStopped++;

        // The listener is notified here only when more than one endpoint is already known.
        if (mEndpoints != null && mEndpoints.size() > 1 && mListener != null) {
            mListener.onAvailabilityChanged(true);
        }
    }

    public void setListener(IChromeCastListener mListener) {
        this.mListener = mListener;
    }

    @Override
    public boolean handleMessage(Message msg) {
        // Messages other than MSG_REMOVE_CALLBACK return false, so the Handler falls back to its
        // own handling.
        switch (msg.what) {
            case MSG_REMOVE_CALLBACK:
                mMediaRouter.removeCallback(mCastCallback);
                return true;
        }
        return false;
    }

    /**
     * This is supposed to be called when user finished connecting to some device and doesn't need more,
     * so Application can notify other devices on the network the Application is no more interested in.
     * The ChromecastManager removes its media router callback 1.2 seconds after the last
     * stopDeviceSearch() call if there wasn't another startDeviceSearch() call in between.
     */
    public synchronized void stopDeviceSearch() {
        // Only the call that brings the count to zero schedules removal, and it runs 1200 ms
        // later.
        if (--mScannerStopped == 0) {
            mStopThread = createNewStoppingThread();
            mStopThread.start();
        }
    }

    public ArrayList<CastEndpoint> getEndpoints() {
        // Returns the live list, so changes made by the route callback are visible to callers.
        return mEndpoints;
    }

    public int getRoute() {
        return mCurrentRouteNum;
    }

    /**
     * route indexes mEndpoints; force reconnects even when the route is unchanged.
     */
    public void setSelectedDevice(Context context, int route, boolean force) {
        if (mEndpoints == null) {
            mEndpoints = new ArrayList<>();
        }
        // Reselecting the current route is skipped unless forced
        if (!force && mCurrentRouteNum == route) {
            return;
        }
        CastEndpoint cep = null;
        // An out-of-range route leaves cep null.
        if (mEndpoints.size() > route) {
            cep = mEndpoints.get(route);
        }

        if (cep != null) {
            // When cep is null, mSelectedDevice keeps its previous value, so the connect branch
            // can still run for the earlier device.
            mSelectedDevice = CastDevice.getFromBundle(cep.getRouteExtras());
        }
        if (mSelectedDevice != null) {
            try {
                // The application is stopped on the old client before that client is discarded,
                // and only then is a new client built for the selected device.
                stopApplication();
                disconnectApiClient();
                connectApiClient(context);
            } catch (IllegalStateException e) {
                Log.w(LOG_TAG, "Exception while connecting API client %s", e);
                disconnectApiClient();
            }
        } else {
            log("no device found");
            if (mApiClient != null) {
                stopApplication();
                disconnectApiClient();
            }
        }
        // The route is recorded even when no device was found for it.
        mCurrentRouteNum = route;
    }

    private Thread createNewStoppingThread() {
        return new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Thread.sleep(1200);
                } catch (InterruptedException e) {
                    return;
                }
                // Posting to the handler makes removeCallback run on the handler's thread rather
                // than on this worker thread.
                mHandler.obtainMessage(MSG_REMOVE_CALLBACK).sendToTarget();
            }
        });
    }

    private void setChromecastEnabled(boolean enabled) {
        if (mListener != null) {

            // if state changed we should update interface
            if (enabled != mIsChromeCastEnabled) {
                // The listener hears only transitions, and it always receives true.
                mListener.onAvailabilityChanged(true);
            }
        }
        mIsChromeCastEnabled = enabled;
    }

    public boolean isChromeCastEnabled() {
        return mIsChromeCastEnabled;
    }

    private void connectApiClient(Context context) {
        if (mSelectedDevice != null && context != null) {
            Cast.CastOptions apiOptions = new Cast.CastOptions.Builder(mSelectedDevice, mCastClientListener).build();
            mApiClient = new GoogleApiClient.Builder(context).addApi(Cast.API, apiOptions).addConnectionCallbacks(mConnectionCallback).addOnConnectionFailedListener(mConnectionFailedListener).build();
            // connect() returns at once; the result arrives in mConnectionCallback or
            // mConnectionFailedListener.
            mApiClient.connect();
        }
    }

    private void disconnectApiClient() {
        if (mApiClient != null) {
            // Besides disconnecting, this clears the stream listeners, reports the loss, and nulls
            // the client so later calls treat the manager as unconnected.
            mApiClient.disconnect();
            if (mStreamPlayerListeners != null) {
                mStreamPlayerListeners.clear();
            }
            if (mListener != null) {
                mListener.onConnectionChanged(false);
            }
            mApiClient = null;
        }
    }

    private void stopApplication() {
        if (mApiClient == null)
            return;

        // The stop request is sent only over a connected client.
        if (mApiClient.isConnected()) {
            Cast.CastApi.stopApplication(mApiClient);
        }
    }

    private void attachMediaChannel() {
        // The player is created once and reused across reconnections, so its listeners are
        // attached only at creation.
        if (mRemoteMediaPlayer == null) {
            mRemoteMediaPlayer = new RemoteMediaPlayer();

            mRemoteMediaPlayer.setOnStatusUpdatedListener(new RemoteMediaPlayer.OnStatusUpdatedListener() {
                @Override
                public void onStatusUpdated() {
                    onRemoteMediaPlayerStatusUpdated();
                }
            });

            mRemoteMediaPlayer.setOnMetadataUpdatedListener(new RemoteMediaPlayer.OnMetadataUpdatedListener() {
                @Override
                public void onMetadataUpdated() {
                }
            });
        }

        try {
            log("Registering MediaChannel namespace");
            // Registers the player as the receiver for its own namespace on the current client; a
            // failure is only logged.
            Cast.CastApi.setMessageReceivedCallbacks(mApiClient, mRemoteMediaPlayer.getNamespace(), mRemoteMediaPlayer);
        } catch (Exception e) {
            Log.e(LOG_TAG, "Failed to set up media channel", e);
        }
    }

    public void sendMessage(String message) {
        // Without a client the message is dropped silently, and a send failure is only logged when
        // its result arrives.
        if (mApiClient != null) {
            try {
                Cast.CastApi.sendMessage(mApiClient, NAMESPACE, message).setResultCallback(new ResultCallback<Status>() {
                    @Override
                    public void onResult(Status result) {
                        if (!result.isSuccess())
                            Log.e(LOG_TAG, String.format("Sending message failed: %s", result.toString()));
                    }
                });
            } catch (Exception e) {
                Log.e(LOG_TAG, "Exception while sending message", e);
            }
        }
    }

    /**
     * Listeners
     */
    private final Cast.Listener mCastClientListener = new Cast.Listener() {
        @Override
        public void onApplicationDisconnected(int statusCode) {
            if (mListener != null) {
                mListener.onApplicationDisconnected(statusCode);
            }
            log("onApplicationDisconnected");
        }

        @Override
        public void onVolumeChanged() {
        }
    };

    private final GoogleApiClient.ConnectionCallbacks mConnectionCallback = new GoogleApiClient.ConnectionCallbacks() {
        @Override
        public void onConnected(Bundle connectionHint) {

            log("onConnected");
            try {
                // setRelaunchIfRunning(false) joins an instance that is already running instead of
                // restarting it.
                Cast.CastApi.launchApplication(mApiClient, APP_ID, new LaunchOptions.Builder().setRelaunchIfRunning(false).build()).setResultCallback(mConnectionResultCallback);
            } catch (Exception e) {
                Log.e(LOG_TAG, "Failed to launch application", e);
            }

            // The listener is told the connection is up before the launch result is known.
            if (mListener != null) {
                mListener.onConnectionChanged(true);
            }
        }

        @Override
        public void onConnectionSuspended(int cause) {
            log("onConnectionSuspended %d", cause);
            if (mListener != null) {
                mListener.onConnectionChanged(false);
            }
        }
    };

    private final GoogleApiClient.OnConnectionFailedListener mConnectionFailedListener = new GoogleApiClient.OnConnectionFailedListener() {
        @Override
        public void onConnectionFailed(ConnectionResult result) {
            Log.w(LOG_TAG, String.format("onConnectionFailed: %d", result.getErrorCode()));
            // A forced reselect of route 0 tears down the failed client. connectApiClient skips the
            // null context, so no new client is built here.
            setSelectedDevice(null, 0, true);
            if (mListener != null) {
                mListener.onConnectionChanged(false);
            }
        }
    };

    private final ResultCallback mConnectionResultCallback = new ResultCallback() {
        @Override
        public void onResult(Result result) {
            Status status = result.getStatus();
            // A failed launch is reported to the listener. No channel is attached, and any queued
            // media stays pending.
            if (status.isSuccess()) {
                log("onConnectionResultCallback");
                try {
                    // The custom channel is registered first, and the media channel is attached
                    // before any queued media is loaded.
                    Cast.CastApi.setMessageReceivedCallbacks(mApiClient, NAMESPACE, mIncomingMsgHandler);
                    log("attaching media channel");
                    attachMediaChannel();

                    if (mStartMediaInfo != null) {
                        log("loading media");
                        // Player and client are now in place, so loadMedia loads directly, and the
                        // queue is cleared afterwards.
                        loadMedia(mStartMediaInfo, mStartAutoPlay, mStartPosition);
                        mStartMediaInfo = null;
                        mStartPosition = 0;
                        mStartAutoPlay = false;
                    }
                } catch (IOException | IllegalStateException e) {
                    e.printStackTrace();
                    // onMediaError fires only if the exception came before the queued media was
                    // cleared.
                    if (mListener != null && mStartMediaInfo != null) {
                        mListener.onMediaError();
                    }
                }
            } else {
                Log.w(LOG_TAG, String.format("Launching application failed: %s", status.toString()));
                if (mListener != null) {
                    mListener.onConnectionChanged(false);
                    if (mStartMediaInfo != null) {
                        mListener.onMediaError();
                    }
                }
            }
        }
    };

    private final Cast.MessageReceivedCallback mIncomingMsgHandler = new Cast.MessageReceivedCallback() {
        @Override
        public void onMessageReceived(CastDevice castDevice, String namespace, String message) {
            // Incoming messages on the custom channel are only logged.
            log("Message received from %s/%s: %s", castDevice.getFriendlyName(), namespace, message);
        }
    };


    private final class CastCallback extends MediaRouter.Callback {
        @Override
        public synchronized void onRouteAdded(MediaRouter router, MediaRouter.RouteInfo route) {
            super.onRouteAdded(router, route);
            if (mEndpoints == null) {
                mEndpoints = new ArrayList<>();
            }
            CastEndpoint cep = new CastEndpoint(CastEndpoint.CastEndpointType.CET_Chrome, route);
            log("route #%d, %s, %s", router.getRoutes().size(), route.getId(), route.getExtras());
            boolean contains = false;

            int size = 0;
            // A linear scan with equals that stops at the first match.
            while (!contains && (mEndpoints.size() > size)) {
                if (mEndpoints.get(size).equals(cep)) {
                    contains = true;
                }
                size++;
            }

            if (!contains) {
                mEndpoints.add(cep);
                log("route added #%d", router.getRoutes().size());
            }

            boolean isDefault = route.isDefault();

            // The default route is the local device, so it does not mark casting as available.
            if (!isDefault) {
                setChromecastEnabled(true);
            }
        }

        @Override
        public void onRouteRemoved(MediaRouter router, MediaRouter.RouteInfo route) {
            super.onRouteRemoved(router, route);
            CastEndpoint cep = new CastEndpoint(CastEndpoint.CastEndpointType.CET_Chrome, route);
            // Removal by equals shifts later entries down, which changes their route numbers.
            mEndpoints.remove(cep);
        }
    }

    /**
     * Package-private entry point; a negative start position is clamped, for example -500 becomes
     * 0.
     */
    void loadMedia(MediaInfo mediaInfo, boolean autoPlay, long startPosition) throws ConnectException {
        if (mediaInfo == null)
            return;

        if (startPosition < 0)
            startPosition = 0;

        mPreventEnding = true;
        // Loads at once only with a player and a connected client; otherwise the request is
        // queued, replacing any earlier queued one.
        if (mRemoteMediaPlayer != null && mApiClient != null && mApiClient.isConnected()) {
            mRemoteMediaPlayer.load(mApiClient, mediaInfo, autoPlay, startPosition, null).setResultCallback(getResultCallback());
        } else {
            // Not connected yet; the media is loaded once the application connects
            mStartMediaInfo = mediaInfo;
            mStartAutoPlay = autoPlay;
            mStartPosition = startPosition;
        }
    }

    void addPlayerListener(IChromeCastListener listener) {
        if (mStreamPlayerListeners == null) {
            mStreamPlayerListeners = new CopyOnWriteArrayList<>();
        }

        mStreamPlayerListeners.add(listener);
    }

    void flushPlayerListeners() {
        if (mStreamPlayerListeners != null) {
            mStreamPlayerListeners.clear();
        }
    }

    /**
     * A new callback is built for each load request.
     */
    private ResultCallback<RemoteMediaPlayer.MediaChannelResult> getResultCallback() {
        return new ResultCallback<RemoteMediaPlayer.MediaChannelResult>() {
            @Override
            public void onResult(RemoteMediaPlayer.MediaChannelResult mediaChannelResult) {
                if (!mediaChannelResult.getStatus().isSuccess()) {
                    Log.e(LOG_TAG, String.format("loading failed %s", mediaChannelResult.toString()));
                    if (mListener != null) {
                        mListener.onMediaError();
                    }
                    return;
                }

                if (mListener != null) {
                    // The controller wraps the player and client current at the time the result
                    // arrives.
                    mListener.onMediaLoaded(new ChromeCastController(mRemoteMediaPlayer, mApiClient));
                }
            }
        };
    }

    private void onRemoteMediaPlayerStatusUpdated() {
        if (mRemoteMediaPlayer != null) {
            mRemoteMediaPlayer.getMediaStatus();
        }
        mPreventEnding = false;
        if (mStreamPlayerListeners != null) {
            for (IChromeCastListener listener : mStreamPlayerListeners) {
                // Every stream listener receives state 2; iterating the copy-on-write list
                // tolerates listeners added or removed during the loop.
                listener.onCastStateChanged(2);
            }
        }
    }
}
