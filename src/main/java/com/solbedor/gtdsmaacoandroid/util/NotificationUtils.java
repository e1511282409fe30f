/*
 * Returns true unless the system reports notifications turned off for this app.
 */
package com.solbedor.gtdsmaacoandroid.util;

import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;

/**
 * Whether the system lets this app post notifications.
 */
public class NotificationUtils {

    public static boolean isNotificationEnabled(Context context) {
        // areNotificationsEnabled exists only from API 24, so older systems are assumed to allow
        // notifications.
        if (Build.VERSION.SDK_INT < 24)
            return true;
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // A missing NotificationManager also counts as enabled.
        return manager == null || manager.areNotificationsEnabled();
    }
}
