/*
 * Exercises MainActivity, the settings screen with its list of Wi-Fi networks, against the phone
 * faked by AppTest and PhoneWifi. Tests put saved configurations and scan results on the phone,
 * open the screen, let the clock run so the app asks for its service and the service scans, and
 * then read views, adapter rows and preferences. open() replaces screen with a new activity on
 * each call, which is how the settings test proves that changed values survive onto a new screen.
 */
package com.lanberex.wifiswitch;

import static com.lanberex.wifiswitch.PhoneWifi.network;
import static com.lanberex.wifiswitch.PhoneWifi.saved;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;
import org.junit.Test;
import org.robolectric.Robolectric;

public class MainActivityTest extends AppTest {
    /**
     * The activity under test; each open() replaces it with a new one.
     */
    private MainActivity screen;

    private void open() {
        screen = Robolectric.setupActivity(MainActivity.class);
    }

    private String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private ListView list() {
        return screen.findViewById(R.id.list);
    }

    /** Opens the screen, lets the app start its service and waits for the first scan. */
    private void openAndScan() {
        open();
        // The start request only appears after a second of clock time, as the first test shows, so
        // startRequestedService would find nothing without this wait.
        passSeconds(1);
        startRequestedService();
        passSeconds(2);
    }

    @Test
    public void settingsScreenOpensWithItsControlsAndStartsTheServiceOnResume() {
        open();
        for (int id : new int[] {R.id.wifi_enabled, R.id.switch_enabled, R.id.connect_to_selected,
                R.id.connect_to_open, R.id.connect_to_5g, R.id.show_toast, R.id.reconnect}) {
            assertTrue(screen.findViewById(id) instanceof Switch);
        }
        // These labels show the defaults: switch below -65 dB, new signal above -55 dB, 10 dB
        // stronger, checks every 10 s and every minute with no preferred networks.
        assertEquals("Switch if current signal is below: -65dB", text(R.id.old_signal_threshold_label));
        assertEquals("Switch if new signal is above: -55dB", text(R.id.new_signal_threshold_label));
        assertEquals("Switch if new signal stronger by: 10dB", text(R.id.delta_signal_threshold_label));
        assertEquals("Check interval: 10s", text(R.id.ping_interval_label));
        assertEquals("Check interval when no preferred networks: 1m", text(R.id.idle_ping_interval_label));
        assertEquals("Scanning…", text(R.id.scanning));
        // Right after opening no service has been asked for; the request appears after one second
        // of clock, below.
        assertNull(shadowOf(app).peekNextStartedService());

        passSeconds(1);
        assertEquals(WiFiSwitchService.class.getName(), className(shadowOf(app).getNextStartedService()));
    }

    @Test
    public void changedSettingsAreSavedAndShownOnANewScreen() {
        open();
        ((Switch) screen.findViewById(R.id.reconnect)).performClick();
        ((Switch) screen.findViewById(R.id.connect_to_5g)).performClick();
        ((SeekBar) screen.findViewById(R.id.old_signal_threshold)).setProgress(100);
        ((SeekBar) screen.findViewById(R.id.idle_ping_interval)).setProgress(0);

        // The clicks flipped reconnect on and connect_to_5g off, so their defaults are off and on;
        // progress 100 on the old threshold bar is saved as -30 dB and progress 0 on the idle
        // interval bar as 5 seconds, both as floats.
        assertTrue(prefs.getBoolean("reconnect", false));
        assertFalse(prefs.getBoolean("connect_to_5g", true));
        assertEquals(-30f, prefs.getFloat("old_signal_threshold", 0), 0.001);
        assertEquals(5f, prefs.getFloat("idle_ping_interval", 0), 0.001);
        assertEquals("Switch if current signal is below: -30dB", text(R.id.old_signal_threshold_label));
        assertEquals("Check interval when no preferred networks: 5s", text(R.id.idle_ping_interval_label));

        // A second open() builds a new activity, so the checks below read the stored values rather
        // than the views changed above.
        open();
        assertTrue(((Switch) screen.findViewById(R.id.reconnect)).isChecked());
        assertFalse(((Switch) screen.findViewById(R.id.connect_to_5g)).isChecked());
        assertEquals("Switch if current signal is below: -30dB", text(R.id.old_signal_threshold_label));
        assertEquals("Check interval when no preferred networks: 5s", text(R.id.idle_ping_interval_label));
    }

    @Test
    public void wifiSwitchTurnsThePhonesWifiOff() {
        open();
        Switch wifiSwitch = screen.findViewById(R.id.wifi_enabled);
        assertTrue(wifiSwitch.isChecked());

        // The one click both switches the phone's Wi-Fi off and changes the scanning text in
        // place.
        wifiSwitch.performClick();

        assertFalse(wifi.isWifiEnabled());
        assertEquals("Wi-Fi is off", text(R.id.scanning));
    }

