package io.garleren.example;

import android.content.Context;

import io.garleren.sdk.beacon.KATBeaconManager;
import io.garleren.sdk.engine.GLEvent;
import io.garleren.sdk.engine.GLManager;
import io.garleren.sdk.utils.GLSharedPreferences;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

/**
 * An app using the SDK: it reports a beacon region and prints the tags that the API gives it.
 */
public class ExampleApp {
    /**
     * Set by either callback once an answer arrives, whether tags or an error. It is volatile so a
     * read on another thread sees the write.
     */
    volatile boolean answered;

    /** On start: point the SDK at the service, set the tags callback and bind the beacon region. */
    public void start(Context context, String serviceUrl, String apiToken, String regionUuid) {
        // Saved first, so the service URL is in place before any request is built.
        GLSharedPreferences.saveServiceURL(context, serviceUrl);
        GLManager.getInstance().init(context, apiToken);
        GLManager.getInstance().setGarlerenTagsCallback(new GLEvent() {
            @Override
            public void garlerenTagsUpdated(HashMap<String, ArrayList<String>> mapping) {
                System.out.println("garlerenTagsUpdated " + mapping);
                System.out.println("ad query: " + GLManager.map2QueryString(mapping));
                answered = true;
            }

            @Override
            public void tagsUpdateError(int code, String message) {
                System.out.println("tagsUpdateError " + code + " " + message);
                answered = true;
            }
        });
        KATBeaconManager beacons = KATBeaconManager.getInstance(context);
        // While this is true, every beacon event is sent with state 0 rather than 2.
        beacons.isApplicationOpen = true;
        // This does nothing on a device without BLE. The list holds the single region uuid, which
        // becomes both the region id and its uuid.
        beacons.bindBeacons(new ArrayList<>(Collections.singletonList(regionUuid)), apiToken);
    }

    /** Asks for the device's tags; the answer reaches the callback. */
    public void showTags() {
        GLManager.getInstance().getGarlerenTags();
    }

    /**
     * Unbinding the only consumer halts the scan and forgets the regions. It returns early when
     * BLE or a Bluetooth permission is missing.
     */
    public void stop(Context context) {
        KATBeaconManager.getInstance(context).unbindBeacons();
    }
}
