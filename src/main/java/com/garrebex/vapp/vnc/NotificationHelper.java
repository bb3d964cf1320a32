package com.garrebex.vapp.vnc;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;

/**
 * Platform-version-aware helpers for Android notification channel management.
 *
 * On Android 8.0+ (API 26) each notification must belong to a NotificationChannel.
 * On earlier versions this is a no-op.
 */
class NotificationHelper {

    /**
     * Create a notification channel if the device is running Android 8.0 or higher.
     *
     * @param context   Any context; used to obtain NotificationManager.
     * @param channelId Identifier for the channel.
     * @param name      Human-readable channel name visible to the user in system settings.
     */
    public static void createChannel(Context context, String channelId, String name) {
        // NotificationChannel exists only from API 26, so it must not be touched on older devices.
        // There the call does nothing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(
                    channelId, name, NotificationManager.IMPORTANCE_DEFAULT);
            ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE))
                    .createNotificationChannel(channel);
        }
    }
}
