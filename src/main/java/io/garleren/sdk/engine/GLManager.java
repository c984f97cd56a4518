package io.garleren.sdk.engine;

import android.content.Context;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationAvailability;
import com.google.android.gms.location.LocationServices;

import io.garleren.sdk.audience.GLAudienceManager;
import io.garleren.sdk.utils.GLSharedPreferences;
import io.garleren.sdk.utils.GLSystemInformation;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Handles the GarlerenSDK
 */
public final class GLManager implements GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener {
    /**
     * Static and public, so it applies to every audience manager and is read on every audience
     * call.
     */
    public static boolean disableCaching;

    private static GoogleApiClient mGoogleApiClient;
    private static Location mLastLocation;
    private static Location mMockLocation;
    private static GLAudienceManager mGLAudienceManager;
    private boolean geotagCallRequested;
    private GLEvent mCallbackContext;
    private int mGeoFixDecimals = 5;
    private Context context;

    //for singleton practice
    private static GLManager instance = null;

    /**
     * Constructor to create the instance of the GarlerenSDK
     */
    private GLManager() {}

    /**
     * Constructor to create the instance of the GarlerenSDK and set the api token
     * @param context context
     * @param apiToken the api token
     * @param forceIpOnly an override for geo to make the SDK ignore geo even when permitted
     */
    private GLManager(Context context, String apiToken, boolean forceIpOnly) {
        // This constructor configures the shared instance, not the object being built, which stays
        // unconfigured.
        GLManager.getInstance().init(context, apiToken, forceIpOnly);
        Log.e("GarlerenSDK Error", "Please use getInstance() and configure() instead");
    }

    /**
     * getInstance
     * @return the SDK
     */
    public static synchronized GLManager getInstance() {
        if (instance == null) {
            instance = new GLManager();
        }
        return instance;
    }

    /**
     * Flattens every value list into one list; keys are dropped and duplicates across keys are
     * kept.
     */
    public static ArrayList<String> mapToArrayList(HashMap<String, ArrayList<String>> kv) {
        ArrayList<String> values = new ArrayList<>();
        for (Map.Entry<String, ArrayList<String>> entry : kv.entrySet()) {
            values.addAll(entry.getValue());
        }
        return values;
    }

    public static String map2QueryString(HashMap<String, ArrayList<String>> kv) {
        ArrayList<String> key_value = new ArrayList<>();
        for (Map.Entry<String, ArrayList<String>> entry : kv.entrySet()) {
            String key = entry.getKey();
            ArrayList<String> values = entry.getValue();
            String line = "";
            for (String v : values) {
                // Each value adds its own key=value pair; keys with empty lists are left out.
                line = (line.equals("") ? "" : line + "&") + key + "=" + Uri.encode(v);
            }
            if (!line.equals("")) {
                key_value.add(line);
            }
        }
        return TextUtils.join("&", key_value);
    }

    /**
     * init
     *
     * The SDK will request the location and consider 90 seconds before updating location based on the new location
     * @param context context
     * @param apiToken the api token
     */
    public void init(Context context, String apiToken) {
        this.init(context, apiToken, false, 90);
    }

    /**
     * init
     * @param context context
     * @param apiToken the api token
     * @param forceIpOnly an override for geo to make the SDK ignore geo even when permitted
     */
    public void init(Context context, String apiToken, boolean forceIpOnly) {
        this.init(context, apiToken, forceIpOnly, 90);
    }

    /**
     * init
     * @param context context
     * @param apiToken the api token
     * @param forceIpOnly an override for geo to make the SDK ignore geo even when permitted
     * @param tagCacheExpireSeconds Control the amount of time between audience callbacks and location requests in seconds
     */
    public void init(final Context context, final String apiToken, boolean forceIpOnly, int tagCacheExpireSeconds) {
        // The application context is kept so that no Activity is held past its lifetime by this
        // singleton.
        this.context = context.getApplicationContext();
        //set forceIpOnly
        setForceIpOnly(forceIpOnly);
        //store static keys to shared prefs
        Thread prefsThread = new Thread(new Runnable() {
            @Override
            public void run() {
                GLSharedPreferences.saveEntry(context, apiToken);
                GLSharedPreferences.getSharedPreferencesUrls(context);
            }
        });
        prefsThread.start();
        try {
            // Replaces the static audience manager, so calling init again changes the token and
            // expiry for later requests.
            mGLAudienceManager = new GLAudienceManager(apiToken, tagCacheExpireSeconds);
        } catch (Exception e) {
            Log.e("GarlerenSDK Error", e.getMessage());
        }

        //initialise GLSettings
        GLSystemInformation.initSettings(context);
    }

    /**
     * set callback context.
     * @param callbackContext GLEvent implementation
     */
    public void setGarlerenTagsCallback(GLEvent callbackContext) {
        mCallbackContext = callbackContext;
    }

    /**
     * we round GeoFix, set desired max decimals here
     * @param maxGeoFixDecimals
     */
    public void setGeoFixDecimals(int maxGeoFixDecimals) {
        mGeoFixDecimals = maxGeoFixDecimals;
    }

