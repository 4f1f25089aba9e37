/*
 * Manages this device's push registration for each account: Play Services checks, server
 * registration, topic subscription and unregistration. State lives in one SharedPreferences file.
 * Per-account keys are made of the account name, an underscore and a property name, and one
 * unprefixed key holds the current FCM token. refreshRegistrations either registers the device
 * with the API to get a device hash, or updates the existing hash with the token, and on success
 * stores token, hash and app version. A stored registration counts as absent once the app version
 * code changes, which forces a fresh registration.
 */
package cz.obrirel.sreality.net;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.firebase.messaging.FirebaseMessaging;

import cz.telsavan.util.Log;
import cz.obrirel.anuc.JsonAnucStruct;
import cz.obrirel.auth.SznUser;
import cz.obrirel.okhttp.rx.OkHttpRx;
import cz.obrirel.sreality.SrealityApplication;
import cz.obrirel.sreality.net.utils.OkHttpRxExtensions;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import okhttp3.Request;
import okhttp3.RequestBody;

public class GCMUtils {

    /**
     * We need to check device for Play Services APK. If the error is resolvable by the user,
     * an error dialog is shown.
     *
     * @return true if Google Play Services is available.
     */
    private static boolean checkPlayServices(Activity act) {
        // Request code handed to the error dialog so the activity can tell its result apart from
        // others.
        final int playServicesResultCode = 9000;
        final GoogleApiAvailability googleApiAvailability = GoogleApiAvailability.getInstance();
        final int resultCode = googleApiAvailability.isGooglePlayServicesAvailable(act.getBaseContext());
        // For an error the user cannot resolve, no dialog is shown, but false is still returned.
        if (resultCode != ConnectionResult.SUCCESS) {
            if (googleApiAvailability.isUserResolvableError(resultCode)) {
                googleApiAvailability.getErrorDialog(act, resultCode, playServicesResultCode).show();
            }

            return false;
        }
        return true;
    }

    private static final String[] TOPICS = new String[]{"global"};
    private static final String TAG = "GCMUtils";
    private static final String PREFERENCES_GCM = "gcmPreferences";
    private static final String PROPERTY_REG_ID = "gcmRegId";
    private static final String PROPERTY_DEVICE_HASH = "gcmDeviceHash";
    private static final String PROPERTY_FCM_TOKEN = "fcmToken";
    private static final String PROPERTY_APP_VERSION = "gcmAppVersion";
    private static final String SENDER_ID = "YOUR_SENDER_ID";

    /**
     * Needs an activity for the Play Services dialog. When no valid stored registration exists for
     * the user, it starts FCMRegistrationService, which calls refreshRegistrations off the main
     * thread. sznUser must not be null, because its account name forms the preference keys.
     */
    public static void checkUserRegistration(Activity activity, SznUser sznUser) {
        if (checkPlayServices(activity)) {
            // no stored registration for the user, register in the background
            Context ctx = activity.getBaseContext();
            String regid = getRegistrationId(ctx, sznUser);
            if (regid.isEmpty()) {
                Intent intent = new Intent(ctx, FCMRegistrationService.class);
                ctx.startService(intent);
            }
        } else {
            Log.w(TAG, "No valid Google Play Services APK found.");
        }


    }

    /**
     * Get device regid from SharedPreferences or empty string if not found.
     */
    private static String getRegistrationId(Context ctx, SznUser sznUser) {
        final SharedPreferences prefs = ctx.getSharedPreferences(PREFERENCES_GCM, Context.MODE_PRIVATE);
        final String accountName = sznUser.getAccountName();
        // Keys are per account: account acc1 reads acc1_gcmRegId.
        final String registrationId = prefs.getString(accountName + "_" + PROPERTY_REG_ID, "");
        if (registrationId.isEmpty()) {
            return "";
        }

        // Check if app was updated; if so, it must clear the registration ID since the existing regID is not guaranteed to work with the new app version.
        int registeredVersion = prefs.getInt(accountName + "_" + PROPERTY_APP_VERSION, Integer.MIN_VALUE);
        int currentVersion = getAppVersion(ctx);
        if (registeredVersion != currentVersion) {
            return "";
        }
        return registrationId;
    }

