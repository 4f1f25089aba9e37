package cz.obrirel.auth.dimodule;

import android.content.Context;

import cz.obrirel.auth.app.web.IWebUrlOpener;
import cz.obrirel.auth.app.web.StandardWebUrlOpener;
import cz.obrirel.libmapy.connectivity.ConnectivityService;
import cz.obrirel.libmapy.connectivity.IConnectivityService;

/**
 * Activity components builder.
 */
public class ActivityComponents {

    /**
     * Web URL opener builder.
     * @param activity User invoking activity.
     * @return IWebUrlOpener
     */
    public static IWebUrlOpener provideWebUrlOpener(Context activity) {
        // The opener receives the passed context itself, not its application context, so it stays
        // bound to the calling activity.
        return new StandardWebUrlOpener(activity);
    }

    /**
     * Connectivity service.
     * @param context Context whose application context is used.
     * @return Connectivity service.
     */
    public static IConnectivityService provideConnectivityService(Context context) {
        // Only the application context is handed over, so the service does not keep an activity
        // alive.
        return new ConnectivityService(context.getApplicationContext());
    }
}
