/*
 * Signs a new user in and creates an FCMNotificationService before each test, then calls its token
 * and message callbacks directly. Registration state is read from the gcmPreferences shared
 * preferences, where keys ending in _gcmDeviceHash and _gcmAppVersion hold the device hash and app
 * version. The shadow makes GoogleApiAvailability report SUCCESS, so the app finds Play services.
 * Tests cover registration on a new token, registering again after the stored version is lowered,
 * and notifications for the signed-in user and for another user.
 */
package cz.obrirel.sreality;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.google.android.gms.common.ConnectionResult;
import com.google.firebase.messaging.RemoteMessage;

import cz.obrirel.sreality.net.FCMNotificationService;
import cz.obrirel.sreality.net.FCMRegistrationService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import stubs.signin.SignInServer;

/**
 * Push for saved searches on a phone with Play services: the host hands the service a token or a message, or starts
 * the service the app asks for; the rest is the app's.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PushTest.PlayServicesInstalled.class) // a sandbox of its own, with stand-ins of its own
public class PushTest extends AppTest {

    /** The phone's Play services: Robolectric's device has none. */
    @Implements(className = "com.google.android.gms.common.GoogleApiAvailability")
    public static class PlayServicesInstalled {
        @Implementation
        protected int isGooglePlayServicesAvailable(Context context) {
            // Every availability check answers SUCCESS, whatever the context.
            return ConnectionResult.SUCCESS;
        }
    }

    private FCMNotificationService service;

    @Before
    public void logIn() throws Exception {
        SignInTest.logInNewUser(activity);
        // The service is created but not started; tests call its callbacks directly.
        service = Robolectric.buildService(FCMNotificationService.class).create().get();
    }

    private SharedPreferences registration() {
        return activity.getSharedPreferences("gcmPreferences", Context.MODE_PRIVATE);
    }

    /** The stored device hash of the user, or "". */
    private String deviceHash() {
        // Takes the first key that ends in _gcmDeviceHash, and gives an empty string when no such
        // key exists, so waits can test isEmpty.
        return registration().getAll().entrySet().stream().filter(e -> e.getKey().endsWith("_gcmDeviceHash"))
                .map(e -> String.valueOf(e.getValue())).findFirst().orElse("");
    }

    @Test
    public void aNewTokenRegistersTheDeviceAndKeepsItsHash() {
        service.onNewToken("token-1");
        Wait.until(() -> !deviceHash().isEmpty());
    }

    @Test
    public void pinningASearchWithPushRegistersTheDeviceAgainWhenItsRegistrationIsFromAnOlderVersion() {
        service.onNewToken("token-1");
        Wait.until(() -> !deviceHash().isEmpty());
        String old = deviceHash();
        String versionKey = registration().getAll().keySet().stream().filter(k -> k.endsWith("_gcmAppVersion"))
                .findFirst().get();
        // Lowers the stored version by one, say from 5 to 4, so the registration looks older than
        // the app; commit writes it synchronously before the pin.
        registration().edit().putInt(versionKey, registration().getInt(versionKey, 0) - 1).commit();

        pinSearch(true);

        // Robolectric records started services without running them, so the started intent is
        // taken here.
        Intent started = shadowOf(activity.getApplication()).getNextStartedService();
        assertEquals(FCMRegistrationService.class.getName(), started.getComponent().getClassName());
        // Runs the recorded registration service by hand with its own intent.
        Robolectric.buildService(FCMRegistrationService.class, started).create().startCommand(0, 1);
        // A new hash that differs from the old one means registration ran again.
        Wait.until(() -> !deviceHash().isEmpty() && !deviceHash().equals(old));
    }

    private static RemoteMessage message(int userId) {
        // One user entry whose user id is set per test, holding one stack described as "Byty
        // Praha" with 3 new adverts.
        return new RemoteMessage.Builder("app@fcm.googleapis.com").addData("szn_json", "[{\"rus_id\":" + userId
                + ",\"stacks\":[{\"description\":{\"cs\":\"Byty Praha\"},\"new_count\":3}]}]").build();
    }

    @Test
    public void aMessageForTheUserPostsTheNotificationWithItsSearches() {
        service.onMessageReceived(message(SignInServer.userId));
        Notification notification = shadowOf((NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotification(1);
        assertEquals("1_New_Adverts", notification.getChannelId());
        // The big text starts with the stack's description followed by its new count.
        assertTrue(notification.extras.getCharSequence(Notification.EXTRA_BIG_TEXT).toString().startsWith("Byty Praha 3"));
        assertEquals(RealtyListActivity.class.getName(),
                shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void aMessageForAnotherUserPostsNothing() {
        // userId + 1 never equals the signed-in user's id, so the message must be ignored.
        service.onMessageReceived(message(SignInServer.userId + 1));
        assertFalse(shadowOf((NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE))
                .getAllNotifications().size() > 0);
    }
}
