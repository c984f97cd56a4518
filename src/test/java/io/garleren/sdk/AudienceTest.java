/*
 * Robolectric tests of the tags flow, in which GLManager and GLAudienceManager post the device to
 * a local TestServer and the results reach a GLEvent callback. GLEndPoints' URL choice and
 * GLManager's tag helpers are also tested. setUp points the saved service URL at the server and
 * sets the last audience update to the epoch, so each test starts with stale tags; tearDown closes
 * the server. Answers that arrive asynchronously are awaited with TestServer.waitFor, polling the
 * callback's fields.
 */
package io.garleren.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.location.Location;

import org.robolectric.RuntimeEnvironment;

import io.garleren.sdk.audience.GLAudienceManager;
import io.garleren.sdk.engine.GLEvent;
import io.garleren.sdk.engine.GLManager;
import io.garleren.sdk.network.GLEndPoints;
import io.garleren.sdk.utils.GLSharedPreferences;
import io.garleren.sdk.utils.GLSystemInformation;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AudienceTest {
    /**
     * The serviceUrl is filled in per test; the first test gives a different one to check that the
     * SDK saves it.
     */
    private static final String TAGS_REPLY =
            "{\"tags\":[\"runner\"],\"mapping\":{\"sport\":[\"runner\"]},\"serviceUrl\":\"%s\"}";

    private Context context;
    private TestServer server;
    private final Callback callback = new Callback();

    /**
     * Records the last mapping, or the error as "code message", the form the assertions compare
     * against.
     */
    static class Callback implements GLEvent {
        volatile HashMap<String, ArrayList<String>> mapping;
        volatile String error;

        @Override
        public void garlerenTagsUpdated(HashMap<String, ArrayList<String>> mapping) {
            this.mapping = mapping;
        }

        @Override
        public void tagsUpdateError(int code, String message) {
            error = code + " " + message;
        }
    }

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        server = new TestServer();
        server.reply = String.format(TAGS_REPLY, server.serviceUrl());
        GLSharedPreferences.saveServiceURL(context, server.serviceUrl());
        // Date(0) makes the stored tags as old as possible, so a request is due unless a test sets
        // a later date.
        GLSharedPreferences.setLastAudienceUpdateDate(context, new Date(0));
    }

    @After
    public void tearDown() {
        server.close();
    }

    @Test
    public void getGarlerenTagsPostsTheDeviceAndDeliversTheMapping() throws Exception {
        String newUrl = server.serviceUrl() + "/next";
        server.reply = String.format(TAGS_REPLY, newUrl);
        // With location permitted, the SDK waits for the location client, which fails here.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        GLManager manager = GLManager.getInstance();
        manager.init(context, "app-token", false, 60);
        manager.setGarlerenTagsCallback(callback);
        manager.getGarlerenTags();
        TestServer.waitFor(() -> callback.mapping != null);

        assertEquals(Arrays.asList("runner"), callback.mapping.get("sport"));
        // The first post the server received is the audience request; its path, token header and
        // JSON body are checked.
        TestServer.Received request = server.received.get(0);
        assertEquals("/garleren.io/v5/audience/", request.path);
        assertEquals("app-token", request.token);
        assertEquals(GLSystemInformation.getDeviceName(), request.body.get("deviceName").getAsString());
        // No location reached the payload, so lat stays out of the JSON.
        assertFalse(request.body.has("lat"));
        // The serviceUrl in the reply replaced the saved one.
        assertEquals(newUrl, GLSharedPreferences.getServiceURL(context));
        assertEquals(Arrays.asList("runner"), manager.getCachedGarlerenTags().get("sport"));
    }

    @Test
    public void cachedTagsAnswerInsideTheWindowWithoutARequest() throws Exception {
        HashMap<String, ArrayList<String>> saved = new HashMap<>();
        saved.put("sport", new ArrayList<>(Arrays.asList("skier")));
        GLSharedPreferences.saveAudienceResponseMap(context, saved);
        // Saved five seconds ago, inside the window, so getGarlerenTags answers from the saved map
        // and the server gets nothing.
        GLSharedPreferences.setLastAudienceUpdateDate(context, new Date(System.currentTimeMillis() - 5000));
        GLManager manager = GLManager.getInstance();
        manager.init(context, "app-token", false, 60);
        manager.setGarlerenTagsCallback(callback);

        assertEquals(saved, manager.getCachedGarlerenTags());
        manager.getGarlerenTags();
        TestServer.waitFor(() -> callback.mapping != null);
        assertEquals(saved, callback.mapping);
        assertTrue(server.received.isEmpty());
    }

    @Test
    public void cacheWindowIsCappedAt90Seconds() throws Exception {
        GLSharedPreferences.saveAudienceResponseMap(context, new HashMap<>());
        // Asks for a window of 1000, yet the test expects tags saved 80 seconds ago to be reused
        // and tags saved 95 seconds ago to be refetched, matching the 90-second cap in the test's
        // name.
        GLAudienceManager audiences = new GLAudienceManager("app-token", 1000);
        GLSharedPreferences.setLastAudienceUpdateDate(context, new Date(System.currentTimeMillis() - 80000));
        audiences.getAudiences(context, null, callback, 5);
        // No waitFor here: the cached answer is expected to arrive within the getAudiences call
        // itself.
        assertEquals(new HashMap<>(), callback.mapping);

        callback.mapping = null;
        GLSharedPreferences.setLastAudienceUpdateDate(context, new Date(System.currentTimeMillis() - 95000));
        audiences.getAudiences(context, null, callback, 5);
        TestServer.waitFor(() -> callback.mapping != null);
        // Exactly one request is expected, because the 80-second call above sent none.
        assertEquals(1, server.received.size());
    }

    @Test
    public void locationIsRoundedToTheGeoFixDecimals() throws Exception {
        Location location = new Location("test");
        location.setLatitude(59.329323);
        location.setLongitude(18.068581);
        location.setSpeed(1.5f);
        // Per the test's name, the last argument 2 sets the rounding: 59.329323 becomes 59.33 and
        // 18.068581 becomes 18.07, while the speed 1.5 is sent as it is.
        new GLAudienceManager("app-token", 60).getAudiences(context, location, callback, 2);
        TestServer.waitFor(() -> callback.mapping != null);

        TestServer.Received request = server.received.get(0);
        assertEquals(59.33, request.body.get("lat").getAsDouble(), 0);
        assertEquals(18.07, request.body.get("lon").getAsDouble(), 0);
        assertEquals(1.5, request.body.get("speed").getAsDouble(), 0);
    }

    @Test
    public void refusedAndFailedRequestsReachTagsUpdateError() throws Exception {
        // A 401 with a body: the body text becomes the message, giving "401 invalid token".
        server.status = 401;
        server.reply = "invalid token";
        GLAudienceManager audiences = new GLAudienceManager("wrong-token", 60);
        audiences.getAudiences(context, null, callback, 5);
        TestServer.waitFor(() -> callback.error != null);
        assertEquals("401 invalid token", callback.error);

        callback.error = null;
        // With the server closed the connection fails, and a failure with no response is reported
        // with code 0.
        server.close();
        audiences.getAudiences(context, null, callback, 5);
        TestServer.waitFor(() -> callback.error != null);
        assertTrue(callback.error, callback.error.startsWith("0 "));
        // Neither failure delivered a mapping.
        assertNull(callback.mapping);
    }

    @Test
    public void savedServiceUrlIsUsedOnlyOnTheGarlerenDomain() {
        assertEquals(server.serviceUrl(), GLEndPoints.baseURL(context));
        GLSharedPreferences.saveServiceURL(context, "http://localhost:8089/v5");
        // A saved URL without the garleren.io part, unlike the server's, is passed over in favour
        // of fallbackURL.
        assertEquals(GLEndPoints.fallbackURL(), GLEndPoints.baseURL(context));
    }

    @Test
    public void tagHelpersFlattenAndQueryTheMapping() {
        // LinkedHashMap fixes the key order, which the flattened list and the query string follow.
        HashMap<String, ArrayList<String>> tags = new LinkedHashMap<>();
        tags.put("sport", new ArrayList<>(Arrays.asList("runner", "skier")));
        tags.put("city", new ArrayList<>(Arrays.asList("Södermalm")));
        tags.put("none", new ArrayList<>());

        // The empty "none" list adds nothing to either result.
        assertEquals(Arrays.asList("runner", "skier", "Södermalm"), GLManager.mapToArrayList(tags));
        // Each value repeats its key and is URL-encoded as UTF-8, so ö becomes %C3%B6.
        assertEquals("sport=runner&sport=skier&city=S%C3%B6dermalm", GLManager.map2QueryString(tags));
    }
}
