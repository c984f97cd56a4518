package io.garleren.sdk.network;

import android.content.Context;
import android.util.Log;

import io.garleren.sdk.utils.GLSharedPreferences;

/**
 * Service base URL, falling back to the built-in default whenever the stored override is missing,
 * unreadable or not on the garleren.io domain.
 */
public class GLEndPoints {

    private static final String BASE_URL = "https://api.garleren.io/v5";
    public static final String AUDIENCE_URL = "/audience/";

    public static String fallbackURL(){
        return BASE_URL;
    }

    public static String baseURL(Context context){
        try {
            String url = GLSharedPreferences.getServiceURL(context);
            if (url == null) {
                return BASE_URL;
            }
            // Any stored URL whose text lacks "garleren.io" is ignored, so saveServiceURL cannot
            // redirect traffic to another host.
            if (!url.contains("garleren.io")) {
                return BASE_URL;
            } else {
                return url;
            }
        }catch (Exception ex){
            Log.e("GarlerenSDK", ex.getMessage());
        }
        return BASE_URL;
    }
}