    /**
     * Get device hash from SharedPreferences or empty string if not found.
     */
    private static String getDeviceHash(Context ctx, SznUser sznUser) {
        final SharedPreferences prefs = ctx.getSharedPreferences(PREFERENCES_GCM, Context.MODE_PRIVATE);
        final String accountName = sznUser.getAccountName();
        final String deviceHash = prefs.getString(accountName + "_" + PROPERTY_DEVICE_HASH, "");
        if (deviceHash.isEmpty()) {
            return "";
        }

        // Check if app was updated; if so, it must clear the registration ID since the existing regID is not guaranteed to work with the new app version.
        int registeredVersion = prefs.getInt(accountName + "_" + PROPERTY_APP_VERSION, Integer.MIN_VALUE);
        int currentVersion = getAppVersion(ctx);
        if (registeredVersion != currentVersion) {
            return "";
        }
        return deviceHash;
    }

    /**
     * Returns the version code of the application.
     */
    private static int getAppVersion(Context context) {
        try {
            PackageInfo packageInfo = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0);
            // This integer version is the one stored alongside each registration and compared
            // above.
            return packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            // should never happen
            throw new RuntimeException("Could not get package name: " + e);
        }
    }

    /**
     * Register the account for push notifications and the topics.
     * <p/>
     * Stores the registration ID in the application's {@code SharedPreferences}.
     *
     * @param application Application configuration
     */
    public static void refreshRegistrations(SrealityApplication application) {
        // May be null if no token has been saved yet; registerAccountForPushes then does nothing,
        // but topics are still subscribed.
        String fcmToken = GCMUtils.getFcmToken(application);

        registerAccountForPushes(application, fcmToken);

        registerAccountForTopics();
    }

    /**
     * Registers the account for cloud to client push messages.
     *
     * @param application App configuration
     * @param fcmToken    FCM token of the current device, as stored by {@link #saveFcmToken}.
     */
    private static void registerAccountForPushes(final SrealityApplication application, final String fcmToken) {
        SznUser sznUser = application.getAccountController().getSznUser();
        // Without a logged-in user or a token there is nothing to register, and nothing is stored.
        if (sznUser == null || fcmToken == null || fcmToken.isEmpty()) {
            return;
        }

        final String deviceHash = getDeviceHash(application.getBaseContext(), sznUser);

        if (deviceHash.isEmpty()) {

            // register
            String url = AnucDefine.URL + AnucDefine.BASE_URL + "mobile_device/gcm/" + fcmToken;
            Request request = new Request.Builder()
                    .url(url)
                    .post(RequestBody.create(null, ""))
                    .build();
            // The request runs on the I/O scheduler and the result is handled on the main thread,
            // where storeRegistrationId writes preferences. Failures reach the empty error
            // handler, so nothing is stored and the next refresh tries again.
            OkHttpRx.from(application.getAuthorizedHttpClient(), request)
                    .map(OkHttpRxExtensions.checkHttpStatus())
                    .map(OkHttpRx.asJsonObject())
                    .map(JsonAnucStruct::fromJsonObject)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(struct -> {
                        String dh = struct.getString("device_hash", null);
                        // An absent or empty hash is ignored, leaving nothing stored, so the next
                        // refresh tries to register again.
                        if (dh != null && dh.length() > 0) {
                            storeRegistrationId(application.getBaseContext(), sznUser, fcmToken, dh);
                        }
                    }, error -> {
                    });

        } else {

            // update
            String url = AnucDefine.URL + AnucDefine.BASE_URL + "mobile_device/" + deviceHash + "/" + fcmToken;
            // PUT to mobile_device/<hash>/<token> points the known device at the current token; on
            // success the same hash is stored again with the current version, which keeps
            // getRegistrationId valid.
            Request request = new Request.Builder()
                    .url(url)
                    .put(RequestBody.create(null, ""))
                    .build();
            OkHttpRx.from(application.getAuthorizedHttpClient(), request)
                    .map(OkHttpRxExtensions.checkHttpStatus())
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(s -> storeRegistrationId(application.getBaseContext(), sznUser, fcmToken, deviceHash), e -> {
                    });

        }
    }

    /**
     * commit writes synchronously, so the values are persisted before the method returns; the FCM
     * token is stored under the reg id key.
     */
    private static void storeRegistrationId(Context ctx, SznUser sznUser, String fcmToken, String deviceHash) {
        final SharedPreferences prefs = ctx.getSharedPreferences(PREFERENCES_GCM, Context.MODE_PRIVATE);
        int appVersion = getAppVersion(ctx);

        final String accountName = sznUser.getAccountName();

        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(accountName + "_" + PROPERTY_REG_ID, fcmToken);
        editor.putInt(accountName + "_" + PROPERTY_APP_VERSION, appVersion);
        editor.putString(accountName + "_" + PROPERTY_DEVICE_HASH, deviceHash);
        editor.commit();
    }

    public static void unregisterAccount(Context ctx, SznUser user, SrealityApplication application) {
        final SharedPreferences prefs = ctx.getSharedPreferences(PREFERENCES_GCM, Context.MODE_PRIVATE);
        final String accountName = user.getAccountName();
        String regid = prefs.getString(accountName + "_" + PROPERTY_REG_ID, null);
        String deviceHash = prefs.getString(accountName + "_" + PROPERTY_DEVICE_HASH, null);

        // Both values are needed: the hash forms the DELETE URL, and the reg id marks that a
        // registration exists.
        if (regid == null || deviceHash == null) {
            Log.w(TAG, "Have no gcm regid or device hash for " + accountName);
            return;
        }

        // clear shared preferences
        SharedPreferences preferences = ctx.getSharedPreferences(PREFERENCES_GCM, Context.MODE_PRIVATE);
        // Local keys are removed before the request is sent, so the account counts as unregistered
        // on the device even if the DELETE later fails.
        preferences.edit().remove(accountName + "_" + PROPERTY_REG_ID).remove(accountName + "_" + PROPERTY_APP_VERSION).remove(accountName + "_" + PROPERTY_DEVICE_HASH).commit();

        // unregister
        String url = AnucDefine.URL + AnucDefine.BASE_URL + "mobile_device/" + deviceHash;
        Request request = new Request.Builder()
                .url(url)
                .delete()
                .build();
        // Result and error are both ignored.
        OkHttpRx.from(application.getAuthorizedHttpClient(), request)
                .map(OkHttpRxExtensions.checkHttpStatus200())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(s -> {}, err -> {});
    }

    /**
     * Subscriptions belong to the device, not the account; TOPICS holds the single topic global.
     */
    private static void registerAccountForTopics() {
        for (String s : TOPICS) {
            FirebaseMessaging.getInstance().subscribeToTopic(s);
        }
    }

    public static void saveFcmToken(Context context, String token) {
        Log.d(TAG, "Storing FCM token");
        SharedPreferences prefs = context.getSharedPreferences(PREFERENCES_GCM, Context.MODE_PRIVATE);
        // apply writes in the background; the key has no account prefix, so one token serves every
        // account on the device.
        prefs.edit().putString(PROPERTY_FCM_TOKEN, token).apply();
    }

    public static String getFcmToken(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFERENCES_GCM, Context.MODE_PRIVATE);
        // Null until onNewToken has saved a token.
        return prefs.getString(PROPERTY_FCM_TOKEN, null);
    }

}
