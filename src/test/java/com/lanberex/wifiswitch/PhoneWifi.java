package com.lanberex.wifiswitch;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.shadows.ShadowWifiManager;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;
import org.robolectric.util.reflector.Static;

/**
 * The phone's Wi-Fi as the tests and the start see it: Robolectric's ShadowWifiManager, with
 * signal levels from the rssi by the platform's own formula, and a connection that moves to the
 * network that the app enables.
 */
@Implements(WifiManager.class)
public class PhoneWifi extends ShadowWifiManager {

    @Implementation
    protected static int calculateSignalLevel(int rssi, int numLevels) {
        return reflector(Platform.class).calculateSignalLevel(rssi, numLevels);
    }

    @Implementation
    @Override
    protected boolean enableNetwork(int netId, boolean attemptConnect) {
        WifiConfiguration config = getWifiConfiguration(netId);
        if (config != null) {
            join(Utils.getUnquotedSSID(config.SSID), config.BSSID);
        }
        return super.enableNetwork(netId, attemptConnect);
    }

    /** The phone joins the network: getConnectionInfo() reports it from now on. */
    public void join(String ssid, String bssid) {
        ShadowWifiInfo info = Shadow.extract(getConnectionInfo());
        info.setSSID(ssid);
        info.setBSSID(bssid);
    }

    /** A network in range, as a scan reports it. */
    public static ScanResult network(String ssid, String bssid, int rssi, int frequency, String capabilities) {
        ScanResult result = new ScanResult();
        result.SSID = ssid;
        result.BSSID = bssid;
        result.level = rssi;
        result.frequency = frequency;
        result.capabilities = capabilities;
        return result;
    }

    /** A network saved on the phone, under its quoted SSID. */
    public static WifiConfiguration saved(String ssid) {
        WifiConfiguration config = new WifiConfiguration();
        config.SSID = Utils.getQuotedSSID(ssid);
        return config;
    }

    @ForType(WifiManager.class)
    interface Platform {
        @Static
        @Direct
        int calculateSignalLevel(int rssi, int numLevels);
    }
}
