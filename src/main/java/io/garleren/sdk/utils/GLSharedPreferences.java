/*
 * Keeps SDK settings as key-value pairs in a private SharedPreferences file, which any accessor
 * opens on first use and caches in a static field. Each getter reads one key with a fixed default.
 * Each saver writes one key through apply(), which updates the in-memory copy at once and writes
 * to disk in the background, so a read right after a save already sees the new value. The audience
 * response map is stored as a JSON string that Gson writes and parses.
 */
package io.garleren.sdk.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

public class GLSharedPreferences {

    private static final String GL_ENTRY = "GLEntryString";
    private static final String GL_ADVERT_ID = "GLAdvertIdString";
    private static final String GL_ADVERT_ID_ENABLED = "GLAdvertIdEnabledBoolean";
    private static final String GL_LAST_AUDIENCE_UPDATE = "GLLastAudienceUpdate";
    private static final String GL_AUDIENCE_RESPONSE_MAP = "GLAudienceResponseMap";
    private static final String GL_SERVICE_URL = "GLServiceURLString";

    private static final String DOMAIN = "com.garleren.sdk.v5";
    private static final String DOMAIN_URLS = "com.garleren.sdk.v5.urls";
    /**
     * Both cached files are opened with whichever Context reaches the getter first, and later
     * Context arguments are ignored for the rest of the process.
     */
    private static SharedPreferences sharedPref = null;
    private static SharedPreferences sharedPrefUrls = null;

    public static String getServiceURL(Context context){
        SharedPreferences prefs = getSharedPreferences(context);
        // Null when no URL was ever saved, in which case GLEndPoints.baseURL falls back to its
        // built-in default.
        return prefs.getString(GL_SERVICE_URL,null);
    }

    public static void saveServiceURL(Context context,String entry){
        SharedPreferences prefs = getSharedPreferences(context);
        prefs.edit().putString(GL_SERVICE_URL,entry).apply();
    }

    public static HashMap<String, ArrayList<String>> getAudienceResponseMap(Context context){
        SharedPreferences prefs = getSharedPreferences(context);
        // When nothing has been saved the string is null, and Gson then returns null, so callers
        // get null rather than an empty map.
        String json = prefs.getString(GL_AUDIENCE_RESPONSE_MAP,null);
        Gson gson = new Gson();
        return (HashMap<String, ArrayList<String>>) gson.fromJson(json,HashMap.class);
    }

    public static void saveAudienceResponseMap(Context context, HashMap<String,ArrayList<String>> response){
        SharedPreferences prefs = getSharedPreferences(context);
        Gson gson = new Gson();
        // The whole map is written as one JSON string, so each save replaces the previous map
        // instead of merging with it.
        String json = gson.toJson(response);
        prefs.edit().putString(GL_AUDIENCE_RESPONSE_MAP,json).apply();
    }

    protected static Boolean getAdvertIdEnabled(Context context){
        SharedPreferences prefs = getSharedPreferences(context);
        // Defaults to true, so tracking counts as allowed until a limit flag has been saved.
        return prefs.getBoolean(GL_ADVERT_ID_ENABLED,true);
    }

    protected static void saveAdvertIdEnabled(Context context, Boolean entry){
        SharedPreferences prefs = getSharedPreferences(context);
        prefs.edit().putBoolean(GL_ADVERT_ID_ENABLED,entry).apply();
    }

    public static Date getLastAudienceUpdateDate(Context context) {
        SharedPreferences prefs = getSharedPreferences(context);
        // If the key was never set this is time 0, so any interval measured from this date comes
        // out very long.
        return new Date(prefs.getLong(GL_LAST_AUDIENCE_UPDATE, 0));
    }

    public static void setLastAudienceUpdateDate(Context context, Date entry) {
        SharedPreferences prefs = getSharedPreferences(context);
        // entry must not be null; only its millisecond value is kept, so the Date read back equals
        // it by time only.
        prefs.edit().putLong(GL_LAST_AUDIENCE_UPDATE, entry.getTime()).apply();
    }

    public static String getAdvertId(Context context){
        SharedPreferences prefs = getSharedPreferences(context);
        return prefs.getString(GL_ADVERT_ID,null);
    }

    public static void saveAdvertId(Context context,String entry){
        SharedPreferences prefs = getSharedPreferences(context);
        // A null entry removes the key, so getAdvertId returns null again.
        prefs.edit().putString(GL_ADVERT_ID,entry).apply();
    }

    public static void saveEntry(Context context,String entry){
        SharedPreferences prefs = getSharedPreferences(context);
        prefs.edit().putString(GL_ENTRY,entry).apply();
    }

    /**
     * A separate file from the main settings; the service URL is kept in the main file, not in
     * this one.
     */
    public static synchronized SharedPreferences getSharedPreferencesUrls(Context context){
        if(sharedPrefUrls == null){
            sharedPrefUrls = context.getSharedPreferences(DOMAIN_URLS, Context.MODE_PRIVATE);
        }
        return sharedPrefUrls;
    }

    /**
     * synchronized so that the null check and the assignment happen together, even when a worker
     * thread and the caller reach this at the same time.
     */
    private static synchronized SharedPreferences getSharedPreferences(Context context){
        if(sharedPref == null){
            sharedPref = context.getSharedPreferences(DOMAIN, Context.MODE_PRIVATE);
        }
        return sharedPref;
    }

}
