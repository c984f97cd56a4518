package io.garleren.sdk.beacon;

import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.os.RemoteException;
import android.util.Log;

import io.garleren.sdk.engine.KATRequestAdvertPayload;
import io.garleren.sdk.network.GLEndPoints;
import io.garleren.sdk.network.GLPostReqAsync;
import io.garleren.sdk.network.GLRequest;
import io.garleren.sdk.network.GLRequestDone;
import io.garleren.sdk.network.GLResponse;
import io.garleren.sdk.utils.GLSystemInformation;

import java.util.ArrayList;
import java.util.Collection;
import java.util.ConcurrentModificationException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/*
 * Beacon Manager for the android SDK
 */
public class KATBeaconManager {
	private ArrayList<String> mBeaconTokens;
	/**
	 * Maps a beacon key to the number of ranging passes it has been missing; an entry is dropped
	 * once the count is 2 or more.
	 */
	private final HashMap<String, Integer> mExitBeacons = new HashMap<>();
	/**
	 * Beacons already reported as entered, keyed by uuid-major-minor, so each one is sent only
	 * once while it stays in range.
	 */
	private final HashMap<String, IBeacon> mEnterBeacons = new HashMap<>();
	private IBeaconManager iBeaconManager;
	private Context context;
	private String apiToken;
	private static KATBeaconManager instance;
	public boolean isApplicationOpen = false;
	
	// The monitor notifier
	private MonitorNotifier mMonitorNotifier = new MonitorNotifier() {
		@Override
		public void didEnterRegion(Region region) {
			Log.d("GarlerenSDK", "#Beacon enter region: " + region.getProximityUuid());
			// Action type 0 marks an enter; the exit callback below sends 1.
			sendRegionRequestToServer(region, 0);
		}

		@Override
		public void didExitRegion(Region region) {
			Log.d("GarlerenSDK", "#Beacon exit region: " + region.getUniqueId());
			sendRegionRequestToServer(region, 1);
		}

		@Override
		public void didDetermineStateForRegion(int state, Region region) {
			Log.d("GarlerenSDK", "#Beacon state for region: " + region.getUniqueId());
		}
	};
	
	// The range notifier, forwards ranged beacons to beaconSendRequests
	private RangeNotifier mRangeNotifier = new RangeNotifier() {
		@Override
		public void didRangeBeaconsInRegion(Collection<IBeacon> iBeacons, Region region) {
			
			beaconSendRequests(iBeacons, region);
			
		}
	};

	// The beacon consumer to bind to beacons.
	private IBeaconConsumer mBeaconConsumer = new IBeaconConsumer() {
		@Override
		public void onIBeaconServiceConnect() {
			iBeaconManager.setMonitorNotifier(mMonitorNotifier);
			// The notifiers are set before monitoring starts so the first events are not lost.
			iBeaconManager.setRangeNotifier(mRangeNotifier);

			// Loop trought all the tokens
			for (String token : mBeaconTokens){
				
				// Clean tokens
				String noDashStr = token.toLowerCase().replaceAll("[\\-\\s]", "");
				// Tokens that are not 32 hex-like characters after lowercasing and removing dashes
				// and whitespace are skipped. A standard dashed UUID of 36 characters becomes 32.
				if (noDashStr.length() != 32) continue;
				
				try {
					// The raw token is used as both the region id and the uuid. The cleaned form
					// only serves the length check.
					iBeaconManager.startMonitoringBeaconsInRegion(new Region(token, token, null, null));
				} catch (RemoteException beaconError) {
					Log.e("GarlerenSDK", "#Beacon beaconError: " + beaconError.getMessage());
				}
				
				// This is a separate try so a monitoring failure does not stop ranging of the same
				// region.
				try {
					iBeaconManager.startRangingBeaconsInRegion(new Region(token, token, null, null));
				} catch (RemoteException beaconError) {
					Log.e("GarlerenSDK", "#Beacon beaconError: " + beaconError.getMessage());
				}

			}
		}

		@Override
		public Context getApplicationContext() {
			return context.getApplicationContext();
		}

		@Override
		public void unbindService(
				ServiceConnection connection) {
			getApplicationContext().unbindService(connection);
		}

		@Override
		public boolean bindService(Intent intent,
				ServiceConnection connection, int mode) {
			return getApplicationContext().bindService(intent, connection, mode);
		}
	};

