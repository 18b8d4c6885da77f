package com.lanberex.wifiswitch;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.widget.TextView;
import java.time.Duration;
import java.util.Arrays;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;

/** The phone around the app: permissions granted, Wi-Fi on, the app's statics fresh. */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.lanberex.wifiswitch", shadows = PhoneWifi.class)
public abstract class AppTest {
    Application app;
    WifiManager wifi;
    PhoneWifi phone;
    SharedPreferences prefs;

    @Before
    public void setUpPhone() {
        app = RuntimeEnvironment.getApplication();
        wifi = (WifiManager) app.getSystemService(Application.WIFI_SERVICE);
        phone = Shadow.extract(wifi);
        prefs = PreferenceManager.getDefaultSharedPreferences(app);
        ReflectionHelpers.setStaticField(Utils.class, "preferredNetworksList", null);
        ReflectionHelpers.setStaticField(Utils.class, "preferredNetworksMap", null);
        ReflectionHelpers.setStaticField(WiFiSwitchService.class, "instance", null);
        WiFiSwitchService.setActivityVisible(false);
        grantPermissions();
        // The phone has been up for an hour, as on a phone in use; Robolectric's clock starts at 0.
        SystemClock.sleep(3_600_000);
    }

    void grantPermissions() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.FOREGROUND_SERVICE);
    }

    void inRange(ScanResult... networks) {
        phone.setScanResults(Arrays.asList(networks));
    }

    /** Does the host's part for the service start that the app asked for last. */
    WiFiSwitchService startRequestedService() {
        return startService(shadowOf(app).getNextStartedService());
    }

    /** Creates the service and hands it the start, back to back as Android does. */
    static WiFiSwitchService startService(Intent intent) {
        WiFiSwitchService service = Robolectric.buildService(WiFiSwitchService.class, intent).get();
        service.onCreate();
        service.onStartCommand(intent, 0, 1);
        return service;
    }

    static String className(Intent intent) {
        return intent.getComponent().getClassName();
    }

    /** The list shows the current network's name in bold. */
    static boolean bold(TextView name) {
        return name.getTypeface() != null && (name.getTypeface().getStyle() & Typeface.BOLD) != 0;
    }

    static void passSeconds(int seconds) {
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }
}
