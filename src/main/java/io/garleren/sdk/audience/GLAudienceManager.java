/*
 * Fetches audience tags for a callback, answering from a map cached in shared preferences while
 * the last stored update is younger than the expiry, and otherwise posting a request that carries
 * the location rounded to the requested decimals. A success with a non-empty mapping goes to the
 * callback and is cached with its timestamp, which later calls check. A returned service URL is
 * saved, and failures go to the callback's error method.
 */
package io.garleren.sdk.audience;

import android.content.Context;
import android.location.Location;
import android.util.Log;

import io.garleren.sdk.engine.GLEvent;
import io.garleren.sdk.engine.GLManager;
import io.garleren.sdk.network.GLEndPoints;
import io.garleren.sdk.network.GLPostReqAsync;
import io.garleren.sdk.network.GLRequest;
import io.garleren.sdk.network.GLRequestDone;
import io.garleren.sdk.network.GLRequestPayload;
import io.garleren.sdk.network.GLResponse;
import io.garleren.sdk.utils.GLSharedPreferences;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.concurrent.TimeUnit;

public class GLAudienceManager {

    private String apiToken;
    private int tagCacheExpireSeconds;

    public GLAudienceManager(String token, int expire){
        apiToken = token;
        // Expiry is capped at 90 seconds, so 300 becomes 90. Zero or less means every call goes to
        // the network, since the age in seconds is never negative here.
        tagCacheExpireSeconds = Math.min(expire, 90);
    }

    /**
     * Scales, rounds and scales back; for example, 52.123456 with n=5 becomes 5212345.6, then
     * 5212346, then 52.12346.
     */
    private static double roundToN(double value, int n) {
        double scale = Math.pow(10, n);
        value = value * scale;
        value = Math.round(value);
        return value / scale;
    }

    public void getAudiences(final Context context, Location location, final GLEvent callback, int maxGeoFixDecimals) {
        if(callback == null) {
            return;
        }
        //cache
        final Date now = new Date();
        long diffInMs = now.getTime() - GLSharedPreferences.getLastAudienceUpdateDate(context).getTime();
        if(GLManager.disableCaching) Log.d("GarlerenSDK", "#Caching disabled, please enable for production - Garleren");
        // A stored date equal to now or later gives a diff of zero or less and skips the cache. A
        // missing cached map also falls through to the request.
        if(!GLManager.disableCaching && diffInMs > 0 && TimeUnit.MILLISECONDS.toSeconds(diffInMs) < tagCacheExpireSeconds) {
            HashMap<String, ArrayList<String>> tags = GLSharedPreferences.getAudienceResponseMap(context);
            if(tags != null) {
                callback.garlerenTagsUpdated(tags);
                return;
            }
        }
        //build request
        GLRequestPayload payload = new GLRequestPayload(context);
        if(location != null) {
            payload.lat = roundToN(location.getLatitude(), maxGeoFixDecimals);
            payload.lon = roundToN(location.getLongitude(), maxGeoFixDecimals);
            payload.speed = location.getSpeed();
            payload.course = location.getBearing();
        }
        GLRequest requestObject = new GLRequest(payload, GLEndPoints.baseURL(context) + GLEndPoints.AUDIENCE_URL, GLUserTags.class);
        GLPostReqAsync request = new GLPostReqAsync(apiToken, new GLRequestDone() {
            @Override
            public void GLRequestSuccess(GLResponse response) {
                // With a null response object, or a null or empty mapping, no callback method is
                // called and the cache is left unchanged.
                if (response.responseObject != null) {
                    GLUserTags ut = (GLUserTags) response.responseObject;
                    if(null != ut.mapping && ut.mapping.size() > 0) {
                        callback.garlerenTagsUpdated(ut.mapping);
                        // The stored time is the one taken when the call began, not when the
                        // response arrived.
                        GLSharedPreferences.setLastAudienceUpdateDate(context, now);
                        GLSharedPreferences.saveAudienceResponseMap(context, ut.mapping);
                    }

                    if(ut.getServiceUrl() != null) {
                        GLSharedPreferences.saveServiceURL(context, ut.getServiceUrl());
                    }
                }
            }

            @Override
            public void GLRequestFailed(int responseCode, String errorMessage) {
                Log.d("GarlerenSDK", String.valueOf(errorMessage));
                callback.tagsUpdateError(responseCode, errorMessage);
            }
        });
        request.execute(requestObject);
    }

}
