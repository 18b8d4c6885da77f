/*
 * Builds the phone from a scan file, then runs the app as the tests do and prints its state as
 * text. Each file row becomes a ScanResult and, by its state field, a saved configuration and a
 * joined hotspot, all before the launcher activity is built; after the clock runs, print walks the
 * content view tree recursively and printRow turns each list row into aligned columns.
 */
package com.lanberex.wifiswitch;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.ScanResult;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

/**
 * Starts WiFi Switch in Robolectric as a phone would: the launcher opens MainActivity, the app
 * starts its service, the phone's Wi-Fi sees the networks in the file named by -Dwifi.scan, and
 * the clock runs for a minute. Prints what the screen, the notification and the toast show.
 */
public class WiFiSwitchStart extends AppTest {

    @Test
    public void start() throws Exception {
        // The app's log and Robolectric's broadcast trace go to a file, the screen to the console.
        System.setErr(new PrintStream(new FileOutputStream("target/start.log"), true));
        // Each non-blank line not starting with # reads ssid,bssid,rssi,frequency,capabilities and
        // an optional state; for example Home,aa:01,-60,2437,[ESS],connected adds a network in
        // range, saves Home and joins aa:01.
        List<ScanResult> networks = new ArrayList<>();
        for (String line : Files.readAllLines(Paths.get(System.getProperty("wifi.scan")))) {
            if (line.trim().isEmpty() || line.startsWith("#")) {
                continue;
            }
            // Limit -1 keeps trailing empty fields, so a line ending in a comma still yields an
            // empty state; only rssi, frequency and state are trimmed, while ssid, bssid and
            // capabilities are used as written.
            String[] field = line.split(",", -1);
            networks.add(PhoneWifi.network(field[0], field[1], Integer.parseInt(field[2].trim()),
                    Integer.parseInt(field[3].trim()), field[4]));
            // Any non-empty state saves the network; only connected also joins it, and with
            // several connected rows the last one read stays joined.
            String state = field.length > 5 ? field[5].trim() : "";
            if (!state.isEmpty()) {
                wifi.addNetwork(PhoneWifi.saved(field[0]));
            }
            if (state.equals("connected")) {
                phone.join(field[0], field[1]);
            }
        }
        inRange(networks.toArray(new ScanResult[0]));

        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // The launcher activity comes from the manifest's launch intent rather than being named
        // here.
        Class<? extends Activity> launcher = Class.forName(className(launch)).asSubclass(Activity.class);
        Activity screen = Robolectric.buildActivity(launcher, launch).setup().get();
        // As in the tests, one second lets the app request its service, the host start is done by
        // hand, and then a minute of clock runs.
        passSeconds(1);
        startRequestedService();
        passSeconds(60);

        System.out.println("\n== Screen (app log: target/start.log)");
        // android.R.id.content holds the activity's own layout, so printing starts below the
        // window decor.
        print((ViewGroup) screen.findViewById(android.R.id.content));
        System.out.println("\n== Notification");
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        for (Notification notification : shadowOf(manager).getAllNotifications()) {
            System.out.println(notification.extras.getCharSequence(Notification.EXTRA_TEXT));
            for (Notification.Action action : notification.actions) {
                System.out.println("  [" + action.title + "]");
            }
        }
        System.out.println("\n== Toast");
        // Only the latest toast is printed, and nothing when none was shown.
        if (ShadowToast.shownToastCount() > 0) {
            System.out.println(ShadowToast.getTextOfLatestToast());
        }
    }

    /** Prints the visible views in order: switches with their state, labels and list rows. */
    private static void print(ViewGroup group) {
        for (int i = 0; i < group.getChildCount(); i++) {
            View view = group.getChildAt(i);
            // A view that is not visible is skipped together with all its children.
            if (view.getVisibility() != View.VISIBLE) {
                continue;
            }
            // Switch is tested before TextView because a Switch is also a TextView, and ListView
            // before ViewGroup for the same reason; any other group is walked recursively.
            if (view instanceof Switch) {
                Switch control = (Switch) view;
                System.out.println((control.isChecked() ? "[on]  " : "[off] ") + control.getText());
            } else if (view instanceof TextView) {
                System.out.println(((TextView) view).getText());
            } else if (view instanceof ListView) {
                ListView list = (ListView) view;
                // Passing null builds each row afresh from the adapter, so every adapter row
                // prints, not only those laid out.
                for (int row = 0; row < list.getAdapter().getCount(); row++) {
                    printRow(list.getAdapter().getView(row, null, list));
                }
            } else if (view instanceof ViewGroup) {
                print((ViewGroup) view);
            }
        }
    }

    private static void printRow(View row) {
        TextView name = row.findViewById(R.id.item_name);
        // Fixed widths keep rows aligned: the name padded to 10, the level right-aligned in 6,
        // then the 5G, open, preferred and current flags or blanks.
        System.out.println(String.format("  %-10s %6s %-2s %-4s %-9s %s", name.getText(),
                ((TextView) row.findViewById(R.id.item_level)).getText(),
                row.findViewById(R.id.item_5g).getVisibility() == View.VISIBLE ? "5G" : "",
                row.findViewById(R.id.item_open).getVisibility() == View.VISIBLE ? "open" : "",
                ((CheckBox) row.findViewById(R.id.item_selected)).isChecked() ? "preferred" : "",
                bold(name) ? "current" : ""));
    }
}
