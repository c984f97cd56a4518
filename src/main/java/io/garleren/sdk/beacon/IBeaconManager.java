package io.garleren.sdk.beacon;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.RemoteException;
import android.os.SystemClock;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Scans for iBeacons with the platform's LE scan and reports, in cycles on the main thread, the
 * beacons ranged in each region and the regions entered and left.
 */
public class IBeaconManager {
	/** How long a scan cycle lasts. */
	static final long CYCLE_MILLIS = 1000;
	/** How long a monitored region must go unseen before it is left. */
	static final long EXIT_MILLIS = 10000;

	/**
	 * One manager serves the whole process; the context passed to getInstanceForApplication is not
	 * kept.
	 */
	private static IBeaconManager instance;

	/**
	 * Scan results are posted to this handler, so cycleBeacons is written on the main thread, the
	 * same thread the cycle reads it on.
	 */
	private final Handler handler = new Handler(Looper.getMainLooper());
	private final Set<IBeaconConsumer> consumers = new HashSet<>();
	private final Map<String, Region> rangedRegions = new HashMap<>();
	private final Map<String, Region> monitoredRegions = new HashMap<>();
	/** The last time a beacon of each monitored region inside was seen, by region id. */
	private final Map<String, Long> insideRegions = new HashMap<>();
	/** The beacons seen in this cycle, by uuid, major and minor. */
	private final Map<String, IBeacon> cycleBeacons = new HashMap<>();
	private MonitorNotifier monitorNotifier;
	private RangeNotifier rangeNotifier;
	private boolean scanning;

	private final BluetoothAdapter.LeScanCallback leScanCallback = new BluetoothAdapter.LeScanCallback() {
		@Override
		public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
			final IBeacon iBeacon = IBeacon.fromScanData(scanRecord, rssi);
			if (iBeacon != null) {
				handler.post(new Runnable() {
					@Override
					public void run() {
						// A beacon heard twice in one cycle keeps only its latest sighting and
						// RSSI.
						cycleBeacons.put(iBeacon.getProximityUuid() + "-" + iBeacon.getMajor() + "-" + iBeacon.getMinor(), iBeacon);
					}
				});
			}
		}
	};

	private final Runnable cycle = new Runnable() {
		@Override
		public void run() {
			endCycle();
			// Reposts itself, so cycles run every second until halt removes the callback.
			handler.postDelayed(this, CYCLE_MILLIS);
		}
	};

	/**
	 * Gets the manager of this application.
	 */
	public static synchronized IBeaconManager getInstanceForApplication(Context context) {
		if (instance == null) {
			instance = new IBeaconManager();
		}
		return instance;
	}

	public void bind(IBeaconConsumer consumer) {
		consumers.add(consumer);
		// The connect callback runs at once, even for a consumer already in the set.
		consumer.onIBeaconServiceConnect();
	}

	public boolean isBound(IBeaconConsumer consumer) {
		return consumers.contains(consumer);
	}

	/**
	 * Unbinding the last consumer stops the scan.
	 */
	public void unBind(IBeaconConsumer consumer) {
		consumers.remove(consumer);
		if (consumers.isEmpty()) {
			halt();
		}
	}

	public void setMonitorNotifier(MonitorNotifier notifier) {
		monitorNotifier = notifier;
	}

	public void setRangeNotifier(RangeNotifier notifier) {
		rangeNotifier = notifier;
	}

	public void startMonitoringBeaconsInRegion(Region region) throws RemoteException {
		monitoredRegions.put(region.getUniqueId(), region);
		startScan();
	}

	public void startRangingBeaconsInRegion(Region region) throws RemoteException {
		rangedRegions.put(region.getUniqueId(), region);
		startScan();
	}

	public void stopScan() throws RemoteException {
		halt();
	}

	/**
	 * Stops the scan and forgets the regions.
	 */
	private void halt() {
		// Regions are cleared even when no scan is running. A later bind has to start monitoring
		// and ranging again.
		if (scanning) {
			BluetoothAdapter.getDefaultAdapter().stopLeScan(leScanCallback);
			handler.removeCallbacks(cycle);
			scanning = false;
		}
		rangedRegions.clear();
		monitoredRegions.clear();
		insideRegions.clear();
		cycleBeacons.clear();
	}

	private void startScan() {
		// A region added while scanning joins the running scan without restarting it.
		if (!scanning) {
			scanning = true;
			BluetoothAdapter.getDefaultAdapter().startLeScan(leScanCallback);
			handler.postDelayed(cycle, CYCLE_MILLIS);
		}
	}

	private void endCycle() {
		long now = SystemClock.elapsedRealtime();
		// The regions are copied so a notifier can add or remove regions during the loop.
		for (Region region : new ArrayList<>(rangedRegions.values())) {
			if (rangeNotifier != null) {
				rangeNotifier.didRangeBeaconsInRegion(beaconsIn(region), region);
			}
		}
		for (Region region : new ArrayList<>(monitoredRegions.values())) {
			String id = region.getUniqueId();
			if (!beaconsIn(region).isEmpty()) {
				// put returns the previous time, which is null only on the first sighting. So
				// enter fires once, until the region is left.
				Long lastSeen = insideRegions.put(id, now);
				if (lastSeen == null && monitorNotifier != null) {
					monitorNotifier.didEnterRegion(region);
					monitorNotifier.didDetermineStateForRegion(MonitorNotifier.INSIDE, region);
				}
			} else if (insideRegions.containsKey(id) && now - insideRegions.get(id) >= EXIT_MILLIS) {
				insideRegions.remove(id);
				if (monitorNotifier != null) {
					monitorNotifier.didExitRegion(region);
					monitorNotifier.didDetermineStateForRegion(MonitorNotifier.OUTSIDE, region);
				}
			}
		}
		// Cleared each cycle, so ranging reports only the beacons heard during the last cycle.
		cycleBeacons.clear();
	}

	private ArrayList<IBeacon> beaconsIn(Region region) {
		ArrayList<IBeacon> beacons = new ArrayList<>();
		for (IBeacon iBeacon : cycleBeacons.values()) {
			if (region.matchesIBeacon(iBeacon)) {
				beacons.add(iBeacon);
			}
		}
		return beacons;
	}
}
