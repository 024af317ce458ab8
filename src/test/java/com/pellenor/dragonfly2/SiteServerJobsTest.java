/*
 * Checks the jobs that talk to the site server: credential checks through
 * DragonflySdkUtils.authenticate, the dependence of positioning start on the sign-in token,
 * first-start configuration and the sign-in dialog, map sync in both directions, the server list
 * and deltas, the version check and position upload. Files under site-data are what the server
 * side holds. Tests write there to plant server maps and read there to see uploads. Effects that
 * arrive later are awaited by polling every 100 ms up to a cap, then asserted once.
 */
package com.pellenor.dragonfly2;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.pellenor.dragonfly2.sdk.ApiEndpoints;
import com.pellenor.dragonfly2.sdk.DragonflySdkUtils;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;

/**
 * Jobs that talk to the site server, here its stand-in: sign-in, map sync and lists, version
 * check and position upload.
 */
class SiteServerJobsTest {

    /**
     * Tries to start positioning and returns "success" on success, or otherwise the error message,
     * so callers compare a single string. Positioning may stay running, so callers stop it.
     */
    static String positioningStart() throws Exception {
        String body = TestApp.call("PUT", "/api/v1/positioning/start", PositioningTest.ORIGIN).body();
        return TestApp.gson.fromJson(body, JsonObject.class).get(body.contains("success") ? "status" : "message").getAsString();
    }

    /**
     * Plants a map on the server side as a JSON descriptor with name, description, version 1 and
     * owner, plus an .osm file with fixed content. The name is written into the JSON unescaped, so
     * it must not contain quotes.
     */
    static void serverMap(String name, String owner) throws IOException {
        try (FileWriter w = new FileWriter("site-data/maps/" + name + ".json")) {
            w.write("{\"map_name\": \"" + name + "\", \"description\": \"left by " + owner + "\", \"version\": 1, \"owner\": \"" + owner + "\"}");
        }
        try (FileWriter w = new FileWriter("site-data/maps/" + name + ".osm")) {
            w.write("standin-map 1\n5 1\n");
        }
    }

    @Test
    void signInIsAcceptedOnlyForTheSitesCredentials() throws Exception {
        TestApp.start();
        // authenticate returns null on success and an error text otherwise. An unknown site id
        // also yields a text.
        assertNull(DragonflySdkUtils.authenticate(TestApp.SITE, TestApp.LOGIN, TestApp.PASSWORD));
        assertTrue(DragonflySdkUtils.authenticate(TestApp.SITE, TestApp.LOGIN, "wrong").startsWith("Authentication error"));
        assertNotNull(DragonflySdkUtils.authenticate("9999", TestApp.LOGIN, TestApp.PASSWORD));
    }

    @Test
    void refusedSignInRemovesTheTokenThatPositioningNeeds() throws Exception {
        TestApp.start();
        // The effect of the refused sign-in is awaited by retrying start for up to about 5 s,
        // until it reports "Not authenticated".
        TestApp.app.dragonfly.authenticate(TestApp.LOGIN, "wrong", TestApp.SITE);
        String result = null;
        for (int i = 0; i < 50 && !"Not authenticated".equals(result); i++, TestApp.sleep(100))
            result = positioningStart();
        assertEquals("Not authenticated", result);

        // Signing in again restores the token, and start is retried until it succeeds.
        TestApp.app.dragonfly.authenticate(TestApp.LOGIN, TestApp.PASSWORD, TestApp.SITE);
        for (int i = 0; i < 50 && !"success".equals(result); i++, TestApp.sleep(100))
            result = positioningStart();
        assertEquals("success", result);
        PositioningTest.stop();
    }

