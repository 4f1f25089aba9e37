/*
 * Receives Firebase push messages about new adverts and shows a notification only when the message
 * is addressed to the logged-in user; it also handles token refresh. onMessageReceived reads the
 * JSON in the szn_json field and compares its user id with the current account's id. On a match it
 * builds text from the listed stacks and posts it on the new-adverts channel. onNewToken stores
 * the token and then asks GCMUtils to re-register, which reads the stored token back.
 */
package cz.obrirel.sreality.net;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import cz.obrirel.auth.SznUser;
import cz.obrirel.sreality.R;
import cz.obrirel.sreality.RealtyListActivity;
import cz.obrirel.sreality.SrealityApplication;
import cz.obrirel.sreality.utils.PendingIntentUtils;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FCMNotificationService extends FirebaseMessagingService {

    private final static String TAG = "SRealityPush";

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        Map<String, String> data = remoteMessage.getData();

        Log.d(TAG, "Push notification received: " + data.toString());

        String sznJsonData = data.get("szn_json");
        // getUserId returns -1 for a missing payload and 0 for one it cannot parse; that value is
        // then compared like any other id.
        int userId = getUserId(sznJsonData);
        SrealityApplication srealityApplication = (SrealityApplication) getApplication();
        SznUser sznUser = srealityApplication.getAccountController().getSznUser();

        boolean showNotification = false;

        // With no logged-in user, the message is only logged and dropped.
        if (sznUser != null && sznUser.getUserId() == userId) {
            showNotification = true;
        }

        if (showNotification) {
            String message = getMessage(sznJsonData);
            Intent intent = new Intent(this, RealtyListActivity.class);

            NotificationManager nmng = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

            // Empty text, for example when parsing failed before any stack was read, means no
            // notification is posted.
            if (!message.isEmpty() && nmng != null) {
                // FLAG_UPDATE_CURRENT with request code 0 reuses one PendingIntent for the list
                // screen and refreshes it on each message.
                PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent,
                        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntentUtils.Companion.getFLAG_IMMUTABLE_COMPAT());

                NotificationCompat.Builder builder = new NotificationCompat.Builder(this,
                        NotificationChannels.CHANNEL_NEW_ADVERTS.getRegisteredNotificationChannelId(this))
                        .setSmallIcon(R.drawable.notification_icon)
                        .setContentTitle(getString(R.string.sreality_app_name))
                        .setAutoCancel(true)
                        .setDefaults(Notification.DEFAULT_ALL)
                        .setStyle(new NotificationCompat.BigTextStyle().bigText(message.trim()).setBigContentTitle(getString(R.string.sreality_app_name)).setSummaryText(getString(R.string.notification_new_adverts)))
                        .setContentIntent(pendingIntent)
                        .setContentText(getString(R.string.notification_new_adverts));

                Notification notification = builder.build();
                // A fixed id makes each new notification replace the previous one instead of
                // stacking up.
                int id = 1;
                nmng.notify(id, notification);
            }
        } else {
            Log.d(TAG, "Logged in user (" + (sznUser != null ? sznUser.getUserId() : -1) + ") is different from push recipient (" + userId + ").");
        }
    }

    @Override
    public void onNewToken(String token) {
        // The token must be saved first, because refreshRegistrations reads it from preferences
        // rather than taking it as an argument.
        GCMUtils.saveFcmToken(this, token);

        GCMUtils.refreshRegistrations((SrealityApplication) getApplication());

    }

    private int getUserId(String jsonData) {
        if (jsonData == null) {
            return -1;
        }

        try {
            JSONArray rootArray = new JSONArray(jsonData);
            // Only the first array element is read; the id is parsed as a long and narrowed to
            // int.
            return (int) rootArray.getJSONObject(0).getLong("rus_id");
        } catch (JSONException e) {
            e.printStackTrace();
            return 0;
        }
    }

    private String getMessage(String jsonData) {
        StringBuilder builder = new StringBuilder();

        try {
            JSONArray rootArray = new JSONArray(jsonData);
            JSONObject rootObject = rootArray.getJSONObject(0);
            if (rootObject != null) {
                JSONArray stacksArray = rootObject.getJSONArray("stacks");
                if (stacksArray != null) {
                    for (int i = 0; i < stacksArray.length(); i++) {
                        JSONObject stackObject = stacksArray.getJSONObject(i);
                        if (stackObject != null) {
                            JSONObject descriptionObject = stackObject.getJSONObject("description");

                            int newCount = stackObject.getInt("new_count");
                            // The count picks the plural form and fills its placeholder; a stack
                            // with new_count 3 and description X adds the line "X " followed by
                            // the quantity text for 3.
                            String newAdvertsString = getResources().getQuantityString(R.plurals.newest_estates_count, newCount, stackObject.getInt("new_count"));

                            String description = descriptionObject.getString("cs");
                            builder.append(description);
                            builder.append(" ");
                            builder.append(newAdvertsString);
                            builder.append("\n");
                        }
                    }
                }
            }
        } catch (JSONException e) {
            // A malformed stack ends the loop but keeps the lines already appended, so the text
            // may list only the earlier stacks.
            e.printStackTrace();
        } catch (NullPointerException e) {
            // ignored
        }

        // Each line ends with a newline; the caller trims the trailing one before showing it.
        return builder.toString();
    }

}
