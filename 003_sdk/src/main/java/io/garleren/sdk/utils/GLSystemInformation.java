package io.garleren.sdk.utils;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;

import androidx.core.app.ActivityCompat;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;

/**
 * Device facts kept in static fields, filled partly on a background thread by initSettings.
 */
public class GLSystemInformation {
    public static String advertId = null;
    public static boolean advertIdEnabled = false;
    public static boolean locationEnabled = false;
    private static boolean forceIpOnly = false;

    public static String getDeviceName(){
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        if (model.startsWith(manufacturer)) {
            return capitalize(model);
        } else {
            return capitalize(manufacturer) + " " + model;
        }
    }
    public static String getDeviceId(){
        return "android_id";
    }
    public static String getApiVersion(){
        return "3.1.3";
    }

    private static String capitalize(String s) {
        if (s == null || s.length() == 0) {
            return "";
        }
        char first = s.charAt(0);
        if (Character.isUpperCase(first)) {
            return s;
        } else {
            return Character.toUpperCase(first) + s.substring(1);
        }
    }

    /**
     * A shorter wait applies once an advertising id is already known.
     */
    public static int advertIdDelay(){
        if(advertId != null) {
            return 500;
        }else{
            return 1000;
        }
    }

    /**
     * A non-null trackId always wins over both the stored and the platform advertising id. It is
     * set here at once so readers see it before the thread runs.
     */
    public static void initSettings(final Context context,final String trackId){
        if(trackId != null) {
            advertId = trackId;
        }
        // The advertising id lookup blocks, so it has to run off the calling thread; the statics
        // are written from that thread without synchronization.
        Thread getAdIdThread = new Thread(new Runnable() {
            public void run() {
                if(trackId != null){
                    advertId = trackId;
                } else {
                    advertId = GLSharedPreferences.getAdvertId(context);
                }
                advertIdEnabled = GLSharedPreferences.getAdvertIdEnabled(context);
                // Computing this also writes locationEnabled inside isLocationEnabled, and the
                // combined result then overwrites it.
                locationEnabled = isLocationEnabled(context) && hasLocationPermission(context);
                AdvertisingIdClient.Info adInfo = null;
                try {
                     adInfo = AdvertisingIdClient.getAdvertisingIdInfo(context.getApplicationContext());
                }catch (Exception ex){
                    // no advertising id available; stored values are kept
                }
                getAdIdThreadFinished(adInfo,context,trackId);
            }
        });
        getAdIdThread.start();
    }

    /**
     * Values are persisted only when the platform lookup succeeded; otherwise the values loaded
     * from preferences are kept as they are.
     */
    private static void getAdIdThreadFinished(AdvertisingIdClient.Info adInfo,Context context,String trackId){
        if (adInfo != null) {
            if(trackId != null) {
                advertId = trackId;
            }else {
                advertId = adInfo.getId();
            }
            // Limit-ad-tracking on means the id is reported as disabled.
            advertIdEnabled = !adInfo.isLimitAdTrackingEnabled();
            GLSharedPreferences.saveAdvertId(context,advertId);
            GLSharedPreferences.saveAdvertIdEnabled(context,advertIdEnabled);
        }else{
            if(trackId != null) {
                advertId = trackId;
            }
        }
    }

    /**
     * Returns 1 for wifi, 2 for the mobile DUN network, 0 for neither and -1 without the network
     * state permission.
     */
    public static int getConnectionType(Context context){
        PackageManager pm = context.getPackageManager();
        int hasPerm = pm.checkPermission("android.permission.ACCESS_NETWORK_STATE", context.getPackageName());
        if(hasPerm == PackageManager.PERMISSION_GRANTED){
            ConnectivityManager connMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo wifi = connMgr.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
            NetworkInfo mobile = connMgr.getNetworkInfo(ConnectivityManager.TYPE_MOBILE_DUN);
            // Relies on getNetworkInfo returning non-null for both types; a null here would throw.
            if (wifi.isConnectedOrConnecting()) {
                return 1;
            }else if(mobile.isConnectedOrConnecting()){
                return 2;
            }else {
                return 0;
            }
        }else{
            return -1;
        }
    }

    private static boolean isLocationEnabled(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            int locationMode = 0;
            try {
                // If the setting is missing, mode stays 0, which counts as off.
                locationMode = Settings.Secure.getInt(context.getContentResolver(),Settings.Secure.LOCATION_MODE);
            } catch (Settings.SettingNotFoundException e) {
                e.printStackTrace();
            }
            locationEnabled = locationMode != Settings.Secure.LOCATION_MODE_OFF;
            return locationEnabled;
        }
        else {
            // Pre-KitKat: location counts as on when any provider is allowed.
            String locationProviders = Settings.Secure.getString(context.getContentResolver(),Settings.Secure.LOCATION_PROVIDERS_ALLOWED);
            locationEnabled = !TextUtils.isEmpty(locationProviders);
            return locationEnabled;
        }
    }

    public static boolean hasForcedIpOnly(){
        return forceIpOnly;
    }

    public static void setHasForcedIpOnly(boolean toggle){
        forceIpOnly = toggle;
    }

    public static boolean hasLocationPermission(Context context){
        // IP-only mode reports no location permission even when it has been granted.
        if (forceIpOnly){
            return false;
        }
        // Either fine or coarse permission is enough.
        if((ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) || (ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED)) {
            return true;
        }else{
            return false;
        }
    }

    public static boolean isGenerallySupported(){
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1;
    }
}
