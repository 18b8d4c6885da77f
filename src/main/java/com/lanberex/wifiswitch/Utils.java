/*
 * Holds the process-wide list of preferred networks as quoted SSID plus BSSID pairs, together with
 * a map keyed by quoted SSID that mirrors it. getPreferredNetworks loads both lazily from the
 * "preferred_networks" JSON preference. If that key is missing or cannot be parsed, it migrates
 * the legacy "selected_networks" string, and if that is missing too, it seeds from the device's
 * configured networks. The query and update methods call it first so the caches are filled, and
 * each change is written back through savePreferredNetworks. The two float helpers convert between
 * a 0–100 progress value and a range.
 */
package com.lanberex.wifiswitch;

import android.content.SharedPreferences;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;

public class Utils {
    /**
     * The only lock object, taken only by setPreferredNetwork.
     */
    private static final Object sentinel = new Object();

    /**
     * Both stay null until the first load. The list keeps insertion order and can hold several
     * entries for one SSID, while the map keeps one BSSID per quoted SSID.
     */
    private static List<NetworkId> preferredNetworksList;
    private static Map<String,String> preferredNetworksMap;

    /**
     * Embedded quotes become underscores before wrapping, so a"b becomes "a_b".
     */
    public static String getQuotedSSID(String ssid) {
        return "\"" + ssid.replace("\"", "_") + "\"";
    }
    /**
     * Drops the first and last characters without checking that they are quotes. Null, or fewer
     * than two characters, gives "".
     */
    public static String getUnquotedSSID(String qssid) {
        return (qssid != null && qssid.length() >= 2) ? qssid.substring(1, qssid.length() - 1) : "";
    }

