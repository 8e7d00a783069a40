/*
 * Posts debug notifications, and only when Utils.isDbDumpAllowed() reports true. showNotification
 * first checks that gate, then creates or updates a high-importance channel and picks the body
 * text: the caller's text, or a default chosen from the notification id. It then posts an
 * auto-cancelling notification under that id. Because the id doubles as the notify id, posting the
 * same id again replaces the notification already shown. The channel id comes from one string
 * resource for every notification.
 */
package com.samsung.android.alive.service.privacy.debug;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.text.TextUtils;

import androidx.annotation.Nullable;
import androidx.core.app.NotificationCompat;

import com.samsung.android.alive.service.privacy.R;
import com.samsung.android.alive.service.privacy.util.LogPrivacy;
import com.samsung.android.alive.service.privacy.util.Utils;

public class NotificationUtils {
    private static final String TAG = "NotificationUtils";

    // Notification Ids
    public static final int START_NOTIFICATION_ID = 1001;
    public static final int END_NOTIFICATION_ID = 1002;
    public static final int NO_IMAGES_NOTIFICATION_ID = 1003;
    public static final int REFRESH_CANCELLED_NOTIFICATION_ID = 1004;

    /**
     * Gate for showNotification: the result is exactly what Utils.isDbDumpAllowed() returns, and
     * it is logged along the way.
     */
    private static boolean checkConditionToShowNotification(Context context) {
        LogPrivacy.i(TAG, "checkConditionToShowNotification start");
        boolean isDbdumpAllowed = Utils.isDbDumpAllowed();
        LogPrivacy.i(TAG, "isTestFolderExistsAndEngBuild = " + isDbdumpAllowed);
        LogPrivacy.i(TAG, "checkConditionToShowNotification = " + isDbdumpAllowed);
        return isDbdumpAllowed;
    }

    public static void showNotification(Context context, int notificationId, @Nullable String text) {
        if (!checkConditionToShowNotification(context)) {
            LogPrivacy.i(TAG, "condition not satisfied. Notification ID  = " + notificationId);
            return;
        }
        // getChannel returns the same resource string whatever the id is, so all four notification
        // ids share one channel.
        String channel = NotificationUtils.getChannel(context, notificationId);
        NotificationChannel notificationChannel =
                new NotificationChannel(channel, context.getString(R.string.app_name), NotificationManager.IMPORTANCE_HIGH);
        NotificationManager notificationManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // On Android 8 and later a notification needs an existing channel before notify is called.
        // Re-creating a channel that already exists is accepted and only updates its name, so
        // calling this on every post is harmless.
        notificationManager.createNotificationChannel(notificationChannel);

        // Set the description
        CharSequence description = text;
        // Both null and "" fall back to the per-id default. For example, showNotification(ctx,
        // 1003, null) shows the notification_no_images string.
        if (TextUtils.isEmpty(text)) description = getNotificationContentById(context, notificationId);

        Notification notification =
                new NotificationCompat.Builder(context, channel)
                        .setSmallIcon(R.mipmap.app_icon)
                        .setContentTitle(context.getString(R.string.notification_title))
                        .setContentText(description)
                        .setDefaults(Notification.DEFAULT_ALL)
                        .setAutoCancel(true)
                        .build();
        LogPrivacy.i(TAG, "Post Notification. Notification ID  = " + notificationId);
        // Posting again with an id that is already showing replaces that notification instead of
        // adding a second one.
        notificationManager.notify(notificationId, notification);
    }

    private static String getChannel(Context context, int id) {
        return context.getString(R.string.notification_channel);
    }

    /**
     * Maps the four id constants to their strings. Any other id, for example 1005, gets
     * notification_default.
     */
    private static CharSequence getNotificationContentById(Context context, int notificationId) {

        if (NotificationUtils.START_NOTIFICATION_ID == notificationId) {
            return context.getString(R.string.notification_started);
        } else if (NotificationUtils.END_NOTIFICATION_ID == notificationId) {
            return context.getString(R.string.notification_ended);
        } else if (NotificationUtils.NO_IMAGES_NOTIFICATION_ID == notificationId) {
            return context.getString(R.string.notification_no_images);
        } else if (NotificationUtils.REFRESH_CANCELLED_NOTIFICATION_ID == notificationId) {
            return context.getString(R.string.notification_cancelled);
        }
        return context.getString(R.string.notification_default);
    }
}
