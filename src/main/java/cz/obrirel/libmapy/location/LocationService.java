/*
 * Implements the location service on Android's LocationManager. Location updates and settings
 * checks go to a merged provider that is created on first use, while capability and enabled
 * queries are answered directly from the manager. The update criterion is kept here so the
 * provider gets it whether it is set before or after the provider exists. Provider-change
 * notifications come from a shared Flowable backed by a broadcast receiver, which is registered on
 * subscription and unregistered on cancellation.
 */
package cz.obrirel.libmapy.location;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.LocationManager;
import android.util.Log;

import androidx.core.location.LocationManagerCompat;
import androidx.lifecycle.LiveData;

import cz.obrirel.libmapy.location.provider.ILocationProvider;
import cz.obrirel.libmapy.location.provider.MergedLocationProvider;

import io.reactivex.BackpressureStrategy;
import io.reactivex.Flowable;
import io.reactivex.FlowableEmitter;
import io.reactivex.FlowableOnSubscribe;
import io.reactivex.functions.Cancellable;

import java.util.List;

public class LocationService implements ILocationService {

    private static final String TAG = "LocationService";

    private Context mContext;
    private ILocationProvider mLocationProvider;
    private LocationManager mLocationManager;
    private Flowable<Boolean> mProviderChangeFlowable;

    /**
     * Used by the provider when no criterion is set before the provider is first created.
     */
    private LocationUpdateCriterion mLocationUpdateCriterion = LocationMode.Standard;

    public LocationService(Context context) {
        mContext = context;
        mLocationManager = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);
    }

    private ILocationProvider getLocationProvider(){
        // Built on the first getLocation or checkLocationSettings call, taking whichever criterion
        // is current at that moment.
        if(mLocationProvider == null){
            mLocationProvider = new MergedLocationProvider(mContext, mLocationManager, mLocationUpdateCriterion);
        }
        return mLocationProvider;
    }

    @Override
    public LiveData<AnuLocation> getLocation(){
        return getLocationProvider().getLocation();
    }

    @Override
    public void checkLocationSettings(Activity activity, final int locationRequestCode) {
        getLocationProvider().checkLocationSettings(activity, locationRequestCode);
    }

    @Override
    public void setLocationUpdateCriterion(LocationUpdateCriterion criterion){
        // Stored first so a provider created later starts with it; an existing provider is updated
        // directly.
        mLocationUpdateCriterion = criterion;
        if(mLocationProvider != null){
            mLocationProvider.setLocationUpdateCriterion(criterion);
        }
    }

    @Override
    public void onProvidersChanged(){
        // Before a provider exists there is nothing to notify, so the call does nothing.
        if (mLocationProvider != null){
            mLocationProvider.onProvidersChanged();
        }
    }

    @Override
    public boolean isGpsProviderEnabled() {
        if(mLocationManager != null){
            // Capability is checked first, so a provider missing from getAllProviders reports
            // false without being queried.
            return isGpsLocationCapable() &&
                mLocationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        }else{
            Log.w(TAG, "Location manager is null when checking gps enabled");
            return false;
        }
    }

    @Override
    public boolean isNetworkProviderEnabled() {
        if(mLocationManager != null){
            return isNetworkLocationCapable() &&
              mLocationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        }else{
            Log.w(TAG, "Location manager is null when checking network enabled");
            return false;
        }
    }

    @Override
    public boolean isLocationProvidingEnabled() {
        return LocationManagerCompat.isLocationEnabled(mLocationManager);
    }

    @Override
    public boolean isLocationProvidingCapable() {
        return isNetworkLocationCapable() || isGpsLocationCapable();
    }

    @Override
    public boolean isNetworkLocationCapable() {
        return existsProvider(LocationManager.NETWORK_PROVIDER);
    }

    @Override
    public boolean isGpsLocationCapable() {
        return existsProvider(LocationManager.GPS_PROVIDER);
    }

    private boolean existsProvider(String providerName){
        // Exact name match over every provider the manager lists, whether enabled or not.
        List<String> providers = mLocationManager.getAllProviders();
        for (String provider : providers){
            if(provider.equals(providerName)){
                return true;
            }
        }
        return false;
    }

    @Override
    public Flowable<Boolean> obtainProviderChangeFlowable() {
        if(mProviderChangeFlowable == null){
            // share() lets all subscribers use one upstream subscription, so the receiver is
            // registered once while anyone listens. LATEST keeps only the newest pending value for
            // a slow subscriber.
            mProviderChangeFlowable = Flowable.create(new ProviderChangeObservable(mContext), BackpressureStrategy.LATEST).share();
        }
        return mProviderChangeFlowable;
    }

    /**
     * One object is the Flowable source, the broadcast receiver and the cancellation hook, so each
     * subscribe pairs one registration with one unregistration.
     */
    private static class ProviderChangeObservable extends BroadcastReceiver implements FlowableOnSubscribe<Boolean>, Cancellable {

        private static final String ACTION_PROVIDERS_CHANGED = "android.location.PROVIDERS_CHANGED";
        private FlowableEmitter<Boolean> mEmitter;
        private Context mContext;

        public ProviderChangeObservable(Context context) {
            mContext = context;
        }

        @Override
        public void subscribe(FlowableEmitter<Boolean> emitter) {
            // The emitter is stored before registering, because onReceive uses it as soon as a
            // broadcast arrives.
            mEmitter = emitter;
            mContext.registerReceiver(this, new IntentFilter(ACTION_PROVIDERS_CHANGED));
            // Runs when the shared subscription ends and unregisters the receiver; a later
            // subscriber calls subscribe again on this same instance.
            emitter.setCancellable(this);
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            // Broadcasts that arrive after cancellation are dropped instead of emitted.
            if(!mEmitter.isCancelled()){
                mEmitter.onNext(true);
            }
        }

        @Override
        public void cancel() throws Exception {
            mContext.unregisterReceiver(this);
        }
    }
}
