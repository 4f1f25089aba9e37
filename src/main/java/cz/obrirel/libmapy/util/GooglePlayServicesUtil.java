/*
 * Reports whether Play services can be used: only ConnectionResult.SUCCESS counts, so a missing,
 * outdated or disabled install gives false.
 */
package cz.obrirel.libmapy.util;

import android.content.Context;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

public final class GooglePlayServicesUtil {
    private GooglePlayServicesUtil() {}

    public static boolean hasGooglePlayServices(Context context) {
        return GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context) == ConnectionResult.SUCCESS;
    }
}
