/*
 * Builds notifications that open MainActivity when tapped. One builder serves a foreground
 * service: on API 26+ it first registers a low-importance channel under the caller's channel id.
 * The other posts to Constants.DEFAULT_NOTIFICATION_CHANNEL_ID. Both take the small icon from the
 * mipmap resource named by id, and requestCode keeps their PendingIntents distinct.
 */
package com.belrorio.notificationreader.util;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import com.belrorio.notificationreader.MainActivity;

public class SystemNotification {
    public static Notification getForegroundServiceNotification(Context context, String contentTitle, String contentTxt, String id, int requestCode, String channelId) {
        // Notification channels are only available in OREO and higher.
        // So, add a check on SDK version.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Registering a channel id that already exists creates no duplicate, so this can run
            // on every call.
            NotificationChannel notificationChannel = new NotificationChannel
                    (channelId, "Foreground Service Channel", NotificationManager.IMPORTANCE_LOW);

            NotificationManager manager = context.getSystemService(NotificationManager.class);
            manager.createNotificationChannel(notificationChannel);
        }

        PendingIntent pendingIntent = PendingIntent.getActivity(context, requestCode, new Intent(context, MainActivity.class), 0);
        // The fully qualified "package:mipmap/name" form needs no defType or defPackage; for
        // example, id "ic_launcher" resolves mipmap/ic_launcher, and a missing name yields 0.
        int resId = context.getResources().getIdentifier("com.belrorio.notificationreader:mipmap/" + id, null, null);
        // On API 26+ the channel's importance governs, so setPriority and setDefaults only take
        // effect on older versions.
        return new NotificationCompat.Builder(context, channelId)
                .setContentTitle(contentTitle)
                .setContentText(contentTxt)
                .setSmallIcon(resId)
                .setPriority(Notification.PRIORITY_HIGH)
                .setDefaults(Notification.DEFAULT_ALL)
                .setContentIntent(pendingIntent)
                .build();
    }

    public static Notification getNotification(Context context, String contentTitle, String contentTxt, String id, int requestCode) {
        PendingIntent pendingIntent = PendingIntent.getActivity(context, requestCode, new Intent(context, MainActivity.class), 0);
        int resId = context.getResources().getIdentifier("com.belrorio.notificationreader:mipmap/" + id, null, null);
        // No channel is created here, so on API 26+ a channel with this id must already be
        // registered.
        return new NotificationCompat.Builder(context, Constants.DEFAULT_NOTIFICATION_CHANNEL_ID)
                .setContentTitle(contentTitle)
                .setContentText(contentTxt)
                .setSmallIcon(resId)
                .setPriority(Notification.PRIORITY_HIGH)
                .setDefaults(Notification.DEFAULT_ALL)
                .setContentIntent(pendingIntent)
                .build();
    }
}
