package cz.obrirel.libmapy.location.provider;

import android.app.Activity;

import androidx.lifecycle.LiveData;

import cz.obrirel.libmapy.location.AnuLocation;
import cz.obrirel.libmapy.location.LocationUpdateCriterion;

/** A source of the device's location, active while its LiveData is observed. */
public interface ILocationProvider {
    LiveData<AnuLocation> getLocation();

    void checkLocationSettings(Activity activity, int requestCode);

    void setLocationUpdateCriterion(LocationUpdateCriterion criterion);

    void onProvidersChanged();
}