    /**
     * buildGoogleApiClient
     */
    protected synchronized void buildGoogleApiClient() {
        // Without fine location permission, or with IP-only forced, no location client is built
        // and mLastLocation stays as it was.
        if(!GLSystemInformation.hasLocationPermission(context)) {
            return;
        }
        if (mGoogleApiClient == null) {
            mGoogleApiClient = new GoogleApiClient.Builder(context)
                    .addConnectionCallbacks(this)
                    .addOnConnectionFailedListener(this)
                    .addApi(LocationServices.API)
                    .build();
        }
        if (mGoogleApiClient.isConnected()) {
            if (mGoogleApiClient.hasConnectedApi(LocationServices.API)) {
                mLastLocation = updatedLocation();
            } else {
                // Connected without the location API, so reconnect to get it.
                mGoogleApiClient.reconnect();
            }
        } else {
            mGoogleApiClient.connect();
        }
    }

    /**
     * getGarlerenTags
     *
     * Sends a request for the most up to date Garleren Tags. After the request is complete the callback is notified of the response.
     */
    public void getGarlerenTags() {
        if(!GLSystemInformation.isGenerallySupported()) {
            Log.e("GarlerenSDK Info", "This call requires >=4.2");
            return;
        }
        buildGoogleApiClient();
        // When a location is expected but not yet known and the client is still connecting, the
        // request is deferred until a connection callback fires; otherwise it goes out right away,
        // with or without a location.
        if (mLastLocation == null && GLSystemInformation.hasLocationPermission(context) && !mGoogleApiClient.isConnected()) {
            geotagCallRequested = true;
        } else {
            executeAudiencesAndGeotags();
        }
    }

    /**
     * getCachedGarlerenTags
     *
     * synchronous function to get cached audiences
     */
    public HashMap<String, ArrayList<String>> getCachedGarlerenTags() {
        // Returns what was last saved, or whatever the preferences helper gives when nothing was
        // saved; no request is made.
        return GLSharedPreferences.getAudienceResponseMap(context);
    }

    /**
     * executeAudiencesAndGeotags
     */
    private void executeAudiencesAndGeotags() {
        // Cleared first so that a later connection callback does not send a second request for the
        // same call.
        geotagCallRequested = false;
        if(GLSystemInformation.advertId != null) {
            mGLAudienceManager.getAudiences(context.getApplicationContext(), mLastLocation, mCallbackContext, mGeoFixDecimals);
            Log.d("GarlerenSDK", "getAudiencesAndGeotags");
        } else {
            try {
                // Handler() binds to the calling thread's Looper; on a thread without one it
                // throws, which is caught and logged here.
                Handler handler = new Handler();
                // The advertising id is fetched on a background thread by initSettings, so the
                // request waits for that fetch.
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        mGLAudienceManager.getAudiences(context, mLastLocation, mCallbackContext, mGeoFixDecimals);
                        Log.d("GarlerenSDK", "getAudiencesAndGeotags delayed");
                    }
                }, GLSystemInformation.advertIdDelay());
            } catch (Exception error) {
                Log.e("GarlerenSDK Error", error.getMessage());
            }
        }
    }

    @Override
    public void onConnected(Bundle bundle) {
        Log.d("GarlerenSDK","ApiClient onConnected");
        mLastLocation = updatedLocation();
        if (geotagCallRequested) {
            executeAudiencesAndGeotags();
        }
    }

    @Override
    public void onConnectionSuspended(int cause) {
        Log.e("GarlerenSDK Error","ApiClient onConnectionSuspended");
        // Suspension and failure still send the deferred request, without a location, so the
        // caller always gets an answer.
        if (geotagCallRequested) {
            executeAudiencesAndGeotags();
        }
    }

    @Override
    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {
        Log.e("GarlerenSDK Error","ApiClient onConnectionFailed");
        if (geotagCallRequested) {
            executeAudiencesAndGeotags();
        }
    }

    /**
     * setMockLocation
     * @param location Android Location Object
     */
    public void setMockLocation(Location location) {
        mMockLocation = location;
    }

    /**
     * setForceIpOnly
     * @param forceIpOnly an override for geo to make the SDK ignore geo even when permitted
     */
    public void setForceIpOnly(boolean forceIpOnly) {
        GLSystemInformation.setHasForcedIpOnly(forceIpOnly);
    }

    //location handling
    private Location updatedLocation() {
        // Forced IP-only wins over a mock location, so a mock is ignored while it is set.
        if(GLSystemInformation.hasForcedIpOnly()) {
            return null;
        }

        if(null != mMockLocation) {
            return mMockLocation;
        }

        if (mGoogleApiClient != null) {
            LocationAvailability la = LocationServices.FusedLocationApi.getLocationAvailability(mGoogleApiClient);
            if(la.isLocationAvailable()) {
                return LocationServices.FusedLocationApi.getLastLocation(mGoogleApiClient);
            }
        }
        return null;
    }
}
