/*
 * A foreground Wi-Fi switching service: it scans for hotspots at intervals, ranks the results by
 * signal strength, and either connects to a stronger allowed network or drops the current
 * connection. The Ticker fires every PING_FREQUENCY ms and restarts itself when its 100 s run
 * ends. Each tick that finds no scan pending and Wi-Fi on calls getWiFiNetworks, and the
 * scan-results broadcast then drives onNetworkScanResults. That method rebuilds the networks list,
 * picks the best 2.4 GHz and 5 GHz candidates and calls connect or disconnect. The fields
 * scanning, lastScan, scanRequested, lastQssid, lastBssid and lastHadPreferred carry state between
 * ticks and scans. The static activityVisible flag controls whether the UI broadcasts WFSSWC and
 * WFSNRU are sent.
 */
package com.lanberex.wifiswitch;

import android.Manifest;
import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class WiFiSwitchService extends IntentService
{
    /**
     * Set by the constructor so other components can reach the running service; it stays null
     * until a service has been constructed.
     */
    private static WiFiSwitchService instance = null;
    public static WiFiSwitchService getInstance() { return instance; }

    /**
     * Set from outside. While true, the service sends UI broadcasts, and each tick scans even if
     * switching is disabled or the interval has not elapsed.
     */
    private static boolean activityVisible = false;
    public static void setActivityVisible(boolean visible) { activityVisible = visible; }

    private WifiManager wifiManager;
    private BroadcastReceiver wifiReceiver;
    /**
     * Bound to the main looper so that toast can be called from any thread.
     */
    private Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Runs for 100000 ms with a tick every PING_FREQUENCY ms; onFinish restarts it, so it repeats
     * until cleanup cancels it.
     */
    private Ticker ticker = new Ticker(100000, Constants.PING_FREQUENCY);
    private SharedPreferences prefs;

    /**
     * Rebuilt on every scan result with one entry per SSID, strongest first. The UI gets this same
     * list object through getNetworks.
     */
    private ArrayList<NetworkInfo> networks = new ArrayList<>();
    public ArrayList<NetworkInfo> getNetworks() { return networks; }

    /**
     * True from a successful startScan until onNetworkScanResults finishes, or until isScanning
     * times it out; while true, ticks do nothing.
     */
    private boolean scanning = false;
    /**
     * Time of the last scan that ran while the switch interval had elapsed; 0 before the first
     * such scan, so isTimeToSwitch starts out true.
     */
    private long lastScan = 0;
    private long scanRequested = 0;
    /**
     * Holds the SSID as WifiInfo reports it, and is compared against Utils.getQuotedSSID output;
     * an empty string means unknown.
     */
    private String lastQssid = "";
    private String lastBssid = "";
    /**
     * Chooses between the idle and the normal ping interval. Starting true means the normal
     * interval applies before the first scan.
     */
    private boolean lastHadPreferred = true;

    /**
     * Records this object in the static instance as soon as the framework constructs the service.
     */
    public WiFiSwitchService()
    {
        super("WiFiSwitchService");
        System.err.println("Service: constructor");
        instance = this;
    }

    /**
     * Only logs; the periodic work is driven by the Ticker started in onCreate, not by delivered
     * intents.
     */
    @Override
    protected void onHandleIntent(Intent intent)
    {
        System.err.println("Service: intent: " + intent.getAction());
    }

    /**
     * Builds the tap action that opens MainActivity in a fresh task; FLAG_UPDATE_CURRENT refreshes
     * any existing PendingIntent with the same request code and intent.
     */
    private PendingIntent getOpenPendingIntent()
    {
        Intent notificationIntent = new Intent(getApplicationContext(), MainActivity.class);
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        return PendingIntent.getActivity(getApplicationContext(), 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * Offered only when Wi-Fi is off. The three DialogActivity intents share request code 0 but
     * differ in action, so their PendingIntents stay distinct and do not overwrite each other.
     */
    private NotificationCompat.Action getStartWiFiAction()
    {
        if (wifiManager != null && !wifiManager.isWifiEnabled())
        {
            Intent startWifiIntent = new Intent(getApplicationContext(), DialogActivity.class);
            startWifiIntent.setAction("start_wifi");
            startWifiIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            PendingIntent openPendingIntent = PendingIntent.getActivity(getApplicationContext(), 0, startWifiIntent, PendingIntent.FLAG_UPDATE_CURRENT);

            return new NotificationCompat.Action.Builder(0, getString(R.string.ongoing_start_wifi), openPendingIntent).build();
        }

        return null;
    }

    /**
     * The reverse of getStartWiFiAction: when wifiManager is set, exactly one of the start-Wi-Fi
     * and hide buttons appears. A null wifiManager yields the hide button only.
     */
    private NotificationCompat.Action getHideAction()
    {
        if (wifiManager != null && !wifiManager.isWifiEnabled())
            return null;

        Intent hideIntent = new Intent(getApplicationContext(), DialogActivity.class);
        hideIntent.setAction("hide_ongoing_notification");
        hideIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        PendingIntent openPendingIntent = PendingIntent.getActivity(getApplicationContext(), 0, hideIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        return new NotificationCompat.Action.Builder(0, getString(R.string.ongoing_hide), openPendingIntent).build();
    }

    private NotificationCompat.Action getDisableAction()
    {
        Intent disableIntent = new Intent(getApplicationContext(), DialogActivity.class);
        disableIntent.setAction("disable_wifi_switcher");
        disableIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        PendingIntent openPendingIntent = PendingIntent.getActivity(getApplicationContext(), 0, disableIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        return new NotificationCompat.Action.Builder(0, getString(R.string.ongoing_disable), openPendingIntent).build();
    }

    /**
     * Picks the no-Wi-Fi message while Wi-Fi is disabled, and the normal ongoing text otherwise.
     */
    private String getOngoingText()
    {
        String ongoingText = getString(R.string.ongoing_text);
        if (wifiManager != null && !wifiManager.isWifiEnabled())
            ongoingText = getString(R.string.ongoing_nowifi);
        return ongoingText;
    }

    /**
     * Button order is start-Wi-Fi or hide first, then disable, which is always last. Tapping the
     * body opens MainActivity.
     */
    private NotificationCompat.Builder buildNotification(String ongoingChannelId, int signalDrawable, String ongoingText)
    {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, ongoingChannelId);

        builder
            .setOngoing(true)
            .setPriority(Notification.PRIORITY_HIGH)
            .setCategory(Notification.CATEGORY_SERVICE)
            .setSmallIcon(signalDrawable)
            .setContentText(ongoingText)
            .setContentIntent(getOpenPendingIntent());

        if (getStartWiFiAction() != null)
            builder.addAction(getStartWiFiAction());

        NotificationCompat.Action hideAction = getHideAction();
        if (hideAction != null)
            builder.addAction(hideAction);

        builder.addAction(getDisableAction());

        return builder;
    }

    /**
     * Returns null below API 26, so every notification update is skipped there. Creating a channel
     * with an existing ID is allowed, so each update can call this again.
     */
    private NotificationManager createNotificationChannel()
    {
        NotificationManager manager = null;
        if (Build.VERSION.SDK_INT >= 26)
        {
            String ongoingChannelId = getString(R.string.ongoing_channel_id);

            NotificationChannel channel = new NotificationChannel(ongoingChannelId, getString(R.string.ongoing_channel_name), NotificationManager.IMPORTANCE_LOW);
            channel.setShowBadge(false);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);

            manager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
            if (manager != null)
                manager.createNotificationChannel(channel);
        }
        return manager;
    }

    /**
     * Posts notification id 2 with the low-signal icon via startForeground. Later highlight and
     * dim calls reuse id 2 through notify and replace it in place.
     */
    private void createNotification()
    {
        NotificationManager manager = createNotificationChannel();

        if (manager != null)
        {
            String ongoingChannelId = getString(R.string.ongoing_channel_id);

            Notification notification = buildNotification(ongoingChannelId, R.drawable.signal_0, getOngoingText()).build();

            // On API levels below 26 the manager is null, so startForeground is not reached.
            startForeground(2, notification);
        }
    }

    // Highlight notification to let user know WiFi has changed
    private void highlightNotification(String ongoingText)
    {
        NotificationManager manager = createNotificationChannel();

        if (manager != null)
        {
            String ongoingChannelId = getString(R.string.ongoing_channel_id);

            Notification notification = buildNotification(ongoingChannelId, R.drawable.signal_4, ongoingText).build();

            manager.notify(2, notification);
        }
    }

    // Revert to standard ongoing notification settings
    private void dimNotification()
    {
        NotificationManager manager = createNotificationChannel();

        if (manager != null)
        {
            String ongoingChannelId = getString(R.string.ongoing_channel_id);

            Notification notification = buildNotification(ongoingChannelId, R.drawable.signal_0, getOngoingText()).build();

            manager.notify(2, notification);
        }
    }

    /**
     * wifiManager must be set before updateCurrentSsid, which dereferences it. The networks list
     * is still empty here, so that call only records the current SSID and BSSID.
     */
    @Override
    public void onCreate()
    {
        System.err.println("Service: create");
        super.onCreate();

        wifiManager = (WifiManager)getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        updateCurrentSsid();

        prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

        scanning = false;

        // Starts periodic ticks; every scan and switch decision flows from here.
        ticker.start();
    }

    /**
     * Every start re-posts the foreground notification. The redelivery mode depends on the switch
     * setting at the time of this call.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        createNotification();

        if (isSwitchEnabled())
            return START_REDELIVER_INTENT;

        return START_STICKY;
    }

    /**
     * Substring match on the capabilities string: "[WPA2-PSK-CCMP][ESS]" contains "WPA", so it is
     * not open, while "[ESS]" is open. WPA2 and WPA3 also match "WPA".
     */
    private boolean isOpenNetwork(String capabilities)
    {
        return (!capabilities.contains("WEP") && !capabilities.contains("WPA"));
    }

    // 1. Do not connect to selected networks unless option checked
    // 2. If option connect to open networks is checked then switch to open network
    // 3. Otherwise, only connect to preferred networks
    private boolean canSwitchToNetwork(String ssid, String bssid, String capabilities)
    {
        boolean connectToSelected = prefs.getBoolean("connect_to_selected", Constants.DEFAULT_CONNECT_TO_SELECTED);
        if (!connectToSelected)
            return true;

        boolean connectToOpen = prefs.getBoolean("connect_to_open", Constants.DEFAULT_CONNECT_TO_OPEN);
        if (connectToOpen && isOpenNetwork(capabilities))
            return true;

        return Utils.isPreferredNetwork(prefs, wifiManager, ssid, "");
    }

    private boolean isScanning()
    {
        long now = System.currentTimeMillis();

        float pingInterval = prefs.getFloat("ping_interval", Constants.DEFAULT_PING_INTERVAL);
        float idleInterval = prefs.getFloat("idle_ping_interval", Constants.DEFAULT_IDLE_PING_INTERVAL);

        // If scan results never arrive, the scanning flag is cleared after the interval plus 10 s,
        // counted from the last decision, or before the first decision from the scan request.
        // That is 20 s with the default 10 s ping, or 75 s with the 65 s idle ping. The early
        // returns in onNetworkScanResults leave scanning true, so they rely on this timeout.
        long since = lastScan > 0 ? lastScan : scanRequested;
        if (scanning && (now - since) > (!lastHadPreferred ? idleInterval : pingInterval) * 1000 + 10000)
        {
            // Setting lastScan here also makes isTimeToSwitch wait a full interval after a
            // timed-out scan.
            lastScan = now;
            scanning = false;
            System.err.println("Service: reset scanning to off");
        }

        return scanning;
    }

    /**
     * Intervals are stored in seconds. With a 10 s ping this is true once 10000 ms have passed
     * since lastScan. It is true at once while lastScan is 0.
     */
    private boolean isTimeToSwitch()
    {
        long now = System.currentTimeMillis();

        float pingInterval = prefs.getFloat("ping_interval", Constants.DEFAULT_PING_INTERVAL);
        float idleInterval = prefs.getFloat("idle_ping_interval", Constants.DEFAULT_IDLE_PING_INTERVAL);

        return (now - lastScan) >= (!lastHadPreferred ? idleInterval : pingInterval) * 1000;
    }

    private boolean isSwitchEnabled()
    {
        return prefs.getBoolean("switch_enabled", Constants.DEFAULT_SWITCH_ENABLED);
    }

    /**
     * Refreshes lastQssid and lastBssid from the live connection and re-marks each entry's current
     * flag. The BSSID is compared when both sides are known; otherwise the reported SSID is
     * compared with the quoted entry name.
     */
    private void updateCurrentSsid()
    {
        WifiInfo wifiInfo = wifiManager.getConnectionInfo();
        lastQssid = wifiInfo.getSSID();
        if (lastQssid == null) lastQssid = "";

        lastBssid = wifiInfo.getBSSID();
        if (lastBssid == null) lastBssid = "";

        for (int i = 0; i < networks.size(); i++)
        {
            String id = networks.get(i).getId();
            if (id == null) id = "";

            String name = networks.get(i).getName();
            if (name == null) name = "";

            // Consider bssid first and then ssid
            if (!lastBssid.equals("") && !id.equals(""))
                networks.get(i).setCurrent(lastBssid.equals(id));
            else if (!lastQssid.equals("") && !name.equals(""))
                networks.get(i).setCurrent(lastQssid.equals(Utils.getQuotedSSID(name)));
            else
                networks.get(i).setCurrent(false);
        }

        if (activityVisible)
        {
            System.err.println("Service: broadcast SWC");
            getApplicationContext().sendBroadcast(new Intent("WFSSWC"));
        }
    }

    /**
     * Configurations are checked in order, each by BSSID and then by SSID, so an earlier SSID
     * match wins over a later BSSID match. An entry that throws is logged and skipped.
     */
    private WifiConfiguration getNetworkBySSID(String ssid, String bssid)
    {
        if (wifiManager == null)
            return null;

        List<WifiConfiguration> configuredNetworks = wifiManager.getConfiguredNetworks();
        if (configuredNetworks == null)
            return null;

        for (WifiConfiguration wifiConfig: configuredNetworks)
        {
            try
            {
                // Check bssid first, then ssid
                if (wifiConfig.BSSID != null && !wifiConfig.BSSID.equals("") && bssid != null && !bssid.equals("") && wifiConfig.BSSID.equals(bssid))
                    return wifiConfig;
                if (wifiConfig.SSID != null && !wifiConfig.SSID.equals("") && ssid != null && !ssid.equals("") && wifiConfig.SSID.equals(Utils.getQuotedSSID(ssid)))
                    return wifiConfig;
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }

        // Add the network
        WifiConfiguration wifiConfig = new WifiConfiguration();
        wifiConfig.SSID = Utils.getQuotedSSID(ssid);
        wifiConfig.BSSID = bssid;
        wifiConfig.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);

        int netId = wifiManager.addNetwork(wifiConfig);
        if (netId == -1)
            return null;

        wifiConfig.networkId = netId;
        wifiManager.saveConfiguration();

        return wifiConfig;
    }

    // Connect to network
    private boolean connect(String ssid, String bssid)
    {
        // Make strings non-null
        if (ssid == null) ssid = "";
        if (bssid == null || bssid.equals("any")) bssid = "";

        // If connected to bssid then do nothing, otherwise, if connected, check ssid instead
        if (!bssid.equals("") && !lastBssid.equals(""))
        {
            if (lastBssid.equals(bssid))
            {
                System.err.println("Service: already connected to BSSID " + bssid);

                dimNotification();
                return true;
            }
        }
        else if (!ssid.equals("") && !lastQssid.equals(""))
        {
            if (lastQssid.equals(Utils.getQuotedSSID(ssid)))
            {
                System.err.println("Service: already connected to SSID " + ssid);

                dimNotification();
                return true;
            }
        }
        else if (bssid.equals("") && ssid.equals(""))
        {
            System.err.println("Service: no BSSID and no SSID");

            dimNotification();
            return true;
        }

        WifiConfiguration wifiConfig = getNetworkBySSID(ssid, bssid);
        if (wifiConfig != null)
        {
            System.err.println("Service: connecting to " + ssid);

            boolean connected = wifiManager.enableNetwork(wifiConfig.networkId, true);
            if (connected)
            {
                // Records the target as current right away, without waiting for the connection to
                // finish, so later scans compare against the new network.
                lastQssid = ssid.equals("") ? ssid : Utils.getQuotedSSID(ssid);
                lastBssid = bssid;

                System.err.println("Service: switching to BSSID " + bssid + ", SSID " + ssid);
                if (prefs.getBoolean("show_toast", Constants.DEFAULT_SHOW_TOAST))
                    toast(String.format(getString(R.string.toast_switch), ssid));

                highlightNotification(String.format(getString(R.string.toast_switch), ssid));

                // Update SSID
                for (int i = 0; i < networks.size(); i++)
                {
                    String name = networks.get(i).getName();
                    if (name == null) name = "";

                    String id = networks.get(i).getId();
                    if (id == null) id = "";

                    boolean current = false;
                    // The raw ssid is compared with the raw entry name here, while
                    // updateCurrentSsid compares quoted forms.
                    if (!bssid.equals("") && !id.equals(""))
                        current = id.equals(bssid);
                    else if (!ssid.equals("") && !name.equals(""))
                        current = name.equals(ssid);

                    networks.get(i).setCurrent(current);
                }

                if (activityVisible)
                {
                    System.err.println("Service: broadcast SWC");
                    getApplicationContext().sendBroadcast(new Intent("WFSSWC"));
                }
            }
            else
            {
                dimNotification();
            }
        }
        else
        {
            dimNotification();
        }

        return false;
    }

    // Drop the current connection
    private boolean disconnect()
    {
        if (prefs.getBoolean("show_toast", Constants.DEFAULT_SHOW_TOAST))
            toast(String.format(getString(R.string.toast_reconnect), Utils.getUnquotedSSID(lastQssid)));

        highlightNotification(String.format(getString(R.string.toast_reconnect), Utils.getUnquotedSSID(lastQssid)));

        return wifiManager.disconnect();
    }

    private void onNetworkScanResults()
    {
        System.err.println("Service: onNetworkScanResults");

        // The list is cleared before the permission checks, so an early return leaves the UI with
        // an empty list and scanning still true.
        networks.clear();

        float thresholdOld = prefs.getFloat("old_signal_threshold", Constants.DEFAULT_OLD_SIGNAL_THRESHOLD);
        float thresholdNew = prefs.getFloat("new_signal_threshold", Constants.DEFAULT_NEW_SIGNAL_THRESHOLD);
        float thresholdDelta = prefs.getFloat("delta_signal_threshold", Constants.DEFAULT_DELTA_SIGNAL_THRESHOLD);
        boolean switchTo5G = prefs.getBoolean("connect_to_5g", Constants.DEFAULT_CONNECT_TO_5G);
        boolean forceReconnect = prefs.getBoolean("reconnect", Constants.DEFAULT_RECONNECT);

        float maxLevel5g = -100;
        float maxLevel2g = -100;
        String ssid5g = "";
        String bssid5g = "";
        String ssid2g = "";
        String bssid2g = "";
        boolean current5g = false;
        boolean currentOk = false;
        float currentLevel = 0;
        boolean needReconnect = false;
        // API 23 exactly requires fine location; every other level checks coarse location.
        String permission = Build.VERSION.SDK_INT == Build.VERSION_CODES.M
                ? Manifest.permission.ACCESS_FINE_LOCATION
                : Manifest.permission.ACCESS_COARSE_LOCATION;

        if (ContextCompat.checkSelfPermission(getApplicationContext(), permission) != PackageManager.PERMISSION_GRANTED)
        {
            System.err.println("Service: " + permission + " permission missing");
            return;
        }

        if (Build.VERSION.SDK_INT >= 28 && ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.FOREGROUND_SERVICE) != PackageManager.PERMISSION_GRANTED)
        {
            System.err.println("Service: FOREGROUND_SERVICE permission missing");
            return;
        }

        List<ScanResult> scanResults = wifiManager.getScanResults();
        if (scanResults == null)
        {
            System.err.println("Service: getScanResults returned null");
            return;
        }

        // Sorts strongest first, since levels are dBm and higher is stronger, so -40 comes before
        // -70. Null entries compare as equal.
        Collections.sort(scanResults, new Comparator<ScanResult>()
        {
            public int compare(ScanResult lhs, ScanResult rhs)
            {
                if (lhs == null || rhs == null)
                    return 0;

                return lhs.level < rhs.level ? 1 : lhs.level == rhs.level ? 0 : -1;
            }
        });

        // Records the SSIDs already listed; because of the sort, each SSID's list entry is its
        // strongest hotspot. Weaker duplicates are still weighed for switching below.
        Map<String, Boolean> map = new HashMap<>();

        for (int i = 0; i < scanResults.size(); i++)
        {
            String ssid = scanResults.get(i).SSID;
            if (ssid == null) ssid = "";

            String bssid = scanResults.get(i).BSSID;
            if (bssid == null) bssid = "";

            Utils.updatePreferredBssid(prefs, wifiManager, ssid, bssid);

            float signalLevel = Utils.progressToValue(Constants.MIN_SIGNAL_THRESHOLD, Constants.MAX_SIGNAL_THRESHOLD, WifiManager.calculateSignalLevel(scanResults.get(i).level, 100));

            boolean preferred = Utils.isPreferredNetwork(prefs, wifiManager, ssid, bssid);
            // Overwritten on every iteration, so it ends as the flag of the last, weakest result
            // processed.
            lastHadPreferred = preferred;

            boolean currentBssid = !bssid.equals("") && !lastBssid.equals("") && lastBssid.equals(bssid);
            boolean currentSsid = !ssid.equals("") && !lastQssid.equals("") && lastQssid.equals(Utils.getQuotedSSID(ssid));
            boolean current = currentBssid || currentSsid;
            // Anything outside 2400–2500 MHz counts as 5G: 2437 is 2.4 GHz, while 5180 and 6 GHz
            // channels count as 5G.
            boolean is5g = !(scanResults.get(i).frequency > 2400 && scanResults.get(i).frequency < 2500);
            boolean isOpen = isOpenNetwork(scanResults.get(i).capabilities);

            if (!map.containsKey(ssid))
                networks.add(new NetworkInfo(ssid, bssid, signalLevel, preferred, current, is5g, isOpen));

            map.put(ssid, true);

            // When the interval has not elapsed or switching is off, no candidates are gathered
            // and currentOk stays false. The decision chain then falls through to "do nothing",
            // and only the list is refreshed.
            if (isTimeToSwitch() && isSwitchEnabled())
            {
                if (canSwitchToNetwork(ssid, bssid, scanResults.get(i).capabilities))
                {
                    // current matches any hotspot with the current SSID. Each match overwrites
                    // currentLevel and current5g, so they end up from the weakest matching result.
                    if (current)
                    {
                        if (signalLevel >= thresholdOld)
                        {
                            // Check if the currently connected hotspot has the same ssid (still consider signal level)
                            if (!bssid.equals("") && !lastBssid.equals("") && !currentBssid)
                            {
                                currentLevel = signalLevel;
                                current5g = is5g;
                                needReconnect = true;
                            }
                            else
                            {
                                currentLevel = signalLevel;
                                current5g = is5g;
                                currentOk = true;
                            }
                        }
                        else
                        {
                            currentLevel = signalLevel;
                            current5g = is5g;
                        }
                    }

                    // The current network itself can become the best 2.4 GHz or 5 GHz candidate.
                    // The branches below then skip it, because its quoted SSID equals lastQssid.
                    if (!is5g && signalLevel >= maxLevel2g)
                    {
                        maxLevel2g = signalLevel;
                        bssid2g = bssid;
                        ssid2g = ssid;
                    }

                    if (is5g && signalLevel >= maxLevel5g)
                    {
                        maxLevel5g = signalLevel;
                        bssid5g = bssid;
                        ssid5g = ssid;
                    }
                }
            }
        }

        // Update current network status
        updateCurrentSsid();

        if (activityVisible)
        {
            // Notify ui about new search results
            System.err.println("Service: broadcast NRU");
            getApplicationContext().sendBroadcast(new Intent("WFSNRU"));
        }

        System.err.println("Service: currentOk: " + currentOk + ", sameSSIDOk: " + needReconnect + ", current5g: " + current5g + ", connectTo5g: " + switchTo5G + ", ssid5g: " + ssid5g + ", maxLevel5g: " + maxLevel5g + ", ssid2g: " + ssid2g + ", maxLevel2g: " + maxLevel2g);

        // If current network level is good enough then do nothing
        if (currentOk && (current5g || !switchTo5G || ssid5g.equals("") || maxLevel5g < thresholdNew))
        {
            System.err.println("Service: decision: current network level ok, do nothing");
            dimNotification();
        }
        // Connect to a new 5G hotspot
        else if (switchTo5G && !ssid5g.equals("") && !Utils.getQuotedSSID(ssid5g).equals(lastQssid) && maxLevel5g >= thresholdNew && (!current5g || maxLevel5g > currentLevel + thresholdDelta))
        {
            System.err.println("Service: decision: should connect to 5g " + ssid5g);
            connect(ssid5g, bssid5g);
        }
        // Connect to a new 2G hotspot
        else if (!ssid2g.equals("") && !Utils.getQuotedSSID(ssid2g).equals(lastQssid) && maxLevel2g >= thresholdNew && maxLevel2g >= currentLevel + thresholdDelta)
        {
            System.err.println("Service: decision: should connect to 2g " + ssid2g);
            connect(ssid2g, bssid2g);
        }
        // Force reconnect to a hotspot with the same ssid
        else if (!currentOk && needReconnect && forceReconnect)
        {
            System.err.println("Service: decision: reconnect to different hotspot with the same ssid");
            disconnect();
        }
        else
        {
            System.err.println("Service: decision: do nothing");
            dimNotification();
        }

        // lastScan advances only for scans that ran while the interval had elapsed. Extra scans
        // made while the UI is visible therefore do not delay the next switch decision.
        if (isTimeToSwitch())
            lastScan = System.currentTimeMillis();

        scanning = false;
    }

    // Request network scan
    private void getWiFiNetworks()
    {
        // The receiver is registered once and reused. It reacts to any scan-results broadcast,
        // including scans this service did not request. With no handler given, onReceive runs on
        // the main thread.
        if (wifiReceiver == null)
        {
            // Register scan results broadcast receiver
            wifiReceiver = new BroadcastReceiver()
            {
                public void onReceive(Context c, Intent i)
                {
                    onNetworkScanResults();
                }
            };

            System.err.println("Service: register receiver");
            getApplicationContext().registerReceiver(wifiReceiver, new IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
        }

        System.err.println("Service: search networks");
        scanRequested = System.currentTimeMillis();
        // A false result leaves scanning false, so the next tick can request again.
        scanning = wifiManager.startScan();
    }

    // Show toast notification
    private void toast(final String text)
    {
        // Posting through the main-looper handler makes Toast.makeText run on the main thread,
        // whatever thread called this method.
        handler.post(new Runnable()
        {
            @Override
            public void run()
            {
                Toast.makeText(getApplicationContext(), text, Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Unregisters the scan receiver, cancels the Ticker and clears scanning, so no tick or scan
     * callback reaches this instance afterwards. It then calls NotificationReceiver.setAlarm.
     */
    private void cleanup()
    {
        System.err.println("Service: cleanup");

        if (wifiReceiver != null)
        {
            System.err.println("Service: unregister receiver");
            getApplicationContext().unregisterReceiver(wifiReceiver);
            wifiReceiver = null;
        }

        ticker.cancel();
        scanning = false;

        NotificationReceiver.setAlarm(getApplicationContext());
    }

    @Override
    public void onDestroy()
    {
        System.err.println("Service: destroy");

        cleanup();

        // An exception from the superclass teardown is logged, and the cleanup above has already
        // run.
        try
        {
            super.onDestroy();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    @Override
    public void onTaskRemoved(Intent rootIntent)
    { 
        System.err.println("Service: task removed");

        super.onTaskRemoved(rootIntent);
    }

    /**
     * A CountDownTimer made repeating: onFinish starts the outer ticker field, which is this same
     * object, again.
     */
    private class Ticker extends CountDownTimer
    {
        public Ticker(long millisInFuture, long countDownInterval)
        {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onFinish()
        {
            ticker.start();
        }

        @Override
        public void onTick(long millisUntilFinished)
        {
            System.err.println("Service: tick (activity " + (activityVisible ? "visible" : "invisible") + ", scanning " + scanning + ")");

            // Checked first so that a scan whose results never arrived is timed out by isScanning
            // before anything else runs.
            if (isScanning())
            {
                System.err.println("Service: tick: previously scanning");
                return;
            }

            if (!wifiManager.isWifiEnabled())
            {
                System.err.println("Service: tick: wi-fi off, nothing to do");
                return;
            }

            // While the UI is visible, these checks are skipped, so the list refreshes on every
            // tick.
            if (!activityVisible)
            {
                if (!isSwitchEnabled())
                {
                    if (wifiReceiver != null)
                    {
                        System.err.println("Service: tick: unregister receiver");
                        getApplicationContext().unregisterReceiver(wifiReceiver);
                        wifiReceiver = null;
                    }

                    // Only stopForeground is called, and it removes the notification; the ticker
                    // keeps running, so later ticks repeat these checks.
                    stopForeground(true);
                    System.err.println("Service: tick: stop service");

                    return;
                }

                if (!isTimeToSwitch())
                {
                    System.err.println("Service: tick: not time yet");
                    return;
                }
            }

            System.err.println("Service: tick: get networks");
            getWiFiNetworks();
        }
    }
}
