/*
 * Turns Google Play services activity recognition updates into one shared RxJava Flowable. The
 * first call to obtainMotionActivityFlowable builds a single subscribe handler that owns a
 * GoogleApiClient. Subscribing connects the client; once connected, a broadcast receiver is
 * registered and updates are requested through a PendingIntent aimed at that receiver. Each
 * received intent is parsed into a MotionActivityRecognitionResult and emitted. Cancelling removes
 * the updates, unregisters the receiver and disconnects.
 */
package cz.obrirel.libmapy.motionactivity.provider;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.ActivityRecognition;
import com.google.android.gms.location.ActivityRecognitionResult;

import cz.obrirel.libmapy.util.GooglePlayServicesUtil;

import io.reactivex.BackpressureStrategy;
import io.reactivex.Flowable;
import io.reactivex.FlowableEmitter;
import io.reactivex.FlowableOnSubscribe;
import io.reactivex.functions.Cancellable;

public class GMSMotionActivityProvider implements IMotionActivityProvider {

    private long mUpdateInterval;
    /**
     * Created together with the handler on the first request and reused afterwards.
     */
    private Flowable<MotionActivityRecognitionResult> mMotionActivityFlowable;
    private MotionActivityFlowableOnSubscribe mMotionActivityFlowableOnSubscribe;

    public GMSMotionActivityProvider(long updateInterval) {
        mUpdateInterval = updateInterval;
    }

    @Override
    public boolean isSupported(Context context) {
        return GooglePlayServicesUtil.hasGooglePlayServices(context);
    }

    @Override
    public void setUpdateInterval(long updateInterval) {
        mUpdateInterval = updateInterval;
        if (mMotionActivityFlowableOnSubscribe != null) {
            mMotionActivityFlowableOnSubscribe.setUpdateInterval(updateInterval);
        }
    }

    @Override
    public Flowable<MotionActivityRecognitionResult> obtainMotionActivityFlowable(Context context) {
        // The context is used only on the first call; later calls return the cached stream and
        // ignore their argument.
        if (mMotionActivityFlowable == null) {
            mMotionActivityFlowableOnSubscribe = new MotionActivityFlowableOnSubscribe(context, mUpdateInterval);
            // With share(), the first subscriber triggers subscribe() and so connects the client.
            // When the last subscriber leaves, cancel() disconnects, and a later subscriber runs
            // subscribe() again on the same handler and client. LATEST keeps only the newest
            // result when downstream falls behind.
            mMotionActivityFlowable = Flowable.create(mMotionActivityFlowableOnSubscribe, BackpressureStrategy.LATEST)
                    .share();
        }
        return mMotionActivityFlowable;
    }

    private static class MotionActivityFlowableOnSubscribe implements FlowableOnSubscribe<MotionActivityRecognitionResult>, GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener, Cancellable {

        /**
         * Used both as the receiver's filter and as the PendingIntent's action, so the two must
         * stay equal.
         */
        private final static String ACTION_ACTIVITY_DETECTED = "cz.obrirel.libmapy.motionactivity.provider.ACTION_ACTIVITY_UPDATE_DETECTED";

        private Context mContext;
        private long mInterval;
        private GoogleApiClient mApiClient;

        /**
         * Set on subscribe and cleared on cancel; the connection callbacks check it before
         * reporting errors.
         */
        private FlowableEmitter<? super MotionActivityRecognitionResult> mEmitter;
        /**
         * Guards against registering a second receiver and a second request if onConnected runs
         * again.
         */
        private boolean mMotionUpdatesEnabled;
        private ActivityUpdatesBroadcastReceiver mReceiver;

        public MotionActivityFlowableOnSubscribe(Context context, long interval) {
            mContext = context;
            mInterval = interval;
            mApiClient = new GoogleApiClient.Builder(mContext)
                    .addApi(ActivityRecognition.API)
                    .addConnectionCallbacks(this)
                    .addOnConnectionFailedListener(this)
                    .build();
        }

        @Override
        public void subscribe(FlowableEmitter<MotionActivityRecognitionResult> e) throws Exception {
            mEmitter = e;
            connect();
            // Makes downstream cancellation, such as the last shared subscriber leaving, call
            // cancel().
            mEmitter.setCancellable(this);
        }

        @Override
        public void cancel() throws Exception {
            mEmitter = null;
            disconnect();
        }

