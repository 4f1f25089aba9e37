package cz.obrirel.libmapy.location;

import android.app.Activity;

import androidx.lifecycle.LiveData;

import io.reactivex.Flowable;

public interface ILocationService {

    /**
     * Provider name used when the real provider is not known.
     */
    String UNKNOWN_PROVIDER = "UNKNOWN";

    enum LocationMode implements LocationUpdateCriterion{
        /**
         * Arguments are interval, priority and minimum distance. Both modes share priority 100 and
         * distance 0; only the interval differs, 3000 versus 500.
         */
        Standard(3000, 100, 0), Navigation(500, 100, 0);

        public final int updateInterval;
        public final int updatePriority;
        public final float minDistance;
        public final int fastestInterval;

        /**
         * minDistance arrives as an int and is stored as a float. The fastest interval always
         * equals the update interval, so Navigation gets 500 for both.
         */
        LocationMode(int updateInterval, int updatePriority, int minDistance) {
            this.updateInterval = updateInterval;
            this.updatePriority = updatePriority;
            this.minDistance = minDistance;
            this.fastestInterval = this.updateInterval;
        }

        @Override
        public long getUpdateInterval() {
            // The int field is widened to the long the interface expects.
            return updateInterval;
        }

        @Override
        public int getFastestInterval() {
            return fastestInterval;
        }

        @Override
        public int getUpdatePriority() {
            return updatePriority;
        }

        @Override
        public float getMinDistance() {
            return minDistance;
        }
    }

    /**
     * Returns live data of actual location.
     *
     * @return Live data of actual location.
     */
    LiveData<AnuLocation> getLocation();

    /**
     * Set criterion for updates of location service
     */
    void setLocationUpdateCriterion(LocationUpdateCriterion criterion);

    /**
     * Notifies the location provider that location providers have changed.
     */
    void onProvidersChanged();

    /**
     * Checks location settings for the given activity and request code.
     */
    void checkLocationSettings(final Activity activity, final int locationRequestCode);

    /**
     * @see android.location.LocationManager#isProviderEnabled(String)
     * @return True if GPS provider is enabled, false otherwise.
     */
    boolean isGpsProviderEnabled();

    /**
     * @see android.location.LocationManager#isProviderEnabled(String)
     * @return True if network provider is enabled, false otherwise.
     */
    boolean isNetworkProviderEnabled();

    /**
     * @return True if location is enabled, false otherwise.
     */
    boolean isLocationProvidingEnabled();

    /**
     * @return Returns true if there are some providers that can provide location.
     */
    boolean isLocationProvidingCapable();

    /**
     * @return Returns true if there is some network provider that can provide location.
     */
    boolean isNetworkLocationCapable();

    /**
     * @return Returns true if there is some GPS provider that can provide location.
     */
    boolean isGpsLocationCapable();

    /**
     * Returns a flowable to observe location provider changes.
     * The flowable publishes true if location providers change in any way.
     * It is lazily created on first call.
     *
     * @return Flowable to observe if location providers were changed.
     */
    Flowable<Boolean> obtainProviderChangeFlowable();
}
