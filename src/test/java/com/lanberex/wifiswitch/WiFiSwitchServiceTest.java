/*
 * Runs WiFiSwitchService against the faked phone and checks which network it enables, the toasts
 * it shows and the notifications it posts. Each test puts saved configurations, a joined hotspot
 * and scan results on the phone, sets preferences, and then calls decide(), which starts a new
 * service and reads the last network the shadow recorded as enabled. The decisions turn on the
 * defaults the settings screen shows: switch when the current signal is below -65 dB and a new one
 * is above -55 dB and at least 10 dB stronger.
 */
package com.lanberex.wifiswitch;

import static com.lanberex.wifiswitch.PhoneWifi.network;
import static com.lanberex.wifiswitch.PhoneWifi.saved;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.util.Pair;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class WiFiSwitchServiceTest extends AppTest {
    private static final String SECURED = "[WPA2-PSK-CCMP][ESS]";

    /**
     * Each call builds and starts a new service, which reads the preferences and Wi-Fi state as
     * they are at that moment.
     */
    private WiFiSwitchService start() {
        return startService(new Intent(app, WiFiSwitchService.class));
    }

    /** Starts the service, lets it tick until its first decision, and returns what it enabled. */
    private Integer decide() {
        start();
        // Two seconds of clock cover the service's first check; a null result means no network was
        // enabled.
        passSeconds(2);
        Pair<Integer, Boolean> enabled = phone.getLastEnabledNetwork();
        return enabled == null ? null : enabled.first;
    }

    /**
     * Pairs each action's title with the action of its pending intent, so the test checks both the
     * label and the command it sends.
     */
    private static List<String> actions(Notification notification) {
        List<String> titles = new ArrayList<>();
        for (Notification.Action action : notification.actions) {
            titles.add(action.title + " -> " + shadowOf(action.actionIntent).getSavedIntent().getAction());
        }
        return titles;
    }

    @Test
    public void ongoingNotificationFollowsTheWifiState() {
        Notification on = shadowOf(start()).getLastForegroundNotification();
        assertEquals("ongoing", on.getChannelId());
        assertEquals("Keeping you on the strongest preferred Wi-Fi", on.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(List.of("Hide -> hide_ongoing_notification", "Disable -> disable_wifi_switcher"), actions(on));

        wifi.setWifiEnabled(false);
        // A second start with Wi-Fi off gives a foreground notification with another text and
        // Start Wi-Fi in place of Hide.
        Notification off = shadowOf(start()).getLastForegroundNotification();
        assertEquals("Wi-Fi is off", off.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(List.of("Start Wi-Fi -> start_wifi", "Disable -> disable_wifi_switcher"), actions(off));
    }

    @Test
    public void switchesToAStrongerPreferred5gNetwork() {
        wifi.addNetwork(saved("Home"));
        int office = wifi.addNetwork(saved("Office"));
        phone.join("Home", "aa:01");
        inRange(network("Home", "aa:01", -85, 2437, SECURED), network("Office", "bb:01", -45, 5180, SECURED));

        // Home at -85 is below -65, Office at -45 is above -55 and stronger by 40 dB, so the
        // service enables Office's configuration, whose id addNetwork returned.
        assertEquals(Integer.valueOf(office), decide());

        assertEquals("Switched to Office", ShadowToast.getTextOfLatestToast());
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The test looks up the notification with id 2 and expects the switch message and the
        // signal_4 icon on it.
        Notification highlighted = shadowOf(manager).getNotification(2);
        assertEquals("Switched to Office", highlighted.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(R.drawable.signal_4, highlighted.getSmallIcon().getResId());
    }

    @Test
    public void switchesToAnOpenNetworkOnlyWhenAllowed() {
        phone.join("Home", "aa:01");
        wifi.addNetwork(saved("Home"));
        inRange(network("Home", "aa:01", -85, 2437, SECURED), network("Cafe", "cc:01", -45, 5180, "[ESS]"));
        // Cafe is not saved and [ESS] carries no security, so with connect_to_open off nothing is
        // enabled even though Home is weak.
        assertNull(decide());

        prefs.edit().putBoolean("connect_to_open", true).commit();
        Integer cafe = decide();

        assertNotNull(cafe);
        // The service added a configuration for Cafe under its quoted SSID, and
        // PhoneWifi.enableNetwork joined it, so the connection now reports Cafe.
        assertEquals("\"Cafe\"", phone.getWifiConfiguration(cafe).SSID);
        assertEquals("\"Cafe\"", wifi.getConnectionInfo().getSSID());
    }

    @Test
    public void keepsACurrentNetworkAboveTheOldThreshold() {
        wifi.addNetwork(saved("Home"));
        wifi.addNetwork(saved("Office"));
        phone.join("Home", "aa:01");
        inRange(network("Home", "aa:01", -60, 2437, SECURED), network("Office", "bb:01", -40, 2412, SECURED));

        // Home at -60 is above -65, so it is kept even though Office is 20 dB stronger.
        assertNull(decide());
    }

    @Test
    public void reconnectsFromAWeakHotspotToAStrongerOneOfTheSameNetwork() {
        wifi.addNetwork(saved("Home"));
        phone.join("Home", "aa:01");
        inRange(network("Home", "aa:01", -85, 2437, SECURED), network("Home", "aa:02", -45, 2437, SECURED));
        // The stronger hotspot aa:02 belongs to the same SSID, so without reconnect nothing is
        // enabled and no toast appears.
        assertNull(decide());
        assertNull(ShadowToast.getTextOfLatestToast());

        prefs.edit().putBoolean("reconnect", true).commit();
        // With reconnect on the toast appears, yet nothing goes through enableNetwork, so decide
        // still returns null.
        assertNull(decide());
        assertEquals("Reconnecting to a stronger Home hotspot", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void switchesNothingWhenSwitchingIsDisabled() {
        wifi.addNetwork(saved("Office"));
        inRange(network("Office", "bb:01", -45, 5180, SECURED));
        // With switch_enabled false, Office at -45 is not enabled although no network is joined.
        prefs.edit().putBoolean("switch_enabled", false).commit();

        assertNull(decide());
    }

    @Test
    public void bootStartsTheServiceAndArmsTheAlarmWhileSwitchingIsEnabled() {
        AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        passSeconds(0);

        // Boot arms an alarm whose intent action is WFSALM and requests a service start.
        assertEquals("WFSALM", shadowOf(shadowOf(alarms).getNextScheduledAlarm().operation).getSavedIntent().getAction());
        assertEquals(WiFiSwitchService.class.getName(), className(shadowOf(app).getNextStartedService()));

        // Switching is disabled before the requested start is handed over, so that service leaves
        // the foreground within a second.
        prefs.edit().putBoolean("switch_enabled", false).commit();
        WiFiSwitchService service = startRequestedService();
        passSeconds(1);
        assertTrue(shadowOf(service).isForegroundStopped());

        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        passSeconds(0);
        // The first request was taken off the queue above, so null shows the second boot, with
        // switching disabled, started no service.
        assertNull(shadowOf(app).getNextStartedService());
    }
}
