package cz.obrirel.sreality;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import com.google.firebase.messaging.RemoteMessage;

import cz.obrirel.sreality.net.FCMNotificationService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stubs.signin.SignInServer;

/** Push for saved searches: the host hands the service a token or a message; the rest is the app's. */
@RunWith(RobolectricTestRunner.class)
public class PushTest extends AppTest {

    private FCMNotificationService service;

    @Before
    public void logIn() throws Exception {
        SignInTest.logInNewUser(activity);
        service = Robolectric.buildService(FCMNotificationService.class).create().get();
    }

    @Test
    public void aNewTokenRegistersTheDeviceAndKeepsItsHash() {
        service.onNewToken("token-1");
        Wait.until(() -> activity.getSharedPreferences("gcmPreferences", Context.MODE_PRIVATE).getAll().entrySet()
                .stream().anyMatch(e -> e.getKey().endsWith("_gcmDeviceHash") && !String.valueOf(e.getValue()).isEmpty()));
    }

    private static RemoteMessage message(int userId) {
        return new RemoteMessage.Builder("app@fcm.googleapis.com").addData("szn_json", "[{\"rus_id\":" + userId
                + ",\"stacks\":[{\"description\":{\"cs\":\"Byty Praha\"},\"new_count\":3}]}]").build();
    }

    @Test
    public void aMessageForTheUserPostsTheNotificationWithItsSearches() {
        service.onMessageReceived(message(SignInServer.userId));
        Notification notification = shadowOf((NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotification(1);
        assertEquals("1_New_Adverts", notification.getChannelId());
        assertTrue(notification.extras.getCharSequence(Notification.EXTRA_BIG_TEXT).toString().startsWith("Byty Praha 3"));
        assertEquals(RealtyListActivity.class.getName(),
                shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void aMessageForAnotherUserPostsNothing() {
        service.onMessageReceived(message(SignInServer.userId + 1));
        assertFalse(shadowOf((NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE))
                .getAllNotifications().size() > 0);
    }
}
