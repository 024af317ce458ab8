/*
 * Starts and stops positioning through the REST API and checks the reported status. The static
 * start, stop and status helpers are also used by the other test classes to put positioning into
 * the state they need.
 */
package com.pellenor.dragonfly2;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;

import org.junit.jupiter.api.Test;

class PositioningTest {
    /**
     * Holds one level entry: level 2 with its WGS84 origin and altitude, and a rotation of 90. The
     * tests expect these back as position, level and yaw.
     */
    static final String ORIGIN = "[{\"levelId\": 2, \"origin_lat\": 48.1, \"origin_lng\": 11.5, \"origin_alt\": 520.0, \"rotation\": 90}]";

    static JsonObject status() throws Exception {
        return TestApp.json("GET", "/api/v1/utils/status", null).getAsJsonObject();
    }

    /** Starts positioning at ORIGIN and waits until the engine reports a position. */
    static void start() throws Exception {
        assertEquals("success", TestApp.json("PUT", "/api/v1/positioning/start", ORIGIN).getAsJsonObject().get("status").getAsString());
        // Polls up to 50 times at 100 ms, about 5 s, until the status has a latitude. It does not
        // fail if none arrives, leaving that to the caller's assertions.
        for (int i = 0; i < 50 && !status().has("latitude"); i++)
            TestApp.sleep(100);
    }

    static void stop() throws Exception {
        TestApp.call("PUT", "/api/v1/positioning/stop", null);
    }

    @Test
    void startReportsTheOriginAsPositionAndStopClearsIt() throws Exception {
        start();
        JsonObject s = status();
        assertTrue(s.get("isStarted").getAsBoolean());
        assertEquals(3, s.get("state").getAsInt(), "navigation");
        assertEquals(48.1, s.get("latitude").getAsDouble(), 1e-9);
        assertEquals(11.5, s.get("longitude").getAsDouble(), 1e-9);
        assertEquals(520.0, s.get("altitude").getAsDouble(), 1e-9);
        assertEquals(2, s.get("levelId").getAsInt());
        assertEquals(90.0, s.get("yaw").getAsDouble(), 1e-9);

        stop();
        s = status();
        assertFalse(s.get("isStarted").getAsBoolean());
        // After stop, the position fields are absent from the status rather than zeroed.
        assertFalse(s.has("latitude"));
    }

    @Test
    void positioningStartsOnInitWithTheDefaultMapAndPositionsAreLogged() throws Exception {
        TestApp.startCarDemo();
        assertEquals(TestApp.DEFAULT_MAP, TestApp.mapStartedOnInit, "START_POSITIONING_ONINIT with DEFAULT_MAP");

        start();
        stop();
        String log = new String(java.nio.file.Files.readAllBytes(java.nio.file.Path.of("data/logs/PositionLog.csv")));
        // Each logged row holds latitude, longitude and altitude with six decimals, so 48.1
        // appears as 48.100000 between commas.
        assertTrue(log.contains(",48.100000,11.500000,520.000000,"), log);
    }
}
