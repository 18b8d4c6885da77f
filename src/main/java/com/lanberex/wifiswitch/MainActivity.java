/*
 * Shows the Wi-Fi switching settings screen. onCreate loads every switch and slider from the
 * default SharedPreferences, and each later change is written straight back. The network list
 * comes from NetworkListAdapter, which reads it from the running WiFiSwitchService. Broadcasts
 * with the action "WFSNRU" rebuild the list and re-sync the switches, while "WFSSWC" only
 * re-notifies the adapter. onResume marks the screen visible to the service, may ask for location
 * permission and starts the service after half a second; onPause clears that flag. Tapping a row
 * flips whether that network is preferred.
 */
package com.lanberex.wifiswitch;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;

public class MainActivity extends AppCompatActivity
                          implements CompoundButton.OnCheckedChangeListener,
                                     SeekBar.OnSeekBarChangeListener,
                                     AdapterView.OnItemClickListener {
    /**
     * Created by the first forced updateNetworks call; until then, non-forced updates skip the
     * refresh.
     */
    private NetworkListAdapter adapter;

    private WifiManager wifiManager;
    private SharedPreferences prefs;
    /**
     * Limits the location prompt to once per activity instance, because onResume runs every time
     * the screen comes back.
     */
    private boolean locationRequested;
    /**
     * Each setting field mirrors the preference key of the same snake_case name; onCreate reads
     * them and every change rewrites both the field and the key.
     */
    private boolean switchEnabled;
    private boolean connectTo5g;
    private boolean connectToSelected;
    private boolean connectToOpen;
    private float pingInterval;
    private float newSignalThreshold;
    private float oldSignalThreshold;
    private float deltaSignalThreshold;
    private float idlePingInterval;
    private boolean reconnect;
    private boolean showToast;
    /**
     * Created with no arguments at the end of onCreate, so it posts to the main thread's looper;
     * onResume uses it to delay starting the service.
     */
    private Handler handler;

    /**
     * Registered for two actions in onCreate and unregistered once in onDestroy.
     */
    private final BroadcastReceiver networksReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            System.err.println("Activity: received " + intent.getAction());
            // "WFSNRU" gives force = true (full rebuild); "WFSSWC", the only other registered
            // action, gives false (adapter notify only).
            updateNetworks(intent.getAction().equals("WFSNRU"));
        }
    };

    /**
     * Touches views through runOnUiThread, which runs the block at once on the UI thread and
     * otherwise posts it there. A forced update builds the adapter if needed, sets the empty-list
     * message, resizes the list and re-syncs two switches; a non-forced one only redraws rows.
     */
    private void updateNetworks(final boolean force) {
        System.err.println("Activity: update networks (" + force + ")");
        try {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                try {
                    if (force) {
                        ListView listView = findViewById(R.id.list);
                        if (adapter == null) {
                            adapter = new NetworkListAdapter(getApplicationContext());
                            listView.setAdapter(adapter);
                        }
                        TextView textView = findViewById(R.id.scanning);
                        // The placeholder appears only when the list is empty: "scanning" while
                        // Wi-Fi is on, the no-Wi-Fi text while it is off.
                        if (adapter.getCount() > 0) {
                            textView.setVisibility(View.GONE);
                        } else {
                            textView.setVisibility(View.VISIBLE);
                            if (wifiManager.isWifiEnabled()) {
                                textView.setText(getText(R.string.list_scanning));
                            } else {
                                textView.setText(getText(R.string.list_no_wifi));
                            }
                        }
                        listView.setOnItemClickListener(MainActivity.this);
                        adapter.notifyDataSetChanged();
                        // Runs after notifyDataSetChanged so that the height reflects the new row
                        // count.
                        setListViewHeightBasedOnChildren(listView);

                        // Wi-Fi state and the switch_enabled key can change outside this screen.
                        // If the value differs, setChecked fires the listener attached in
                        // onCreate, which applies the same state again.
                        Switch wifiEnabled = findViewById(R.id.wifi_enabled);
                        wifiEnabled.setChecked(wifiManager.isWifiEnabled());
                        Switch checkbox = findViewById(R.id.switch_enabled);
                        switchEnabled = prefs.getBoolean("switch_enabled", Constants.DEFAULT_SWITCH_ENABLED);
                        checkbox.setChecked(switchEnabled);
                    } else if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // Both actions go to one receiver, so a single unregisterReceiver in onDestroy removes
        // both registrations.
        getApplicationContext().registerReceiver(networksReceiver, new IntentFilter("WFSNRU"));
        getApplicationContext().registerReceiver(networksReceiver, new IntentFilter("WFSSWC"));
        NotificationReceiver.setAlarm(getApplicationContext());

        // Uses the application context for the system service and the preferences, so neither
        // holds on to this activity.
        wifiManager = (WifiManager)getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

        // Each control is set to its stored value before its listener is attached, so loading the
        // screen neither toggles Wi-Fi nor writes preferences.
        Switch wifiEnabled = findViewById(R.id.wifi_enabled);
        wifiEnabled.setChecked(wifiManager.isWifiEnabled());
        wifiEnabled.setOnCheckedChangeListener(this);

        Switch checkbox = findViewById(R.id.switch_enabled);
        switchEnabled = prefs.getBoolean("switch_enabled", Constants.DEFAULT_SWITCH_ENABLED);
        checkbox.setChecked(switchEnabled);
        checkbox.setOnCheckedChangeListener(this);

        checkbox = findViewById(R.id.connect_to_selected);
        connectToSelected = prefs.getBoolean("connect_to_selected", Constants.DEFAULT_CONNECT_TO_SELECTED);
        checkbox.setChecked(connectToSelected);
        checkbox.setOnCheckedChangeListener(this);

        checkbox = findViewById(R.id.connect_to_open);
        connectToOpen = prefs.getBoolean("connect_to_open", Constants.DEFAULT_CONNECT_TO_OPEN);
        checkbox.setChecked(connectToOpen);
        checkbox.setOnCheckedChangeListener(this);

        checkbox = findViewById(R.id.connect_to_5g);
        connectTo5g = prefs.getBoolean("connect_to_5g", Constants.DEFAULT_CONNECT_TO_5G);
        checkbox.setChecked(connectTo5g);
        checkbox.setOnCheckedChangeListener(this);

        checkbox = findViewById(R.id.show_toast);
        showToast = prefs.getBoolean("show_toast", Constants.DEFAULT_SHOW_TOAST);
        checkbox.setChecked(showToast);
        checkbox.setOnCheckedChangeListener(this);

        // Sliders hold the stored float as integer progress through Utils.valueToProgress, with
        // the fraction cut off by the cast. The listener is attached only after setProgress, so
        // the initial value is not written back, and the label is then refreshed by hand because
        // no callback fired.
        SeekBar seekBar = findViewById(R.id.old_signal_threshold);
        oldSignalThreshold = prefs.getFloat("old_signal_threshold", Constants.DEFAULT_OLD_SIGNAL_THRESHOLD);
        seekBar.setProgress((int) Utils.valueToProgress(Constants.MIN_SIGNAL_THRESHOLD, Constants.MAX_SIGNAL_THRESHOLD, oldSignalThreshold));
        seekBar.setOnSeekBarChangeListener(this);
        updateSeekBarLabel(seekBar);

        seekBar = findViewById(R.id.new_signal_threshold);
        newSignalThreshold = prefs.getFloat("new_signal_threshold", Constants.DEFAULT_NEW_SIGNAL_THRESHOLD);
        seekBar.setProgress((int) Utils.valueToProgress(Constants.MIN_SIGNAL_THRESHOLD, Constants.MAX_SIGNAL_THRESHOLD, newSignalThreshold));
        seekBar.setOnSeekBarChangeListener(this);
        updateSeekBarLabel(seekBar);

        seekBar = findViewById(R.id.delta_signal_threshold);
        deltaSignalThreshold = prefs.getFloat("delta_signal_threshold", Constants.DEFAULT_DELTA_SIGNAL_THRESHOLD);
        // The delta slider uses its own min/max pair, unlike the two absolute signal thresholds
        // that share one range.
        seekBar.setProgress((int) Utils.valueToProgress(Constants.MIN_DELTA_SIGNAL_THRESHOLD, Constants.MAX_DELTA_SIGNAL_THRESHOLD, deltaSignalThreshold));
        seekBar.setOnSeekBarChangeListener(this);
        updateSeekBarLabel(seekBar);

        seekBar = findViewById(R.id.ping_interval);
        pingInterval = prefs.getFloat("ping_interval", Constants.DEFAULT_PING_INTERVAL);
        seekBar.setProgress((int) Utils.valueToProgress(Constants.MIN_PING_INTERVAL, Constants.MAX_PING_INTERVAL, pingInterval));
        seekBar.setOnSeekBarChangeListener(this);
        updateSeekBarLabel(seekBar);

        seekBar = findViewById(R.id.idle_ping_interval);
        idlePingInterval = prefs.getFloat("idle_ping_interval", Constants.DEFAULT_IDLE_PING_INTERVAL);
        seekBar.setProgress((int) Utils.valueToProgress(Constants.MIN_IDLE_PING_INTERVAL, Constants.MAX_IDLE_PING_INTERVAL, idlePingInterval));
        seekBar.setOnSeekBarChangeListener(this);
        updateSeekBarLabel(seekBar);

        checkbox = findViewById(R.id.reconnect);
        reconnect = prefs.getBoolean("reconnect", Constants.DEFAULT_RECONNECT);
        checkbox.setChecked(reconnect);
        checkbox.setOnCheckedChangeListener(this);

        handler = new Handler();
    }

    @Override
    public void onResume() {
        super.onResume();
        WiFiSwitchService.setActivityVisible(true);
        // Runtime permissions exist only from M onward; on M itself fine location is requested,
        // and on later releases coarse location.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            String location_permission =
                    (Build.VERSION.SDK_INT == Build.VERSION_CODES.M)
                    ? Manifest.permission.ACCESS_FINE_LOCATION
                    : Manifest.permission.ACCESS_COARSE_LOCATION;
            if (checkSelfPermission(location_permission) != PackageManager.PERMISSION_GRANTED && !locationRequested) {
                locationRequested = true;
                requestPermissions(new String[]{location_permission}, 112);
            }
        }
        // Starts the service 500 ms after every resume; startService on a service that is already
        // running only delivers another start command.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                Intent intent = new Intent(getApplicationContext(), WiFiSwitchService.class);
                startService(intent);
            }
        }, 500);

        // A full refresh on each resume, because broadcasts may have arrived while the list was
        // stale.
        updateNetworks(true);
    }

    @Override
    public void onPause() {
        super.onPause();
        WiFiSwitchService.setActivityVisible(false);
    }

    @Override
    public void onDestroy() {
        System.err.println("Activity: destroy");
        // Matches the registration in onCreate; the alarm is then set again as the activity goes
        // away.
        getApplicationContext().unregisterReceiver(networksReceiver);
        NotificationReceiver.setAlarm(getApplicationContext());
        super.onDestroy();
    }

    @Override
    public void onCheckedChanged(CompoundButton button, boolean b) {
        switch (button.getId()) {
            case R.id.wifi_enabled: {
                wifiManager.setWifiEnabled(b);
                TextView textView = findViewById(R.id.scanning);
                if (b) {
                    textView.setText(getText(R.string.list_scanning));
                } else {
                    textView.setText(getText(R.string.list_no_wifi));
                }
                break;
            }
            case R.id.switch_enabled: {
                switchEnabled = b;
                prefs.edit().putBoolean("switch_enabled", switchEnabled).apply();
                break;
            }
            case R.id.connect_to_selected: {
                connectToSelected = b;
                prefs.edit().putBoolean("connect_to_selected", connectToSelected).apply();
                break;
            }
            case R.id.connect_to_open: {
                connectToOpen = b;
                prefs.edit().putBoolean("connect_to_open", connectToOpen).apply();
                break;
            }
            case R.id.connect_to_5g: {
                connectTo5g = b;
                prefs.edit().putBoolean("connect_to_5g", connectTo5g).apply();
                break;
            }
            case R.id.show_toast: {
                showToast = b;
                prefs.edit().putBoolean("show_toast", showToast).apply();
                break;
            }
            case R.id.reconnect: {
                reconnect = b;
                prefs.edit().putBoolean("reconnect", reconnect).apply();
                break;
            }
        }
    }

    /**
     * Converts current progress back to a value with Utils.progressToValue and shows it rounded.
     * The locals shadow the fields of the same name, so this only changes text, never the stored
     * settings.
     */
    private void updateSeekBarLabel(SeekBar seekBar) {
        float newSignalThreshold;
        float oldSignalThreshold;
        float signalStrengthDelta;
        float interval;
        switch(seekBar.getId()) {
            case R.id.new_signal_threshold:
                newSignalThreshold = Utils.progressToValue(Constants.MIN_SIGNAL_THRESHOLD, Constants.MAX_SIGNAL_THRESHOLD, seekBar.getProgress());
                ((TextView)findViewById(R.id.new_signal_threshold_label)).setText(
                        "Switch if new signal is above: " + Math.round(newSignalThreshold) + "dB");
                break;
            case R.id.old_signal_threshold:
                oldSignalThreshold = Utils.progressToValue(Constants.MIN_SIGNAL_THRESHOLD, Constants.MAX_SIGNAL_THRESHOLD, seekBar.getProgress());
                ((TextView)findViewById(R.id.old_signal_threshold_label)).setText(
                        "Switch if current signal is below: " + Math.round(oldSignalThreshold) + "dB");
                break;
            case R.id.delta_signal_threshold:
                signalStrengthDelta = Utils.progressToValue(Constants.MIN_DELTA_SIGNAL_THRESHOLD, Constants.MAX_DELTA_SIGNAL_THRESHOLD, seekBar.getProgress());
                ((TextView)findViewById(R.id.delta_signal_threshold_label)).setText(
                        "Switch if new signal stronger by: " + Math.round(signalStrengthDelta) + "dB");
                break;
            case R.id.ping_interval:
                interval = Utils.progressToValue(Constants.MIN_PING_INTERVAL, Constants.MAX_PING_INTERVAL, seekBar.getProgress());
                ((TextView)findViewById(R.id.ping_interval_label)).setText(
                        "Check interval: " + Math.round(interval) + "s");
                break;
            case R.id.idle_ping_interval:
                interval = Utils.progressToValue(Constants.MIN_IDLE_PING_INTERVAL, Constants.MAX_IDLE_PING_INTERVAL, seekBar.getProgress());
                TextView textView = findViewById(R.id.idle_ping_interval_label);
                // Values under 60 are shown in seconds, others in rounded minutes: 45 gives "45s",
                // 90 gives round(1.5) = 2, so "2m", and 59.6 stays below 60, so "60s".
                if (interval < 60) {
                    textView.setText("Check interval when no preferred networks: " + Math.round(interval) + "s");
                } else {
                    textView.setText("Check interval when no preferred networks: " + Math.round(interval / 60) + "m");
                }
                break;
        }
    }

    /**
     * Labels are also refreshed when a drag starts and ends, not only on each step.
     */
    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        updateSeekBarLabel(seekBar);
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        updateSeekBarLabel(seekBar);
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
        updateSeekBarLabel(seekBar);
        switch(seekBar.getId()) {
            case R.id.new_signal_threshold:
                newSignalThreshold = Utils.progressToValue(Constants.MIN_SIGNAL_THRESHOLD, Constants.MAX_SIGNAL_THRESHOLD, i);
                prefs.edit().putFloat("new_signal_threshold", newSignalThreshold).apply();
                break;
            case R.id.old_signal_threshold:
                oldSignalThreshold = Utils.progressToValue(Constants.MIN_SIGNAL_THRESHOLD, Constants.MAX_SIGNAL_THRESHOLD, i);
                prefs.edit().putFloat("old_signal_threshold", oldSignalThreshold).apply();
                break;
            case R.id.delta_signal_threshold:
                deltaSignalThreshold = Utils.progressToValue(Constants.MIN_DELTA_SIGNAL_THRESHOLD, Constants.MAX_DELTA_SIGNAL_THRESHOLD, i);
                prefs.edit().putFloat("delta_signal_threshold", deltaSignalThreshold).apply();
                break;
            case R.id.ping_interval:
                pingInterval = Utils.progressToValue(Constants.MIN_PING_INTERVAL, Constants.MAX_PING_INTERVAL, i);
                prefs.edit().putFloat("ping_interval", pingInterval).apply();
                break;
            case R.id.idle_ping_interval:
                idlePingInterval = Utils.progressToValue(Constants.MIN_IDLE_PING_INTERVAL, Constants.MAX_IDLE_PING_INTERVAL, i);
                prefs.edit().putFloat("idle_ping_interval", idlePingInterval).apply();
                break;
        }
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, final int position, long l) {
        try {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                try {
                    NetworkInfo networkInfo = adapter.getItem(position);
                    String ssid = networkInfo.getName();
                    String bssid = networkInfo.getId();
                    boolean preferred = !networkInfo.isPreferred();
                    Utils.setPreferredNetwork(prefs, wifiManager, ssid, bssid, preferred);
                    networkInfo.setPreferred(preferred);
                    adapter.notifyDataSetChanged();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sets an explicit pixel height on the list from the first MAX_VISIBLE_NETWORKS rows. It
     * returns early when there is no list or no adapter.
     */
    public static void setListViewHeightBasedOnChildren(ListView listView) {
        if (listView == null) return;

        ListAdapter listAdapter = listView.getAdapter();
        if (listAdapter == null) {
            return;
        }

        // Give the list a fixed height from the measured heights of its first rows
        int totalHeight = 0;
        final int count = Math.min(listAdapter.getCount(), Constants.MAX_VISIBLE_NETWORKS);
        // Rows are measured no wider than the list and with unbounded height, so wrapped text adds
        // to a row's measured height.
        int desiredWidth = View.MeasureSpec.makeMeasureSpec(listView.getWidth(), View.MeasureSpec.AT_MOST);
        for (int i = 0; i < count; i++) {
            try {
                // A null convertView makes the adapter build a fresh row for measuring, leaving
                // the list's own rows untouched.
                View child = listAdapter.getView(i, null, listView);
                if (child != null) {
                    child.measure(desiredWidth, View.MeasureSpec.UNSPECIFIED);
                    totalHeight += child.getMeasuredHeight();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        ViewGroup.LayoutParams params = listView.getLayoutParams();
        // Dividers sit only between rows: 3 rows of 100 px with a 2 px divider give 300 + 2 × 2 =
        // 304, and 0 rows give height 0 because max(-1, 0) = 0.
        params.height = totalHeight + (listView.getDividerHeight() * Math.max(count - 1, 0));
        listView.setLayoutParams(params);
        listView.requestLayout();
    }
}
