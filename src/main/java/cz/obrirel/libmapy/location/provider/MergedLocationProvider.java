/*
 * Feeds one LiveData from the LocationManager. Its first active observer triggers start(), which
 * registers one listener with each enabled provider; losing the last observer removes that
 * listener. Every fix, replayed or live, passes through onLocation, which keeps the best one and
 * posts it.
 */
package cz.obrirel.libmapy.location.provider;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Looper;
import android.provider.Settings;

import androidx.core.location.LocationManagerCompat;
import androidx.lifecycle.LiveData;

import cz.obrirel.libmapy.location.AnuLocation;
import cz.obrirel.libmapy.location.LocationUpdateCriterion;

/**
 * Locations of every enabled provider of the LocationManager (gps, network, passive), merged: a new fix replaces
 * the last one when it is newer and not much less accurate. Updates run while the LiveData has observers.
 */
public class MergedLocationProvider implements ILocationProvider {

    /**
     * In milliseconds, the unit of Location.getTime.
     */
    private static final long TWO_MINUTES = 2 * 60 * 1000;

    private final Context mContext;
    private final LocationManager mLocationManager;
    private LocationUpdateCriterion mCriterion;
    private final LocationData mLocation = new LocationData();
    /**
     * A single listener instance, so one removeUpdates call unregisters it from every provider at
     * once.
     */
    private final LocationListener mListener = this::onLocation;
    private AnuLocation mLatest;

    public MergedLocationProvider(Context context, LocationManager locationManager, LocationUpdateCriterion criterion) {
        mContext = context;
        mLocationManager = locationManager;
        mCriterion = criterion;
    }

    private class LocationData extends LiveData<AnuLocation> {
        @Override
        protected void onActive() {
            start();
        }

        @Override
        protected void onInactive() {
            mLocationManager.removeUpdates(mListener);
        }

        void post(AnuLocation location) {
            postValue(location);
        }
    }

    @SuppressLint("MissingPermission")
    private void start() {
        // Clears earlier registrations first, so running start() again doesn't register the
        // listener twice with any provider.
        mLocationManager.removeUpdates(mListener);
        try {
            // Only enabled providers are listed. Each provider's last known fix is fed through
            // onLocation before its updates start, so an observer can get a value at once.
            for (String provider : mLocationManager.getProviders(true)) {
                Location last = mLocationManager.getLastKnownLocation(provider);
                if (last != null) {
                    onLocation(last);
                }
                mLocationManager.requestLocationUpdates(provider, mCriterion.getUpdateInterval(),
                        mCriterion.getMinDistance(), mListener, Looper.getMainLooper());
            }
        } catch (SecurityException e) {
            // no location permission: no locations
        }
    }

    /**
     * A fix wins when there is none yet, when it is over two minutes newer, or when it is not
     * older and its accuracy radius is at most twice the current one. For example, against 10 m at
     * time t: 25 m at t+5 s loses, 18 m at t+5 s wins, and any older fix loses.
     */
    synchronized void onLocation(Location location) {
        AnuLocation current = mLatest;
        boolean newer = current == null || location.getTime() - current.getTime() > TWO_MINUTES
                || (location.getTime() >= current.getTime() && location.getAccuracy() <= current.getAccuracy() * 2);
        if (newer) {
            mLatest = new AnuLocation(location);
            // postValue hands the value over to the main thread; fixes posted before delivery
            // collapse into the last one.
            mLocation.post(mLatest);
        }
    }

    @Override
    public LiveData<AnuLocation> getLocation() {
        return mLocation;
    }

    /** Without an enabled location, the location settings open. */
    @Override
    public void checkLocationSettings(Activity activity, int requestCode) {
        if (!LocationManagerCompat.isLocationEnabled(mLocationManager)) {
            activity.startActivityForResult(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS), requestCode);
        }
    }

    @Override
    public void setLocationUpdateCriterion(LocationUpdateCriterion criterion) {
        mCriterion = criterion;
        // While nothing observes the LiveData, the criterion is only stored; the next onActive
        // uses it.
        if (mLocation.hasActiveObservers()) {
            start();
        }
    }

    @Override
    public void onProvidersChanged() {
        if (mLocation.hasActiveObservers()) {
            start();
        }
    }
}
