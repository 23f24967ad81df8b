/*
 * Turns a broadcast carrying title, text and notifyId extras into a system notification, but only
 * while the game is not in the foreground. Tapping the notification opens AppActivity. On API 26
 * and later it registers a high-importance channel with lights and vibration and builds the
 * notification on that channel; older versions build it through NotificationCompat without a
 * channel.
 */
package org.cocos2dx.cpp;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;

import androidx.core.app.NotificationCompat;

public class LocalNtfReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context,Intent intent){
        System.out.println("LocalNtfReceiver  onReceive 111");

        boolean isForeground = AppActivity.isRunningForeground(context);
        // The foreground check comes first, so nothing is built or posted while the player is in
        // the game; such broadcasts are dropped, not delayed.
        if (isForeground) return;

        System.out.println("LocalNtfReceiver  onReceive 111");
        String title = intent.getStringExtra("title");
        String text = intent.getStringExtra("text");

        // A missing notifyId falls back to 0. Notifications posted with the same id replace each
        // other, so senders that omit it keep only the latest one.
        int notifyId = intent.getIntExtra("notifyId", 0);

        // Looked up by name among the app's drawables; getIdentifier returns 0 when no such
        // resource exists.
        int iconId = context.getResources().getIdentifier("notification_icon", "drawable", context.getPackageName());

        String CHANNELID = "my_channel_01";
        String CHANNELNAME = "Notice";

        NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        Intent msgIntent = new Intent(context, AppActivity.class);
        // Request code 0 with FLAG_UPDATE_CURRENT makes every notification share one
        // PendingIntent, updated in place each time; the intent carries no extras.
        PendingIntent contentIntent = PendingIntent.getActivity(context, 0, msgIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        Notification notification;
        System.out.println("LocalNtfReceiver  onReceive SDK_INT = " + Build.VERSION.SDK_INT);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            System.out.println("LocalNtfReceiver  onReceive SDK_INT >= 26");
            // Created on every broadcast. Re-creating an existing channel id keeps its importance,
            // lights and vibration as first set, so changes to these lines reach only devices
            // where the channel does not exist yet.
            NotificationChannel mChannel = new NotificationChannel(CHANNELID, CHANNELNAME, NotificationManager.IMPORTANCE_HIGH);
            mChannel.enableLights(true);
            mChannel.setLightColor(Color.GREEN);
            mChannel.enableVibration(true);
            // Values are milliseconds that alternate between waiting and vibrating: wait 100,
            // vibrate 200, wait 300, vibrate 400, and so on.
            long[] vibratePattern = {100, 200, 300, 400, 500, 400, 300, 200, 400};
            mChannel.setVibrationPattern(vibratePattern);
            mNotificationManager.createNotificationChannel(mChannel);
            Notification.Builder builder = new Notification.Builder(context, CHANNELID);
            // Auto-cancel removes the notification when it is tapped, and setWhen stamps it with
            // the time the broadcast arrived.
            builder.setAutoCancel(true)
                    .setContentIntent(contentIntent)
                    .setContentTitle(title)
                    .setContentText(text)
                    .setSmallIcon(iconId)
                    .setOngoing(false)
                    .setWhen(System.currentTimeMillis());
            notification = builder.build();
        }
        else {
            System.out.println("LocalNtfReceiver  onReceive SDK_INT >= 23");
            NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context);
            mBuilder.setContentTitle(title)
                    .setContentText(text)
                    .setSmallIcon(iconId)
                    .setContentIntent(contentIntent)
                    .setAutoCancel(true)
                    .setOngoing(false)
                    .setWhen(System.currentTimeMillis());
            notification = mBuilder.build();
        }

        if (notification != null) {
            System.out.println("LocalNtfReceiver  onReceive：notifyId="+notifyId);
            mNotificationManager.notify(notifyId, notification);
        }
    }

}