	protected KATBeaconManager(Context context) {
		this.context = context;
		iBeaconManager = IBeaconManager.getInstanceForApplication(context.getApplicationContext());
	}

	/**
	 * Gets the single instance of KATBeaconManager.
	 *
	 * @param context the context
	 * @return single instance of KATBeaconManager
	 */
	public static KATBeaconManager getInstance(Context context) {
		if (instance == null) {
			instance = new KATBeaconManager(context);
			// Settings are initialised only on first creation; a later call with a different
			// context changes neither the instance nor its settings.
			GLSystemInformation.initSettings(context);
		}
		return instance;
	}
	
	public String getApiToken() {
		return apiToken;
	}
	
	public void setApiToken(String apiToken) {
		this.apiToken = apiToken;
	}

	public void stop() {
		
		try {
			iBeaconManager.stopScan();
		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}
	
	
	/**
	 * Bind beacons. IMPORTANT NOTE : This method does nothing if the device can't use BLE.
	 *
     * @param beaconIDs the beacon ids
     * @param apiToken the api token
     */
    public void bindBeacons(ArrayList<String> beaconIDs, String apiToken) {

		// The device does support BLE
		if ((GLSystemInformation.canDoBle(context) && (context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE))) ){
		
			// The tokens and API token are stored only on devices with BLE, so the connect
			// callback never reads tokens that were never set.
			mBeaconTokens = beaconIDs;
			this.apiToken = apiToken;
			Log.d("GarlerenSDK", "#Beacon bind");
			
			// Binding twice is avoided; the service connect callback reads the latest token list.
			if (!iBeaconManager.isBound(mBeaconConsumer)) {
				iBeaconManager.bind(mBeaconConsumer);
			}
		}
	}
	
	
	/**
	 * Unbind beacons.
	 */
	public void unbindBeacons() {

		if (context == null) return;
		
		// The device does support BLE
		if (!(GLSystemInformation.canDoBle(context) && (context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)))){
			return;
		}
		
		PackageManager pkManager = context.getPackageManager();
		// Both permissions are needed before unbinding.
		if (! (pkManager.checkPermission("android.permission.BLUETOOTH", context.getPackageName()) == PackageManager.PERMISSION_GRANTED && 
			pkManager.checkPermission("android.permission.BLUETOOTH_ADMIN", context.getPackageName()) == PackageManager.PERMISSION_GRANTED)) {
			Log.d("GarlerenSDK", "YOU NEED TO ADD BLUETOOTH AND BLUETOOTH ADMIN PERMISSION IN THE MANIFEST");
			return;
		}

		// The device supports BLE and has the bluetooth permissions.
		Log.d("GarlerenSDK", "#Beacon unbind");

