package com.lanberex.wifiswitch;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.text.Html;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

/**
 * A activity whose job is to display dialog boxes on behalf of the {@link WiFiSwitchService}.
 */
public class DialogActivity extends Activity {

    /**
     * When this intent is received, a dialog box appears asking the user to confirm the hiding of the ongoing notification.
     */
    public static final String COMMAND_HIDE_ONGOING_NOTIFICATION = "hide_ongoing_notification";

    /**
     * When this intent is received, a dialog box appears asking the user to confirm that the Wifi should be enabled.
     */
    public static final String COMMAND_START_WIFI = "start_wifi";

    /**
     * When this intent is received, a dialog box appears asking the user to confirm that the switcher should be disabled.
     */
    public static final String COMMAND_DISABLE_WIFI_SWITCHER = "disable_wifi_switcher";

    /**
     * Returns a {@link OnClickListener} that closes the dialog box without performing any action.
     *
     * @return A listener
     */
    private OnClickListener getCloseListener() {
        return new OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        };
    }

    /**
     * Returns a {@link OnClickListener} that enables the WiFi, then close the dialog box.
     *
     * @return A listener
     */
    private OnClickListener getStartWiFiListener() {
        return new OnClickListener() {
            @Override
            public void onClick(View v) {
                WifiManager mainWifi = (WifiManager) getApplicationContext().getSystemService(WIFI_SERVICE);
                mainWifi.setWifiEnabled(true);
                finish();
            }
        };
    }

    /**
     * Builds an intent to this app's notification settings. The extras differ by SDK because
     * Settings.EXTRA_APP_PACKAGE only exists from API 26.
     */
    private Intent getOpenNotificationSettingsIntent() {
        Intent intent = new Intent();
        if (android.os.Build.VERSION.SDK_INT > 25) { // 26+
            intent.setAction(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
            intent.putExtra(Settings.EXTRA_APP_PACKAGE, this.getPackageName());
        } else if (android.os.Build.VERSION.SDK_INT >= 21) { // 21-25
            // API 21-25 take the package name and uid under the plain "app_package" and "app_uid"
            // keys.
            intent.setAction(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
            intent.putExtra("app_package", this.getPackageName());
            intent.putExtra("app_uid", this.getApplicationInfo().uid);
        } else { // Before 21
            // Below 21 this falls back to the app details screen, addressed by a "package:" URI.
            intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.setData(Uri.parse("package:" + getPackageName()));
        }
        // NEW_TASK with CLEAR_TASK opens the target in a fresh task, replacing anything already in
        // that task.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        return intent;
    }

    /**
     * Returns a {@link OnClickListener} that closes the dialog box and opens the notification settings screen.
     *
     * @return A listener
     */
    private OnClickListener getOpenNotificationSettingsListener() {
        return new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The settings screen is launched before finish(), so the dialog closes once the
                // launch is requested.
                startActivity(getOpenNotificationSettingsIntent());
                finish();
            }
        };
    }

    /**
     * Targets DisableSwitcherActivity, which turns the switcher off and closes itself and its
     * task.
     */
    private Intent getDisableWiFiSwitcherIntent() {
        Intent intent = new Intent(getApplicationContext(), DisableSwitcherActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        return intent;
    }

    /**
     * Returns a {@link OnClickListener} that closes the dialog box and disables the switcher.
     *
     * @return A listener
     */
    private OnClickListener getDisableWiFiSwitcherListener() {
        return new OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(getDisableWiFiSwitcherIntent());
                finish();
            }
        };
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requestWindowFeature must run before setContentView, or the window rejects it with an
        // exception.
        requestWindowFeature(Window.FEATURE_LEFT_ICON);
        setContentView(R.layout.dialog);
        setFeatureDrawableResource(Window.FEATURE_LEFT_ICON, R.mipmap.ic_launcher);

        // The action may be null. Comparing with the constant on the left avoids a null
        // dereference and routes null to the unknown-action branch.
        final String action = getIntent().getAction();

        TextView dialogText = findViewById(R.id.dialog_text);
        Button cancelButton = findViewById(R.id.dialog_cancelbtn);
        Button okButton = findViewById(R.id.dialog_okbtn);

        // In every known command, Cancel only closes the dialog. The OK button alone carries the
        // action.
        if (COMMAND_START_WIFI.equals(action)) {
            dialogText.setText(Html.fromHtml(getString(R.string.start_wifi)));
            cancelButton.setOnClickListener(getCloseListener());
            okButton.setOnClickListener(getStartWiFiListener());
        } else if (COMMAND_HIDE_ONGOING_NOTIFICATION.equals(action)) {
            dialogText.setText(Html.fromHtml(getString(R.string.hide_ongoing_notification)));
            cancelButton.setOnClickListener(getCloseListener());
            okButton.setOnClickListener(getOpenNotificationSettingsListener());
        } else if (COMMAND_DISABLE_WIFI_SWITCHER.equals(action)) {
            dialogText.setText(Html.fromHtml(getString(R.string.disable_wifi_switcher)));
            cancelButton.setOnClickListener(getCloseListener());
            okButton.setOnClickListener(getDisableWiFiSwitcherListener());
        } else {
            // Unknown action. Do nothing
            finish();
        }
    }
}