    @Test
    void firstStartAndDialogSignInAtTheGivenServer() throws Exception {
        TestApp.start();
        // Points loading at a scratch properties file and supplies credentials and server URL as
        // system properties. The finally block restores the file, the properties and the base URL.
        String saved = DragonflyConfig.PROPERTIES_FILE;
        DragonflyConfig.PROPERTIES_FILE = "data/config/first-start.properties";
        System.setProperty("siteId", TestApp.SITE);
        System.setProperty("login", TestApp.LOGIN);
        System.setProperty("password", TestApp.PASSWORD);
        System.setProperty("vpsServerUrl", TestApp.siteUrl);
        // The base URL is moved away from the test server, so only the vpsServerUrl property can
        // lead loadConfig back to it.
        ApiEndpoints.setBaseUrl("http://127.0.0.1:9/api/v1");
        try {
            // A failed check here would end the process (System.exit), failing the run.
            assertEquals(1, DragonflyConfig.loadConfig());
            // With credentials given, loadConfig returns 1 and writes a properties file that
            // includes VPS_SERVER_URL.
            assertTrue(Files.readString(Path.of(DragonflyConfig.PROPERTIES_FILE)).contains("VPS_SERVER_URL"));

            // No file and no credentials: the dialog signs in, at the same server.
            new File(DragonflyConfig.PROPERTIES_FILE).delete();
            System.clearProperty("siteId");
            ApiEndpoints.setBaseUrl("http://127.0.0.1:9/api/v1");
            // The dialog path is expected to return -2. The base URL assertion then confirms that
            // the sign-in went to the vpsServerUrl server.
            assertEquals(-2, DragonflyConfig.loadConfig());
            assertEquals(TestApp.siteUrl, ApiEndpoints.getBaseUrl());
        } finally {
            for (String p : new String[] { "siteId", "login", "password", "vpsServerUrl" })
                System.clearProperty(p);
            DragonflyConfig.PROPERTIES_FILE = saved;
            ApiEndpoints.setBaseUrl(TestApp.siteUrl);
        }
    }

    @Test
    void syncUploadsLocalMapsAndDownloadsMapsOfOthers() throws Exception {
        TestApp.start();
        // A map planted on the server and a map saved locally give the sync one download and one
        // upload to perform.
        serverMap("shared", "carol");
        PositioningTest.start();
        TestApp.call("POST", "/api/v1/maps", "{\"map_name\": \"local_one\", \"description\": \"mine\"}");
        PositioningTest.stop();

        // The sync runs as a job whose id is polled for up to about 10 s, until its status leaves
        // "running".
        long id = TestApp.json("POST", "/api/v1/manage/maps/sync", null).getAsJsonObject().get("id").getAsLong();
        String status = "running";
        for (int i = 0; i < 100 && status.equals("running"); i++, TestApp.sleep(100))
            status = TestApp.json("GET", "/api/v1/manage/maps/sync/" + id, null).getAsJsonObject().get("status").getAsString();
        assertEquals("finished successfully", status);
        assertTrue(new File("site-data/maps/local_one.osm").isFile(), "uploaded");
        assertTrue(new File("data/maps/" + TestApp.SITE + "/shared.osm").isFile(), "downloaded");
        assertTrue(MapsTest.listed("shared"));
    }

    @Test
    void serverListAndDeltasNameTheServerOnlyMap() throws Exception {
        TestApp.start();
        // A timestamped name keeps the map new on every run, because planted files stay in
        // site-data.
        String other = "other_" + System.currentTimeMillis();
        serverMap(other, "dave");
        boolean listed = false;
        for (JsonElement m : TestApp.json("GET", "/api/v1/manage/maps/list/server", null).getAsJsonArray())
            listed |= m.getAsJsonObject().get("map_name").getAsString().equals(other);
        assertTrue(listed);
        JsonObject deltas = TestApp.json("GET", "/api/v1/manage/maps/list/deltas", null).getAsJsonObject();
        // The map must appear under serverOnly.createOnClient. The name is matched with its
        // quotes, so a longer name that contains it does not count.
        assertTrue(deltas.getAsJsonObject("serverOnly").getAsJsonArray("createOnClient").toString().contains("\"" + other + "\""));
    }

    @Test
    void updateInfoShowsTheNewerServerVersion() throws Exception {
        TestApp.startCarDemo();
        int code = 0;
        // Polls updateinfo until it answers 200, for up to about 5 s. The version reported from
        // the server is then expected to be 99.0.0.
        for (int i = 0; i < 50 && code != 200; i++, TestApp.sleep(100))
            code = TestApp.call("GET", "/api/v1/utils/updateinfo", null).statusCode();
        assertEquals(200, code);
        assertEquals("99.0.0", TestApp.json("GET", "/api/v1/utils/updateinfo", null).getAsJsonObject().get("version").getAsString());
    }

    @Test
    void positionsReachTheServer() throws Exception {
        TestApp.startCarDemo();
        PositioningTest.start();
        Path uploads = Path.of("site-data/positions.jsonl");
        boolean arrived = false;
        // Waits up to about 10 s for site-data/positions.jsonl to contain 48.1, the origin
        // latitude of PositioningTest.ORIGIN.
        for (int i = 0; i < 100 && !arrived; i++, TestApp.sleep(100))
            arrived = Files.exists(uploads) && Files.readString(uploads).contains("48.1");
        // Positioning is stopped before the assertion, so a failure does not leave it running.
        PositioningTest.stop();
        assertTrue(arrived);
    }
}
