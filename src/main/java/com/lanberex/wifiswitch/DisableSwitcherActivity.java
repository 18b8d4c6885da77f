package com.lanberex.wifiswitch;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.ActivityCompat;

/**
 * This Activity's only purpose is to disable the switcher.
 */
public class DisableSwitcherActivity extends Activity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Make sure the base activity is finished as well
        ActivityCompat.finishAffinity(this);

        // Disable the switcher
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        SharedPreferences.Editor editor = prefs.edit();
        // Same "switch_enabled" key that EnableSwitcherActivity sets to true. apply() writes
        // asynchronously.
        editor.putBoolean("switch_enabled", false).apply();

        // That's all, close the activity
        finish();
    }
}