		if (iBeaconManager.isBound(mBeaconConsumer)) {
			iBeaconManager.unBind(mBeaconConsumer);
		}
		
	}

	// Sends enter requests for new beacons and tracks beacons that are no longer ranged
	private void beaconSendRequests(Collection<IBeacon> iBeacons,
			Region region) {
		// The incoming collection is copied so the loops below work over a fixed snapshot.
		ArrayList<IBeacon> beacons = new ArrayList<IBeacon>(iBeacons);
		
		// Send request, contains condition
		Iterator<IBeacon> itor = beacons.iterator();
		while (itor.hasNext()) {
			IBeacon beacon = itor.next();
			String generatedKey = keyForBeacon(beacon);
			if (!mEnterBeacons.containsKey(generatedKey)) {
				sendBeaconRequestToServer(beacon, region, 0);
				mEnterBeacons.put(generatedKey, beacon);
				Log.d("GarlerenSDK", "#Make send " + generatedKey);
			}
			// A zero RSSI is not counted as a sighting, so that beacon keeps aging toward removal.
			if (beacon.getRssi() != 0 && mExitBeacons.containsKey(generatedKey)) {
				mExitBeacons.remove(generatedKey);
			}
		}
		
		// Mark beacons that are no longer ranged
		try {
			Iterator<Map.Entry<String, IBeacon>> enterIt = mEnterBeacons.entrySet().iterator();
			while (enterIt.hasNext()) {
				Map.Entry<String, IBeacon> pairs = enterIt.next();
				IBeacon enteredBeacon = pairs.getValue();
				String generatedKey = keyForBeacon(enteredBeacon);
				boolean isActive = false;
				for (IBeacon beacon : beacons) {
					if (generatedKey.equalsIgnoreCase(keyForBeacon(beacon))) {
						isActive = true;
						break;
					}
				}

				if (!isActive && !mExitBeacons.containsKey(generatedKey)) {
					// A beacon that drops out starts at 0 and counts up once per missed pass, so
					// it is cleared only after several missed ranging passes.
					mExitBeacons.put(generatedKey, 0);
				}
			}

			// Check for dead beacons
			Iterator<Map.Entry<String, Integer>> it = mExitBeacons.entrySet().iterator();
			while (it.hasNext()) {
				Map.Entry<String, Integer> pairs = it.next();
				String beaconId = pairs.getKey();
				Integer count = pairs.getValue();
				// When an entry is removed from both maps, the next sighting of that beacon sends
				// a fresh enter request.
				if (count >= 2) {
					it.remove();
					mEnterBeacons.remove(beaconId);
				} else {
					if (count < 2) {
						// Putting a value for an existing key during iteration does not change the
						// map's structure, so the iterator stays valid.
						mExitBeacons.put(beaconId, count + 1);
					}
				}
			}
		} catch (ConcurrentModificationException e) { }
		
	}

	// Regenerate a key based on the beacons uui and major/minor
	private String keyForBeacon(IBeacon beacon){
		// Major and minor tell apart beacons that share one uuid, e.g. "abc-1-7" and "abc-1-8".
		return beacon.getProximityUuid() + "-" + beacon.getMajor() + "-" + beacon.getMinor();
	}

	// Make a request to the server with a custom beacon
	private void sendBeaconRequestToServer(IBeacon beacon, Region region, int actionType){
		
		KATRequestAdvertPayload requestBeaconRegion = new KATRequestAdvertPayload(context);
		requestBeaconRegion.setAccuracy((float) beacon.getAccuracy());
		requestBeaconRegion.setActionType(actionType);
		requestBeaconRegion.setMajor(beacon.getMajor());
		requestBeaconRegion.setMinor(beacon.getMinor());
		requestBeaconRegion.setProximity(beacon.getProximity());
		// The region uuid is upper-cased so region ids match in server events.
		requestBeaconRegion.setRegionId(region.getProximityUuid().toUpperCase());
		requestBeaconRegion.setRssi(beacon.getRssi());
		
		// State 0 is sent while the app is open and 2 otherwise; the flag is set from outside this
		// class.
		requestBeaconRegion.setState(isApplicationOpen ? 0 : 2);
		
		// Send request
		sendRequest(requestBeaconRegion);
		
	}
	
	// Request to send when the state of a region changes
	private void sendRegionRequestToServer(Region region, int actionType){
		KATRequestAdvertPayload requestBeaconRegion = new KATRequestAdvertPayload(context);
		requestBeaconRegion.setActionType(actionType);
		// Regions built from tokens carry null major and minor, so 0 is sent for them.
		requestBeaconRegion.setMajor(region.getMajor() != null ? region.getMajor() : 0);
		requestBeaconRegion.setMinor(region.getMinor() != null ? region.getMinor() : 0);
		requestBeaconRegion.setRegionId(region.getProximityUuid().toUpperCase());
		
		requestBeaconRegion.setState(isApplicationOpen ? 0 : 2);
		
		// Send request
		sendRequest(requestBeaconRegion);
		
	}
	
	// Push a request to the server based on the payload
	private void sendRequest(KATRequestAdvertPayload payload) {

		// Build URL
		String beaconAdvertBaseURL = GLEndPoints.baseURL(context) + "/collect/event/";

		// Make request
		GLRequest requestObject = new GLRequest(payload, beaconAdvertBaseURL, null);
		// Both callbacks are empty, so request results are ignored and failed events are not
		// retried.
		GLPostReqAsync request = new GLPostReqAsync(apiToken, new GLRequestDone() {

			@Override
			public void GLRequestSuccess(GLResponse response) {
			}

			@Override
			public void GLRequestFailed(int errorCode, String error) {
			}
		});
		request.execute(requestObject);
	
	}
	
}