    /**
     * Configured SSIDs come already quoted, so blank ones and the quoted empty string are skipped.
     * Any exception inside the loop is printed, and the caches keep only the entries added before
     * it.
     */
    public static void getDefaultPreferredNetworks(WifiManager wifiManager) {
        preferredNetworksList = new ArrayList<>();
        preferredNetworksMap = new HashMap<>();
        List<WifiConfiguration> configs = wifiManager.getConfiguredNetworks();
        try {
            for (WifiConfiguration wc : configs) {
                String ssid = wc.SSID != null ? wc.SSID : "";
                String bssid = wc.BSSID != null ? wc.BSSID : "";
                if (!ssid.equals("") && !ssid.equals(Utils.getQuotedSSID(""))) {
                    NetworkId nid = new NetworkId(ssid, bssid);
                    preferredNetworksList.add(nid);
                    preferredNetworksMap.put(ssid, bssid);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Writes a JSON array of [qssid, bssid] pairs, which is the format getPreferredNetworks parses
     * back.
     */
    public static void savePreferredNetworks(SharedPreferences prefs) {
        JSONArray jarray = new JSONArray();
        for(NetworkId nid : preferredNetworksList) {
            JSONArray ja = new JSONArray();
            ja.put(nid.getQssid());
            ja.put(nid.getBssid());
            jarray.put(ja);
        }
        prefs.edit().putString("preferred_networks", jarray.toString()).apply();
    }

    // Parses the old concatenated list of quoted SSIDs, honouring backslash-escaped quotes
    public static void upgradePreferredNetworks(String oldValue) {
        // Trace: "a""b" yields "a" and "b". For "x\"y", the escaped quote is carried into the
        // prefix, giving the single entry "x\"y".
        preferredNetworksList = new ArrayList<>();
        preferredNetworksMap = new HashMap<>();

        String qssidPrefix = "";
        String qssid;
        String spref = oldValue;

        while(!spref.equals("")) {
            int idxQuote = spref.indexOf('"');
            // Text left with no quote at all becomes one final entry, with any pending prefix
            // placed in front of it.
            if(idxQuote == -1) {
                qssid = qssidPrefix + spref;
                NetworkId nid = new NetworkId(qssid, "");
                preferredNetworksList.add(nid);
                preferredNetworksMap.put(qssid, "");
                qssidPrefix = "";
                spref = "";
                continue;
            }
            // An opening quote starts collecting a new entry.
            if(idxQuote == 0) {
                qssidPrefix += spref.substring(0, idxQuote + 1);
                spref = spref.substring(idxQuote + 1);
                continue;
            }
            char prevChar = spref.charAt(idxQuote - 1);
            if(prevChar == '\\') {
                qssidPrefix += spref.substring(0, idxQuote + 1);
                spref = spref.substring(idxQuote + 1);
                continue;
            }
            // An unescaped quote after other characters closes the current entry.
            qssid = qssidPrefix + spref.substring(0, idxQuote + 1);
            NetworkId nid = new NetworkId(qssid, "");
            preferredNetworksList.add(nid);
            preferredNetworksMap.put(qssid, "");
            qssidPrefix = "";
            spref = spref.substring(idxQuote + 1);
        }
    }

    /**
     * Returns the cached list object itself, so later changes made through this class are visible
     * to the caller. The value "-" marks a missing key.
     */
    public static List<NetworkId> getPreferredNetworks(SharedPreferences prefs, WifiManager wifiManager) {
        if(preferredNetworksList != null) {
            return preferredNetworksList;
        }
        String pref = prefs.getString("preferred_networks", "-");
        System.err.println("preferred_networks pref: " + pref);
        if(pref != null && !pref.equals("-")) {
            try {
                JSONArray jpref = new JSONArray(pref);
                preferredNetworksList = new ArrayList<>();
                preferredNetworksMap = new HashMap<>();
                for (int i = 0; i < jpref.length(); i++) {
                    // Each element must be an array whose first two items are strings. Any cast or
                    // parse failure falls through to the legacy and default sources, which rebuild
                    // the caches.
                    JSONArray ja = (JSONArray) jpref.get(i);
                    String qssid = (String)ja.get(0);
                    String bssid= (String)ja.get(1);
                    NetworkId nid = new NetworkId(qssid, bssid);
                    preferredNetworksList.add(nid);
                    preferredNetworksMap.put(qssid, bssid);
                }
                return preferredNetworksList;
            } catch (Exception e) {
                System.err.println("Error decoding preferred networks: " + pref);
                e.printStackTrace();
            }
        }
        String oldPref = prefs.getString("selected_networks", "-");
        if(oldPref != null && !oldPref.equals("-")) {
            // The migrated list is saved in the new format and the old key is removed, so the
            // upgrade runs only once.
            upgradePreferredNetworks(oldPref);
            savePreferredNetworks(prefs);
            prefs.edit().remove("selected_networks").apply();
            return preferredNetworksList;
        }
        getDefaultPreferredNetworks(wifiManager);
        savePreferredNetworks(prefs);
        return preferredNetworksList;
    }

    public static boolean isPreferredNetwork(SharedPreferences prefs, WifiManager wifiManager, String ssid, String bssid) {
        getPreferredNetworks(prefs, wifiManager);
        for(NetworkId nid : preferredNetworksList) {
            // A non-empty bssid equal to the entry's BSSID matches straight away. Otherwise the
            // quoted ssid is compared. For example, ssid Home with an unknown BSSID matches an
            // entry whose quoted SSID is "Home".
            if(bssid == null || bssid.equals("") || !bssid.equals(nid.getBssid())) {
                if (ssid != null && !ssid.equals("") && Utils.getQuotedSSID(ssid).equals(nid.getQssid())) {
                    return true;
                }
            } else {
                return true;
            }
        }
        return false;
    }

    /**
     * Fills in a BSSID only for a preferred SSID that has none yet, and saves only when that
     * happens. A BSSID that is already stored is never replaced.
     */
    public static void updatePreferredBssid(SharedPreferences prefs, WifiManager wifiManager, String ssid, String bssid) {
        getPreferredNetworks(prefs, wifiManager);
        String qssid = getQuotedSSID(ssid);
        if(preferredNetworksMap.containsKey(qssid)) {
            String bss = preferredNetworksMap.get(qssid);
            if(bss == null || bss.equals("")) {
                preferredNetworksMap.put(qssid, bssid);
                // Every list entry for this SSID that still has an empty BSSID gets the new one,
                // which keeps the list in step with the map.
                for(NetworkId nid : preferredNetworksList) {
                    bss = nid.getBssid();
                    if(nid.getQssid().equals(qssid) && (bss == null || bss.equals(""))){
                        nid.setBssid(bssid);
                    }
                }
                savePreferredNetworks(prefs);
            }
        }
    }

    /**
     * Removes every entry for the SSID. When state is true it then appends one entry, so
     * re-enabling moves the network to the end as a single entry.
     */
    public static void setPreferredNetwork(SharedPreferences prefs, WifiManager wifiManager, String ssid, String bssid, boolean state) {
        synchronized (sentinel) {
            if (ssid == null || ssid.equals("")) {
                return;
            }
            String qssid = Utils.getQuotedSSID(ssid);
            getPreferredNetworks(prefs, wifiManager);
            preferredNetworksMap.remove(qssid);
            Iterator<NetworkId> iterator = preferredNetworksList.iterator();
            while (iterator.hasNext()) {
                NetworkId n = iterator.next();
                if (qssid.equals(n.getQssid())) {
                    iterator.remove();
                }
            }
            if (state) {
                preferredNetworksMap.put(qssid, bssid);
                NetworkId nid = new NetworkId(qssid, bssid);
                preferredNetworksList.add(nid);
            }
            savePreferredNetworks(prefs);
        }
    }

    /**
     * Maps 0–100 linearly onto the range, for example (0, 10, 50) gives 5.
     */
    public static float progressToValue(float leftEnd, float rightEnd, float progress) {
        return leftEnd + progress * (rightEnd - leftEnd) / 100.0f;
    }

    /**
     * Inverse of progressToValue, for example (0, 10, 5) gives 50.
     */
    public static float valueToProgress(float leftEnd, float rightEnd, float value) {
        return (value - leftEnd) * 10000.0f / (rightEnd - leftEnd) / 100.0f;
    }
}