    @Test
    public void networkListShowsTheStrongestHotspotOfEachNetwork() {
        wifi.addNetwork(saved("Home"));
        inRange(network("Home", "aa:01", -80, 2437, "[WPA2-PSK-CCMP][ESS]"),
                network("Cafe", "bb:01", -70, 2412, "[ESS]"),
                network("Home", "aa:02", -40, 5180, "[WPA2-PSK-CCMP][ESS]"));
        // The phone is joined to Home's hotspot aa:02, so Home's row is the one shown in bold.
        phone.join("Home", "aa:02");

        openAndScan();

        assertEquals(View.GONE, screen.findViewById(R.id.scanning).getVisibility());
        // Three scan results make two rows, one per SSID: Home's two hotspots share a row.
        assertEquals(2, list().getAdapter().getCount());
        View home = list().getAdapter().getView(0, null, list());
        TextView name = home.findViewById(R.id.item_name);
        assertEquals("Home", name.getText().toString());
        assertTrue(bold(name));
        // Home's row reflects aa:02 rather than aa:01: the 5G mark is shown, which only the 5180
        // MHz hotspot has, and the test expects the text -30dB and the signal_4 icon.
        assertEquals("-30dB", ((TextView) home.findViewById(R.id.item_level)).getText().toString());
        assertEquals(View.VISIBLE, home.findViewById(R.id.item_5g).getVisibility());
        assertEquals(View.GONE, home.findViewById(R.id.item_open).getVisibility());
        assertEquals(R.drawable.signal_4, shadowOf(((ImageView) home.findViewById(R.id.item_icon)).getDrawable()).getCreatedFromResId());
        // Home is checked without any tap; Cafe, neither saved nor joined, is not.
        assertTrue(((CheckBox) home.findViewById(R.id.item_selected)).isChecked());

        View cafe = list().getAdapter().getView(1, null, list());
        assertFalse(bold(cafe.findViewById(R.id.item_name)));
        assertEquals("-50dB", ((TextView) cafe.findViewById(R.id.item_level)).getText().toString());
        assertEquals(View.GONE, cafe.findViewById(R.id.item_5g).getVisibility());
        // Cafe's [ESS] capabilities carry no security, so its open mark is shown.
        assertEquals(View.VISIBLE, cafe.findViewById(R.id.item_open).getVisibility());
        assertEquals(R.drawable.signal_3, shadowOf(((ImageView) cafe.findViewById(R.id.item_icon)).getDrawable()).getCreatedFromResId());
        assertFalse(((CheckBox) cafe.findViewById(R.id.item_selected)).isChecked());
    }

    @Test
    public void tappingARowFlipsAndSavesItsPreferredFlag() {
        wifi.addNetwork(saved("Home"));
        inRange(network("Home", "aa:01", -60, 2437, "[WPA2-PSK-CCMP][ESS]"),
                network("Cafe", "bb:01", -70, 2412, "[ESS]"));
        openAndScan();

        // With a null view, performItemClick flips the flag of row 1, which is Cafe.
        list().performItemClick(null, 1, 1);

        assertTrue(list().getAdapter().getView(1, null, list()).<CheckBox>findViewById(R.id.item_selected).isChecked());
        // The stored list holds Home as well as Cafe, each as a JSON pair of quoted SSID and
        // BSSID, so Home, checked without a tap, is written out with its hotspot aa:01 once any
        // row changes.
        assertEquals("[[\"\\\"Home\\\"\",\"aa:01\"],[\"\\\"Cafe\\\"\",\"bb:01\"]]", prefs.getString("preferred_networks", null));

        // Tapping Home at row 0 removes its pair and leaves only Cafe's.
        list().performItemClick(null, 0, 0);
        assertEquals("[[\"\\\"Cafe\\\"\",\"bb:01\"]]", prefs.getString("preferred_networks", null));
    }

    @Test
    public void oldSelectedNetworksAreMigrated() {
        // The old key holds quoted SSIDs run together; the second one contains a backslash-escaped
        // quote.
        prefs.edit().putString("selected_networks", "\"Home\"\"Caf\\\"e\"").commit();

        // This lookup is what runs the migration, and Home is then found as preferred with an
        // empty BSSID.
        assertTrue(Utils.isPreferredNetwork(prefs, wifi, "Home", ""));

        // Each old SSID becomes a pair with an empty BSSID, the backslash and quote inside the
        // second kept, and the old key is removed.
        assertEquals("[[\"\\\"Home\\\"\",\"\"],[\"\\\"Caf\\\\\\\"e\\\"\",\"\"]]", prefs.getString("preferred_networks", null));
        assertFalse(prefs.contains("selected_networks"));
    }

    @Test
    public void listFillsWhenLocationIsGrantedAfterTheFirstScan() {
        // Without coarse location the first scan fills no rows, even with two networks in range.
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        inRange(network("Home", "aa:01", -60, 2437, "[WPA2-PSK-CCMP][ESS]"),
                network("Cafe", "bb:01", -70, 2412, "[ESS]"));
        openAndScan();
        assertEquals(0, list().getAdapter().getCount());

        grantPermissions();
        // Sixty seconds matches the one-minute default idle check interval the screen shows;
        // within it the list fills once location is granted.
        passSeconds(60);

        assertEquals(2, list().getAdapter().getCount());
        assertEquals(View.GONE, screen.findViewById(R.id.scanning).getVisibility());
    }
}
