package com.lanberex.wifiswitch;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;

/**
 * This Activity's only purpose is to enable the switcher.
 */
public class EnableSwitcherActivity extends Activity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Enable the switcher
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        SharedPreferences.Editor editor = prefs.edit();
        // Writes the same "switch_enabled" key that DisableSwitcherActivity clears. The preference
        // is set before any permission check.
        editor.putBoolean("switch_enabled", true).apply();

        // Check if the location access permission has been granted
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            String permissionType = Manifest.permission.ACCESS_COARSE_LOCATION;
            // On exactly API 23 fine location is checked. From 24 on, coarse location is checked.
            if (android.os.Build.VERSION.SDK_INT == android.os.Build.VERSION_CODES.M) {
                permissionType = Manifest.permission.ACCESS_FINE_LOCATION;
            }

            if (checkSelfPermission(permissionType) != PackageManager.PERMISSION_GRANTED) {
                // When the permission is missing, MainActivity opens in a fresh task, asks for it
                // and starts the service itself.
                Intent mainActivityIntent = new Intent(getApplicationContext(), MainActivity.class);
                mainActivityIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(mainActivityIntent);
                finish();
                return;
            }
        }

        // Send a start command to the WiFiSwitchService.
        // From Android O on, it has to be started as a foreground service.
        Intent i = new Intent(getApplicationContext(), WiFiSwitchService.class);
        // Calling startService from the background on O+ can throw. startForegroundService obliges
        // the service to call startForeground shortly after it starts.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            //noinspection ConstantConditions
            getApplicationContext().startForegroundService(i);
        } else {
        getApplicationContext().startService(i);
        }
        finish();
    }
}