        private void connect() {
            mApiClient.connect();
        }

        private void disconnect() {
            // Updates are removed and the client disconnected only while it is connected or
            // connecting, so a cancel after a failed connection does nothing.
            if (mApiClient.isConnected() || mApiClient.isConnecting()) {
                disableMotionActivityUpdates();
                mApiClient.disconnect();
            }
        }

        @Override
        public void onConnected(Bundle bundle) {
            requestMotionActivityUpdates();
        }

        @Override
        public void onConnectionSuspended(int i) {
            // A suspension is reported the same way as a failure, which ends the stream for every
            // shared subscriber.
            if (mEmitter != null && !mEmitter.isCancelled()) {
                mEmitter.onError(new Exception("GoogleApiClient connection failed."));
            }
        }

        @Override
        public void onConnectionFailed(ConnectionResult connectionResult) {
            if (mEmitter != null && !mEmitter.isCancelled()) {
                mEmitter.onError(new Exception("GoogleApiClient connection failed."));
            }
        }

        private void requestMotionActivityUpdates() {
            if (mMotionUpdatesEnabled) {
                return;
            }

            // The receiver captures the current emitter. A new receiver is created each time
            // because disabling updates clears the old one.
            mReceiver = new ActivityUpdatesBroadcastReceiver(mEmitter);
            // On Android 13 and later the receiver is registered as not exported. Broadcasts still
            // arrive because the PendingIntent below targets this app's package.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                mContext.registerReceiver(mReceiver, new IntentFilter(ACTION_ACTIVITY_DETECTED), Context.RECEIVER_NOT_EXPORTED);
            } else {
                mContext.registerReceiver(mReceiver, new IntentFilter(ACTION_ACTIVITY_DETECTED));
            }
            ActivityRecognition.ActivityRecognitionApi.requestActivityUpdates(mApiClient, mInterval, getReceiverPendingIntent());
            mMotionUpdatesEnabled = true;
        }

        private void disableMotionActivityUpdates() {
            // The flag is cleared first so that a later requestMotionActivityUpdates call is not
            // skipped.
            mMotionUpdatesEnabled = false;
            // Updates can only be removed through a connected client; the receiver is unregistered
            // in either case.
            if (mApiClient.isConnected()) {
                ActivityRecognition.ActivityRecognitionApi.removeActivityUpdates(mApiClient, getReceiverPendingIntent());
            }
            if (mReceiver != null) {
                mContext.unregisterReceiver(mReceiver);
                mReceiver = null;
            }
        }

        void setUpdateInterval(long updateInterval) {
            // For example, changing 1000 to 5000 while updates are active tears them down and
            // requests them again at 5000. Passing the same value, or any value while updates are
            // inactive, only stores it.
            if (mInterval != updateInterval) {
                mInterval = updateInterval;
                if (mMotionUpdatesEnabled) {
                    disableMotionActivityUpdates();
                    requestMotionActivityUpdates();
                }
            }
        }

        private PendingIntent getReceiverPendingIntent() {
            // The same action, package and request code 0 yield a matching PendingIntent on every
            // call, so removeActivityUpdates targets the one used for the request.
            Intent intent = new Intent(ACTION_ACTIVITY_DETECTED).setPackage(mContext.getPackageName());
            int flags = PendingIntent.FLAG_UPDATE_CURRENT;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                // Mutable so that the recognition result can be filled into the intent.
                flags |= PendingIntent.FLAG_MUTABLE;
            }
            return PendingIntent.getBroadcast(mContext, 0, intent, flags);
        }

        private static class ActivityUpdatesBroadcastReceiver extends BroadcastReceiver {

            private final FlowableEmitter<? super MotionActivityRecognitionResult> mEmitter;

            public ActivityUpdatesBroadcastReceiver(FlowableEmitter<? super MotionActivityRecognitionResult> emitter) {
                mEmitter = emitter;
            }

            @Override
            public void onReceive(Context context, Intent intent) {
                // Broadcasts without a recognition result are ignored rather than emitted.
                if (ActivityRecognitionResult.hasResult(intent)) {
                    final ActivityRecognitionResult result = ActivityRecognitionResult.extractResult(intent);
                    mEmitter.onNext(GMSActivityParser.mapToMotionActivityRecognitionResult(result));
                }
            }

        }

    }

}
