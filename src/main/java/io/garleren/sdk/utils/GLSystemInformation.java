/*
 * Collects device facts and keeps the advertising id and location state in static fields that
 * other code reads. Each initSettings overload loads saved values on a worker thread and then asks
 * Google Play services for advertising id info. On success getAdIdThreadFinished overwrites the
 * fields and saves them through GLSharedPreferences; on failure the saved values stay. Until that
 * thread finishes, the fields still hold their initial or earlier values. setHasForcedIpOnly makes
 * the location permission check fail for later calls.
 */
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

public class GLSystemInformation {
    /**
     * Null until a worker thread loads a saved id, a trackId is given, or Play services returns
     * one.
     */
    public static String advertId = null;
    /**
     * False until initSettings loads the saved flag, whose own default is true.
     */
    public static boolean advertIdEnabled = false;
    public static boolean locationEnabled = false;
    private static boolean forceIpOnly = false;

    public static String PUB_SSL_KEY =
            "30820122300d06092a864886f70d01010105000382010f003082010a0282010100bba3e920ec212145e553fa1831981848e799203378c713254109d787444472f4eaae47b792c3eeb6c8fa89d7d844d944994f4c72fcd1a3415d53af62125aba0dacfb7edc67048a16819e366162031780583fc4ee08976fa94e215828a3f801acf58c7d4d74e6eb8950acd9b0ae347a5a1e242c11d3c57bd607e3916435c2d22e848ff610f477dc5ad40473b361d23655237382a695c9b23c5a3fb4d6cb86e78bb12e8802dd4111e4bb6de72a1ff5d4a81db54e36d6431dbec95b5afaf1c8827444a9a62ce67dcd46d31e200d6bda23b8b042a2e87c4e3ebbe84afb6bc099966377089f4dfb594131eea36a5be5539f91c7d5ac87d59ef772fd4f29313785ddc70203010001";

    public static String getDeviceName(){
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        // startsWith is case-sensitive: with manufacturer "foo", model "foo 5" gives "Foo 5",
        // while model "Z2" gives "Foo Z2".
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
        // Null or empty input yields an empty string instead of throwing.
        if (s == null || s.length() == 0) {
            return "";
        }
        char first = s.charAt(0);
        if (Character.isUpperCase(first)) {
            return s;
        } else {
            // Only the first character changes, so "foo bar" becomes "Foo bar".
            return Character.toUpperCase(first) + s.substring(1);
        }
    }

    public static int advertIdDelay(){
        // A known id, whether saved or given as a trackId, gives 500; no id yet gives 1000.
        if(advertId != null) {
            return 500;
        }else{
            return 1000;
        }
    }

    /**
     * initSettings
     */
    public static void initSettings(final Context context) {
        // getAdvertisingIdInfo blocks and throws when it is called on the main thread, so the
        // lookup runs on a thread of its own.
        final Thread adIdThread = new Thread(new Runnable() {
            AdvertisingIdClient.Info adInfo = null;
            public void run() {
                // Saved values are loaded first, so the fields hold usable data even when the
                // lookup below fails.
                advertId = GLSharedPreferences.getAdvertId(context);
                advertIdEnabled = GLSharedPreferences.getAdvertIdEnabled(context);
                // Unlike the trackId overload, this takes only the system setting into account and
                // ignores location permission and forceIpOnly.
                locationEnabled = GLSystemInformation.isLocationEnabled(context);
                try {
                    // Any failure, such as Play services being unavailable, leaves adInfo null,
                    // and the loaded values stay as they are.
                    adInfo = AdvertisingIdClient.getAdvertisingIdInfo(context.getApplicationContext());
                } catch (Exception ex) {
                }
                GLSystemInformation.getAdIdThreadFinished(adInfo, context);

            }
        });
        adIdThread.start();
    }

    private static void getAdIdThreadFinished(AdvertisingIdClient.Info adInfo, Context context) {
        if (adInfo != null) {
            advertId = adInfo.getId();
            // Limit Ad Tracking being on means the id may not be used, so the flag is stored
            // inverted.
            advertIdEnabled = !adInfo.isLimitAdTrackingEnabled();
            GLSharedPreferences.saveAdvertId(context, advertId);
            GLSharedPreferences.saveAdvertIdEnabled(context, advertIdEnabled);
        }
    }

