/*
 * Robolectric tests of the beacon path. A scan record built by advertisement goes through
 * IBeacon.fromScanData and Region matching. KATBeaconManager, bound to a region, turns calls to
 * the shadow Bluetooth adapter's LE callback into enter, beacon and exit events posted to a local
 * TestServer. The main looper is advanced with idleFor to run the scan cycles.
 */
package io.garleren.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Looper;

import com.google.gson.JsonObject;

import io.garleren.sdk.beacon.IBeacon;
import io.garleren.sdk.beacon.KATBeaconManager;
import io.garleren.sdk.beacon.Region;
import io.garleren.sdk.utils.GLSharedPreferences;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BeaconTest {
    private static final String UUID = "e2c56db5-dffb-48d2-b060-d0f5a71096e0";

    /** A scan record: a flags structure, then an iBeacon frame. */
    static byte[] advertisement(int companyLow, int major, int minor, int txPower) {
        // 31 bytes: the 3-byte flags structure, a length byte of 0x1a (26) whose 26 bytes end at
        // index 29, then a trailing zero at index 30 that stops fromScanData's walk.
        byte[] record = new byte[31];
        // companyLow sets the first company-id byte: 0x4c yields an iBeacon frame, and any other
        // value gives a record fromScanData rejects.
        byte[] head = {0x02, 0x01, 0x06, 0x1a, (byte) 0xff, (byte) companyLow, 0x00, 0x02, 0x15};
        System.arraycopy(head, 0, record, 0, head.length);
        String hex = UUID.replace("-", "");
        for (int i = 0; i < 16; i++) {
            record[9 + i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        // Big-endian, as fromScanData reads it: major 258 is stored as 0x01 0x02.
        record[25] = (byte) (major >> 8);
        record[26] = (byte) major;
        record[27] = (byte) (minor >> 8);
        record[28] = (byte) minor;
        // The cast keeps the signed tx power, for example -59 as 0xc5, which fromScanData reads
        // back as a signed byte.
        record[29] = (byte) txPower;
        return record;
    }

    @Test
    public void bindBeaconsPostsEnterBeaconAndExitEvents() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        shadowOf(context.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        try (TestServer server = new TestServer()) {
            GLSharedPreferences.saveServiceURL(context, server.serviceUrl());
            KATBeaconManager manager = KATBeaconManager.getInstance(context);
            manager.isApplicationOpen = true;
            // Tokens are cleaned of case, dashes and spaces before the length check.
            String token = " " + UUID.toUpperCase() + " ";
            // Only the valid token yields events below; "not-a-uuid" yields none.
            manager.bindBeacons(new ArrayList<>(Arrays.asList(token, "not-a-uuid")), "app-token");

            BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
            // bindBeacons is expected to have registered an LE scan callback with the shadow
            // adapter; the test calls it directly.
            BluetoothAdapter.LeScanCallback scan = shadowOf(adapter).getLeScanCallbacks().iterator().next();
            scan.onLeScan(adapter.getRemoteDevice("00:11:22:33:44:55"), -65, advertisement(0x4c, 1, 7, -59));
            // One advertisement is expected to give two posts, an enter event and a beacon event.
            TestServer.waitFor(() -> server.received.size() == 2);

            for (TestServer.Received event : server.received) {
                assertEquals("/garleren.io/v5/collect/event/", event.path);
                assertEquals("app-token", event.token);
                // The regionId keeps the token as given, spaces included, in upper case.
                assertEquals(token.toUpperCase(), event.body.get("regionId").getAsString());
                assertEquals(0, event.body.get("actionType").getAsInt());
                assertEquals(0, event.body.get("state").getAsInt());
            }
            // The two posts may come in either order, so the beacon event is picked by its major
            // of 1.
            JsonObject beacon = server.received.get(0).body.get("major").getAsInt() == 1
                    ? server.received.get(0).body : server.received.get(1).body;
            assertEquals(7, beacon.get("minor").getAsInt());
            assertEquals(-65, beacon.get("rssi").getAsInt());
            // An rssi of -65 against a tx power of -59 gives 10^(6/20), about 2.0 m, which falls
            // in NEAR (0.5 to 4 m).
            assertEquals(IBeacon.PROXIMITY_NEAR, beacon.get("proximity").getAsInt());

            // Missed in one ranging pass and heard again, the beacon is not entered a second time.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
            scan.onLeScan(adapter.getRemoteDevice("00:11:22:33:44:55"), -65, advertisement(0x4c, 1, 7, -59));

            // Unseen for about ten seconds, the region is left.
            TestServer.waitFor(() -> server.received.size() == 3);
            // The third post is the exit, with actionType 1 and major 0 rather than the beacon's
            // 1.
            JsonObject exit = server.received.get(2).body;
            assertEquals(1, exit.get("actionType").getAsInt());
            assertEquals(0, exit.get("major").getAsInt());

            manager.unbindBeacons();
            // Unbinding the regions removes the scan callback from the adapter.
            assertTrue(shadowOf(adapter).getLeScanCallbacks().isEmpty());
        }
    }

    @Test
    public void advertisementsAreParsedAndMatchedToRegions() {
        // An rssi equal to the tx power gives 10^0 = 1.0 m, which is NEAR.
        IBeacon beacon = IBeacon.fromScanData(advertisement(0x4c, 258, 3, -59), -59);
        assertEquals(UUID, beacon.getProximityUuid());
        assertEquals(258, beacon.getMajor());
        assertEquals(3, beacon.getMinor());
        assertEquals(1.0, beacon.getAccuracy(), 1e-9);
        assertEquals(IBeacon.PROXIMITY_NEAR, beacon.getProximity());
        // An rssi of -50 gives 10^(-9/20), about 0.35 m, IMMEDIATE; -80 gives 10^(21/20), about
        // 11.2 m, FAR.
        assertEquals(IBeacon.PROXIMITY_IMMEDIATE, IBeacon.fromScanData(advertisement(0x4c, 1, 1, -59), -50).getProximity());
        assertEquals(IBeacon.PROXIMITY_FAR, IBeacon.fromScanData(advertisement(0x4c, 1, 1, -59), -80).getProximity());

        // A tx power of 0 makes the accuracy -1 and the proximity unknown.
        IBeacon noPower = IBeacon.fromScanData(advertisement(0x4c, 1, 1, 0), -59);
        assertEquals(-1, noPower.getAccuracy(), 0);
        assertEquals(IBeacon.PROXIMITY_UNKNOWN, noPower.getProximity());
        // Company byte 0x4d instead of 0x4c means no iBeacon frame is found.
        assertNull(IBeacon.fromScanData(advertisement(0x4d, 1, 1, -59), -59));

        // Upper case and spaces in place of dashes still match, as clean strips both.
        assertTrue(new Region("r", UUID.toUpperCase().replace("-", " "), null, null).matchesIBeacon(beacon));
        // A null uuid matches any uuid; major and minor must then be equal.
        assertTrue(new Region("r", null, 258, 3).matchesIBeacon(beacon));
        // Minor 4 against the beacon's 3 fails the match.
        assertFalse(new Region("r", UUID, 258, 4).matchesIBeacon(beacon));
    }
}
