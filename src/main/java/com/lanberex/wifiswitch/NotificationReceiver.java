/*
 * Keeps a background Wi-Fi check running by way of a repeating alarm and a service. Any broadcast
 * whose action is not the alarm's own "WFSALM" re-arms the alarm. Every broadcast, the alarm
 * included, then starts WiFiSwitchService, but only while the "switch_enabled" preference is on.
 * The alarm targets this same receiver, so each tick comes back through onReceive.
 */
package com.lanberex.wifiswitch;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.SystemClock;
import android.preference.PreferenceManager;

public class NotificationReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        System.err.println("Receiver: notification received: " + intent.getAction());
        // Skipping the re-arm for alarm ticks matters because setAlarm cancels and reschedules, so
        // re-arming on every tick would keep pushing the first trigger back by five seconds.
        if(!intent.getAction().equals("WFSALM")) {
            setAlarm(context.getApplicationContext());
        }

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        if(!prefs.getBoolean("switch_enabled", Constants.DEFAULT_SWITCH_ENABLED)) {
            return;
        }
        Intent localIntent = new Intent(context.getApplicationContext(), WiFiSwitchService.class);
        // From Android O on, a background start has to go through startForegroundService.
        if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            context.getApplicationContext().startForegroundService(localIntent);
        } else {
            context.getApplicationContext().startService(localIntent);
        }
    }

    /**
     * The pending intent is built from the same class, action and request code 0 each time, so
     * cancel removes any earlier schedule before the new one is set. The inexact ELAPSED_REALTIME
     * alarm first fires about 5 s from now and then roughly every 60 s, and it does not wake a
     * sleeping device.
     */
    public static void setAlarm(Context context) {
        System.err.println("Receiver: set alarm");
        AlarmManager am = (AlarmManager) context.getApplicationContext().getSystemService(Context.ALARM_SERVICE);
        Intent intent = new Intent(context.getApplicationContext(), NotificationReceiver.class);
        intent.setAction("WFSALM");
        PendingIntent pintent = PendingIntent.getBroadcast(context.getApplicationContext(), 0, intent, 0);
        am.cancel(pintent);
        am.setInexactRepeating(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime() + 5000, 60000, pintent);
    }
}