    public static void initSettings(final Context context,final String trackId){
        // Set before the thread starts, so callers can see the given id at once instead of waiting
        // for the lookup.
        if(trackId != null) {
            advertId = trackId;
        }
        Thread getAdIdThread = new Thread(new Runnable() {
            public void run() {
                // A given trackId always wins over the saved id.
                if(trackId != null){
                    advertId = trackId;
                } else {
                    advertId = GLSharedPreferences.getAdvertId(context);
                }
                advertIdEnabled = GLSharedPreferences.getAdvertIdEnabled(context);
                // Location counts as enabled only when the system setting is on and a location
                // permission is held. isLocationEnabled also writes the field, but this combined
                // result replaces that value.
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

    private static void getAdIdThreadFinished(AdvertisingIdClient.Info adInfo,Context context,String trackId){
        if (adInfo != null) {
            // With a trackId, that id is what gets saved in place of the platform id, while the
            // limit flag still comes from the platform.
            if(trackId != null) {
                advertId = trackId;
            }else {
                advertId = adInfo.getId();
            }
            advertIdEnabled = !adInfo.isLimitAdTrackingEnabled();
            GLSharedPreferences.saveAdvertId(context,advertId);
            GLSharedPreferences.saveAdvertIdEnabled(context,advertIdEnabled);
        }else{
            // On failure nothing is saved; only the in-memory id is set to trackId again.
            if(trackId != null) {
                advertId = trackId;
            }
        }
    }

    // returns -1 without permission, 0 unknown/none, 1 wifi, 2 mobile
    public static int getConnectionType(Context context) {
        final PackageManager pm = context.getPackageManager();
        int hasPerm = pm.checkPermission(
                Manifest.permission.ACCESS_NETWORK_STATE,
                context.getPackageName());
        // Without ACCESS_NETWORK_STATE the ConnectivityManager calls below would throw a
        // SecurityException, so -1 is returned before they run.
        if (hasPerm != PackageManager.PERMISSION_GRANTED) {
            // Permission not granted
            return -1;
        }
        ConnectivityManager cm = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo wifi = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        NetworkInfo mobile = cm
                .getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
        // Wi-Fi is checked first, so a device connected on both networks reports 1, and a link
        // that is still connecting already counts.
        if (wifi != null && wifi.isConnectedOrConnecting())
            return 1;
        if (mobile != null && mobile.isConnectedOrConnecting())
            return 2;
        return 0;
    }

    private static boolean isLocationEnabled(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // Stays 0 if the setting is missing, and 0 equals LOCATION_MODE_OFF, so a missing
            // setting reads as disabled.
            int locationMode = 0;
            try {
                locationMode = Settings.Secure.getInt(context.getContentResolver(),Settings.Secure.LOCATION_MODE);
            } catch (Settings.SettingNotFoundException e) {
                e.printStackTrace();
            }
            // The static field is updated here as well as returned.
            locationEnabled = locationMode != Settings.Secure.LOCATION_MODE_OFF;
            return locationEnabled;
        }
        else {
            String locationProviders = Settings.Secure.getString(context.getContentResolver(),Settings.Secure.LOCATION_PROVIDERS_ALLOWED);
            // Before KitKat, location counts as on when the list of allowed providers is neither
            // null nor empty.
            locationEnabled = !TextUtils.isEmpty(locationProviders);
            return locationEnabled;
        }
    }

    public static boolean hasForcedIpOnly(){
        return forceIpOnly;
    }

    /**
     * Affects only later hasLocationPermission calls; a locationEnabled value that initSettings
     * has already stored is not recomputed.
     */
    public static void setHasForcedIpOnly(boolean toggle){
        forceIpOnly = toggle;
    }

    public static boolean hasLocationPermission(Context context){
        if (forceIpOnly){
            return false;
        }
        // Either the fine or the coarse permission is enough.
        if((ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) || (ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED)) {
            return true;
        }else{
            return false;
        }
    }

    public static boolean isGenerallySupported(){
        // True from API 17 (Jelly Bean MR1) upward.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1;
    }

    /**
     * Bluetooth LE scanning came with API 18.
     */
    public static boolean canDoBle(Context context){
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2;
    }
}
