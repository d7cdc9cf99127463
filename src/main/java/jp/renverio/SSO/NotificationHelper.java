/*
 * Wraps a Context to build and post notifications. On Android 8.0 and later the constructor
 * registers a low-importance channel, and getNotification builds against the same channel id so
 * posted notifications land in it. getNotification only configures a builder; the notification
 * appears when the builder is passed to notify, which calls build and posts it under the given id.
 * The system NotificationManager is fetched on first use and cached in manager for notify,
 * cancelAll and channel creation.
 */
package jp.renverio.SSO;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.ContextWrapper;
import android.net.Uri;
import android.os.Build;

/**
 * Helper class to manage notification channels, and create notifications.
 */
public class NotificationHelper extends ContextWrapper {

    /**
     * The constructor uses this id to create the channel and getNotification uses it to target the
     * channel, so both must keep the same value.
     */
    private static final String CHANNEL_GENERAL_ID = "general";

    private NotificationManager manager;

    /**
     * コンストラクタ
     * @param base context
     */
    public NotificationHelper(Context base) {
            super(base);

            // Android 8.0以降の場合の処理
            if (isOreoOrLater()) {
                // Creating a channel that already exists with the same values does nothing, so
                // building several helpers does not add duplicate channels.
                NotificationChannel generalChannel = new NotificationChannel(
                        CHANNEL_GENERAL_ID,
                        "General Notifications",
                        NotificationManager.IMPORTANCE_LOW
                );
                getManager().createNotificationChannel(generalChannel);
            }
    }

    /**
     * Build the Notification object without actually issuing it.
     *
     * @param icon The resource ID of the icon
     * @param title The title
     * @param body Body text
     * @return The Notification.Builder
     */
    public Notification.Builder getNotification(int icon, String title, CharSequence body,
               CharSequence subBody, PendingIntent notificationIntent, Uri sounds, PendingIntent deletedIntent) {
        // The timestamp is taken when the builder is configured, not when notify later posts it.
        long when = System.currentTimeMillis();

        Notification.Builder builder;
        // Before Android 8.0 there are no channels, so the builder is created without a channel
        // id.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            builder = new Notification.Builder(this, CHANNEL_GENERAL_ID);
        } else {
            builder = new Notification.Builder(this);
        }

        // Both branches set the same fields; the only difference is that a delete intent is
        // attached when one is given.
        if (null != deletedIntent) {
            return builder
                    .setContentTitle(title)
                    .setContentText(body)
                    .setSubText(subBody)
                    .setSmallIcon(icon)
                    .setWhen(when)
                    .setContentIntent(notificationIntent)
                    .setAutoCancel(true)
                    .setSound(sounds)
                    .setDefaults(Notification.DEFAULT_LIGHTS | Notification.DEFAULT_SOUND
                            | Notification.DEFAULT_VIBRATE)
                    .setDeleteIntent(deletedIntent);
        }
        else {
            return builder
                    .setContentTitle(title)
                    .setContentText(body)
                    .setSubText(subBody)
                    .setSmallIcon(icon)
                    .setWhen(when)
                    .setContentIntent(notificationIntent)
                    .setAutoCancel(true)
                    .setSound(sounds)
                    .setDefaults(Notification.DEFAULT_LIGHTS | Notification.DEFAULT_SOUND
                            | Notification.DEFAULT_VIBRATE);
        }
    }

    public void notify(int id, Notification.Builder notification) {
        // Posting again with an id that is already showing replaces that notification instead of
        // adding a new one.
        getManager().notify(id, notification.build());
    }

    public void cancelAll()
    {
        getManager().cancelAll();
    }

    /**
     * Get the notification manager.
     *
     * Utility method as this helper works with it a lot.
     *
     * @return The system service NotificationManager
     */
    private NotificationManager getManager() {
        // The first call looks up the service and later calls reuse the cached manager.
        if (manager == null) {
            manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        }
        return manager;
    }

    private boolean isOreoOrLater() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O;
    }
}
