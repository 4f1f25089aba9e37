/*
 * Declares the app's notification channels, each with an id, a name resource and an importance,
 * and registers a channel when it is asked for. On Android O and later,
 * getRegisteredNotificationChannelId creates the channel every time it is called and then returns
 * the id, so callers can pass the result straight to a notification builder. On older versions
 * only the id is returned.
 */
package cz.obrirel.sreality.net;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;

import cz.obrirel.sreality.R;

public enum NotificationChannels {

    /**
     * The id is the key the system stores the channel under, so changing it creates a separate
     * channel.
     */
    CHANNEL_NEW_ADVERTS("1_New_Adverts", R.string.channel_new_adverts, NotificationManager.IMPORTANCE_DEFAULT);

    private String channelId;
    private int channelName;
    private int channelImportance;

    NotificationChannels(String channelId, int channelName, int importance) {
        this.channelId = channelId;
        this.channelName = channelName;
        this.channelImportance = importance;
    }

    public String getRegisteredNotificationChannelId(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel = createNotificationChannel(this.channelId, context.getString(this.channelName), this.channelImportance);
            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            if (notificationManager != null) {
                notificationManager.createNotificationChannel(notificationChannel);
            }
        }
        return this.channelId;
    }

    @TargetApi(Build.VERSION_CODES.O)
    private NotificationChannel createNotificationChannel(String channelId, String channelName, int channelImportance) {
        NotificationChannel channel = new NotificationChannel(channelId, channelName, channelImportance);
        // Public visibility lets the full notification show on the lock screen.
        channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
        return channel;
    }

}
