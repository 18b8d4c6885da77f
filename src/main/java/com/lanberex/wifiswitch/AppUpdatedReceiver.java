/*
 * Posts a notification after an app update, but only when NewsActivity.getNews returns a non-null
 * value. Tapping the notification opens NewsStarterActivity in a fresh task. On Android O and
 * later, the builder is tied to a channel that is created just before the notification is posted.
 * Any exception is only printed, so a failure simply means no notification appears.
 */
package com.lanberex.wifiswitch;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

public class AppUpdatedReceiver extends BroadcastReceiver {
    /**
     * The receiver was triggered because the app was updated. If there are news to show, display a notification
     * informing the user about them. The notification is dismissed when clicked.
     *
     * @param context The application context
     * @param intent  The intent that triggered the receiver
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        try {

            if (NewsActivity.getNews(context) != null) {
                NotificationCompat.Builder mBuilder =
                        new NotificationCompat.Builder(context)
                                .setSmallIcon(R.mipmap.ic_launcher)
                                .setContentTitle(context.getResources().getString(R.string.notif_title))
                                .setAutoCancel(true)
                                .setContentText(context.getResources().getString(R.string.notif_subtitle));

                mBuilder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));

                Intent resultIntent = new Intent(context, NewsStarterActivity.class);
                // A receiver has no activity task of its own, so NEW_TASK is required to start an
                // activity from here; CLEAR_TASK makes the tap open a fresh task.
                resultIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                // With request code 0 and FLAG_UPDATE_CURRENT, a later update reuses the same
                // PendingIntent instead of adding a second one.
                PendingIntent pendingIntent =
                        PendingIntent.getActivity(context, 0, resultIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                mBuilder.setContentIntent(pendingIntent);
                // The fixed notification id 5 means a newer update notice replaces the earlier one
                // instead of stacking.
                NotificationManager mNM = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                // Channels exist only from API 26, and there a notification without a valid
                // channel is not shown.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    String name = "News";
                    NotificationChannel mChannel = new NotificationChannel("com.lanberex.wifiswitch.high", name, NotificationManager.IMPORTANCE_DEFAULT);
                    mChannel.setShowBadge(false);
                    mChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);

                    // This id must match the one given to the channel above.
                    mBuilder.setChannelId("com.lanberex.wifiswitch.high");
                    mNM.createNotificationChannel(mChannel);
                }

                // Build and show the notification
                mNM.notify(5, mBuilder.build());
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
}
