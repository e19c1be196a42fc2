/*
 * Checks the remote-control screen's Wi-Fi list: how it is ordered, when it changes and what a tap
 * opens. scanFinds sets the scan results that the shadowed WifiManager returns. The screen reads
 * those results on a background thread and gets them onto the UI through the main looper. The
 * first test checks that the list is sorted by signal level, that it updates only once the main
 * looper runs, and that a tap stores the network in the static selectScanResults and opens the
 * next screen. The second test counts the screen's own threads, via pollers, across pause and
 * resume cycles and after destroy.
 */
package com.galtedex.coshipdialer.settings;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import com.galtedex.coshipdialer.AppHost;
import com.galtedex.coshipdialer.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowScanResult;

import java.util.Arrays;
import java.util.Set;

/** The remote control's Wi-Fi list shows the networks found, strongest first, and opens the tapped one. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TelecontrollerTest {

    /** The phone's Wi-Fi scan finds these networks, as "name:level" pairs. */
    private static void scanFinds(String... networks) {
        ScanResult[] results = new ScanResult[networks.length];
        for (int i = 0; i < networks.length; i++) {
            // Each pair is split at ":". For example "Office:-50" gives the SSID Office with level
            // -50.
            String[] network = networks[i].split(":");
            // Each result gets a BSSID that ends in its index, so results with the same name stay
            // distinct. Security and frequency (2412) are the same for every result.
            results[i] = ShadowScanResult.newInstance(network[0], "00:11:22:33:44:0" + i, "[WPA2-PSK-CCMP]",
                    Integer.parseInt(network[1]), 2412);
        }
        // Replaces any earlier scan list, so each call describes the complete set of networks the
        // next poll will see.
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(WifiManager.class))
                .setScanResults(Arrays.asList(results));
    }

    private static ActivityController<SettingsTelecontrollerActivity> open() {
        return Robolectric.buildActivity(SettingsTelecontrollerActivity.class, new Intent(
                RuntimeEnvironment.getApplication(), SettingsTelecontrollerActivity.class)).setup();
    }

    /** The poll threads that are still alive, other than the earlier ones. */
    private static long pollers(Set<Thread> earlier) {
        // Counts live threads whose class is declared inside SettingsTelecontrollerActivity,
        // leaving out any that were already in the earlier snapshot.
        return Thread.getAllStackTraces().keySet().stream().filter(t -> !earlier.contains(t)
                && t.getClass().getEnclosingClass() == SettingsTelecontrollerActivity.class).count();
    }

    @Test
    public void listsTheNetworksStrongestFirstAndOpensTheTappedOne() throws Exception {
        scanFinds("Kitchen:-80", "Office:-50", "Hall:-65");
        ActivityController<SettingsTelecontrollerActivity> controller = open();
        SettingsTelecontrollerActivity screen = controller.get();
        ListView list = screen.getListView();
        // The list fills from the background poll, so the count is checked again and again until
        // it is 3 rather than read once.
        AppHost.eventually(5, () -> assertEquals(3, list.getAdapter().getCount()));
        String[] shown = new String[3];
        for (int i = 0; i < 3; i++) {
            shown[i] = ((TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.ap_name)).getText().toString();
        }
        // Levels -50, -65 and -80 sort from strongest to weakest into Office, Hall, Kitchen.
        assertEquals(Arrays.asList("Office", "Hall", "Kitchen"), Arrays.asList(shown));

        // the next poll finds a fourth network: the list changes only when the UI thread hears of it
        scanFinds("Kitchen:-80", "Office:-50", "Hall:-65", "Garage:-90");
        // Waits up to 5000 ms for the main looper to stop being idle, which happens when the poll
        // thread posts the new scan.
        long end = System.currentTimeMillis() + 5000;
        while (shadowOf(Looper.getMainLooper()).isIdle() && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        // The posted update has not run yet, so the adapter still holds three networks.
        assertEquals(3, list.getAdapter().getCount());
        shadowOf(Looper.getMainLooper()).idle();
        // Running the queued message is what brings the fourth network into the list.
        assertEquals(4, list.getAdapter().getCount());

        // Position 1 is Hall, the second-strongest network.
        list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);
        assertEquals("Hall", SettingsTelecontrollerActivity.selectScanResults.SSID);
        SettingsSetTelecontrollerActivity set = AppHost.startNext(screen, SettingsSetTelecontrollerActivity.class).get();
        // The next screen shows the tapped network's SSID in set_select_ap_pass.
        assertEquals("Hall", ((TextView) set.findViewById(R.id.set_select_ap_pass)).getText().toString());
        // Destroying the screen ends its poll thread, so the thread does not carry over into later
        // tests.
        controller.pause().stop().destroy();
    }

    @Test
    public void pollsOnlyWhileShown() throws Exception {
        scanFinds("Office:-50");
        // A snapshot of the threads that exist before the screen opens, so pollers counts only
        // threads started by this screen.
        Set<Thread> earlier = Thread.getAllStackTraces().keySet();
        ActivityController<SettingsTelecontrollerActivity> controller = open();
        for (int i = 0; i < 3; i++) {
            // Three pause and resume cycles must still leave exactly one poller, so resume must
            // not start another thread while one is running.
            controller.pause().resume();
        }
        AppHost.eventually(5, () -> assertEquals(1, pollers(earlier)));
        controller.pause().stop().destroy();
        // After destroy the poller must end; waiting up to 5 allows for the thread to finish its
        // current loop.
        AppHost.eventually(5, () -> assertEquals(0, pollers(earlier)));
    }
}
