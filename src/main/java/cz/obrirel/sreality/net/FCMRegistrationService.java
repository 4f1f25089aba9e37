/*
 * Background service whose only job is to run GCMUtils.refreshRegistrations; checkUserRegistration
 * starts it when an account has no valid stored registration.
 */
package cz.obrirel.sreality.net;

import android.app.IntentService;
import android.content.Intent;

import cz.obrirel.sreality.SrealityApplication;

/**
 * Refreshes the push notification registrations in the background.
 */
public class FCMRegistrationService extends IntentService {
    private final static String TAG = "FCMRegistrationService";

    public FCMRegistrationService() {
        super("FCMRegistrationService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // IntentService runs this on a worker thread; a null intent triggers no refresh.
        if (intent == null) {
            return;
        }
        SrealityApplication application = (SrealityApplication) getApplication();
        GCMUtils.refreshRegistrations(application);
    }
}
