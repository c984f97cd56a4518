package io.garleren.example;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Looper;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The host's part for ExampleApp, under Robolectric: a device with Bluetooth LE that hears an
 * iBeacon of the region, and the main looper run in emulated time. No part of the test run:
 * the README's example command runs it against the stub server.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleRunner {

    @Test
    public void run() throws Exception {
        // Each setting can be overridden with a system property. The defaults point at a local
        // server.
        String url = System.getProperty("example.url", "http://localhost:8089/garleren.io/v5");
        String token = System.getProperty("example.token", "demo-token");
        String uuid = System.getProperty("example.region", "E2C56DB5-DFFB-48D2-B060-D0F5A71096E0");
        Context context = RuntimeEnvironment.getApplication();
        // Without this feature, bindBeacons does nothing and no scan ever starts.
        shadowOf(context.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);

        ExampleApp app = new ExampleApp();
        app.start(context, url, token, uuid);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // Feeds one advertisement to every registered LE scan callback. The manager then sees one
        // beacon of the region at RSSI -62 with tx power -59.
        for (BluetoothAdapter.LeScanCallback scan : shadowOf(adapter).getLeScanCallbacks()) {
            scan.onLeScan(adapter.getRemoteDevice("00:11:22:33:44:55"), -62, advertisement(uuid, 1, 7, -59));
        }
        // Gives the first one-second scan cycle time to end, so the region is entered and ranged
        // and its events are sent.
        run(Duration.ofSeconds(3), app);
        app.showTags();
        run(Duration.ofSeconds(20), app);
        app.stop(context);
        // Still false after both waits means neither callback ran within the emulated time.
        if (!app.answered) {
            System.out.println("no answer from " + url);
        }
    }

    /** Runs the main looper for the emulated time, or until the app has its answer. */
    private static void run(Duration emulated, ExampleApp app) throws InterruptedException {
        // Steps emulated time 100 ms at a time, so 20 s is at most 200 steps. The short real sleep
        // gives work on other threads time to post back to the looper.
        for (long ms = 0; ms < emulated.toMillis() && !app.answered; ms += 100) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(30);
        }
    }

    /** An advertisement's scan record: flags, then the iBeacon frame of Apple's company id. */
    private static byte[] advertisement(String uuid, int major, int minor, int txPower) {
        // The first structure is "02 01 06" (flags). Then 1a = 26 bytes follow: ff, 4c 00, 02 15,
        // 16 uuid bytes, 2+2 for major and minor, and 1 tx byte. txPower & 0xff turns -59 into c5,
        // so it takes two hex digits. That gives 30 bytes in all.
        String hex = "0201061aff4c000215" + uuid.replace("-", "")
                + String.format("%04x%04x%02x", major, minor, txPower & 0xff);
        byte[] record = new byte[hex.length() / 2];
        for (int i = 0; i < record.length; i++) {
            // Each pair of hex digits becomes one byte; values above 7f wrap to negative bytes.
            record[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        return record;
    }
}
