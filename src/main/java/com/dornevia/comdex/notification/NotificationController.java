package com.dornevia.comdex.notification;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;

import com.dornevia.comdex.MainActivity;
import com.dornevia.comdex.R;

/**
 * Builds the notification that keeps ComDexGattService in the foreground while a device is
 * connected. No notification is given until enableNotification has been called.
 */
public class NotificationController {

    private static NotificationController instance = null;

    private final Context mContext;
    private boolean notificationEnabled = false;

    private NotificationController(Context context) {
        mContext = context.getApplicationContext();
    }

    public static NotificationController getInstance(Context context) {
        if (instance == null) {
            instance = new NotificationController(context);
        }
        return instance;
    }

    public void enableNotification() {
        notificationEnabled = true;
    }

    /**
     * A tap opens the app. Null while notifications are not enabled.
     */
    public Notification getStartNotification() {
        if (!notificationEnabled) {
            return null;
        }
        PendingIntent contentIntent = PendingIntent.getActivity(mContext, 0, new Intent(mContext, MainActivity.class), 0);
        return new NotificationCompat.Builder(mContext)
                .setSmallIcon(R.drawable.gatt_notification_icon)
                .setContentTitle(mContext.getString(R.string.app_name))
                .setContentText(mContext.getString(R.string.gatt_notification_connected))
                .setContentIntent(contentIntent)
                .setOngoing(true)
                .build();
    }
}
