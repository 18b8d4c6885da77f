/*
 * Drives the app's dialog, enable-switcher and news screens and checks what each button press
 * writes to preferences, turns on or launches next. Each test builds activities with setup(),
 * clicks their buttons and then reads the side effects from the shadow application and from the
 * shared preferences that AppTest resets. Started activities and services queue up in the shadow
 * application, and each getNext call takes one off, so a null afterwards shows that nothing more
 * was started.
 */
package com.lanberex.wifiswitch;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.provider.Settings;
import android.widget.TextView;
import org.junit.Test;
import org.robolectric.Robolectric;

public class DialogsAndReceiversTest extends AppTest {

    /**
     * setup() runs the activity through create, start and resume, so DialogActivity has already
     * read the intent's action and wired its buttons when this returns.
     */
    private DialogActivity dialog(String action) {
        return Robolectric.buildActivity(DialogActivity.class, new Intent(app, DialogActivity.class).setAction(action)).setup().get();
    }

    /**
     * Takes the oldest started activity off the shadow's queue; another call returns the next one,
     * or null when none is left.
     */
    private Intent nextActivity() {
        return shadowOf(app).getNextStartedActivity();
    }

    @Test
    public void dialogOkCarriesOutItsCommand() {
        // Wi-Fi starts on in AppTest, so it is turned off here to show that OK is what turns it
        // back on.
        wifi.setWifiEnabled(false);
        DialogActivity startWifi = dialog("start_wifi");
        startWifi.findViewById(R.id.dialog_okbtn).performClick();
        assertTrue(wifi.isWifiEnabled());
        assertTrue(startWifi.isFinishing());

        dialog("hide_ongoing_notification").findViewById(R.id.dialog_okbtn).performClick();
        Intent settings = nextActivity();
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, settings.getAction());
        assertEquals(app.getPackageName(), settings.getStringExtra(Settings.EXTRA_APP_PACKAGE));

        // Only the intent is checked here; Robolectric does not launch started activities, so
        // DisableSwitcherActivity is set up by hand below.
        dialog("disable_wifi_switcher").findViewById(R.id.dialog_okbtn).performClick();
        Intent disable = nextActivity();
        assertEquals(DisableSwitcherActivity.class.getName(), className(disable));
        // Setting up the started activity is what stores switch_enabled as false; the default of
        // true in the read below makes a missing key fail.
        Robolectric.buildActivity(DisableSwitcherActivity.class, disable).setup();
        assertFalse(prefs.getBoolean("switch_enabled", true));
    }

    @Test
    public void dialogCancelAndUnknownActionsOnlyClose() {
        wifi.setWifiEnabled(false);
        DialogActivity startWifi = dialog("start_wifi");
        assertEquals("Turn Wi-Fi on?", ((TextView) startWifi.findViewById(R.id.dialog_text)).getText().toString());
        startWifi.findViewById(R.id.dialog_cancelbtn).performClick();
        assertTrue(startWifi.isFinishing());
        assertFalse(wifi.isWifiEnabled());

        DialogActivity disable = dialog("disable_wifi_switcher");
        disable.findViewById(R.id.dialog_cancelbtn).performClick();
        assertTrue(disable.isFinishing());
        // The queue was emptied by the first test steps, so null shows that Cancel started no
        // activity.
        assertNull(nextActivity());

        // An action the dialog does not know makes it finish during setup, with no click at all.
        assertTrue(dialog("unknown").isFinishing());
    }

    @Test
    public void enableSwitcherSavesTheSwitchAndStartsTheService() {
        // The switch is stored off first, so the true read back below can only come from
        // EnableSwitcherActivity.
        prefs.edit().putBoolean("switch_enabled", false).commit();

        Activity enable = Robolectric.buildActivity(EnableSwitcherActivity.class).setup().get();

        assertTrue(prefs.getBoolean("switch_enabled", false));
        assertEquals(WiFiSwitchService.class.getName(), className(shadowOf(app).getNextStartedService()));
        assertNull(nextActivity());
        assertTrue(enable.isFinishing());

        // With coarse location denied, a second EnableSwitcherActivity leads to MainActivity as
        // the next started activity.
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        Robolectric.buildActivity(EnableSwitcherActivity.class).setup();
        assertEquals(MainActivity.class.getName(), className(nextActivity()));
    }

    @Test
    public void newsAfterAnUpdateIsShownOnce() {
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        app.sendBroadcast(new Intent(Intent.ACTION_MY_PACKAGE_REPLACED));
        // Idling for zero seconds still runs the work that the broadcast queued on the main
        // looper, where the notification gets posted.
        passSeconds(0);

        Notification news = shadowOf(manager).getNotification(5);
        assertEquals("WiFi Switch was updated", news.extras.getString(Notification.EXTRA_TITLE));
        Intent starter = shadowOf(news.contentIntent).getSavedIntent();
        assertEquals(NewsStarterActivity.class.getName(), className(starter));

        Activity starterActivity = Robolectric.buildActivity(NewsStarterActivity.class, starter).setup().get();
        // NewsStarterActivity starts NewsActivity for a result, so the intent is taken from the
        // for-result queue rather than from nextActivity().
        Intent newsIntent = shadowOf(starterActivity).getNextStartedActivityForResult().intent;
        NewsActivity newsScreen = Robolectric.buildActivity(NewsActivity.class, newsIntent).setup().get();
        assertTrue(((TextView) newsScreen.findViewById(R.id.news_text)).getText().toString().startsWith("What's new in version 3.9:"));
        newsScreen.findViewById(R.id.news_okbtn).performClick();

        // After OK the app stores 39 under LastVersion and opens MainActivity.
        assertEquals(39L, prefs.getLong("LastVersion", 0));
        assertEquals(MainActivity.class.getName(), className(nextActivity()));
        // With LastVersion stored, a new NewsActivity finishes as soon as it is set up.
        assertTrue(Robolectric.buildActivity(NewsActivity.class).setup().get().isFinishing());
        manager.cancelAll();
        // After cancelAll a second update broadcast posts nothing, so the news is not shown again.
        app.sendBroadcast(new Intent(Intent.ACTION_MY_PACKAGE_REPLACED));
        passSeconds(0);
        assertEquals(0, shadowOf(manager).size());
    }
}
