/*
 * Drives the calibration REST endpoints through TestApp. One test runs a full session from start
 * to stop, and the other checks the refusals without a session or with bad start parameters.
 */
package com.pellenor.dragonfly2;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.http.HttpResponse;

import org.junit.jupiter.api.Test;

class CalibrationTest {

    /**
     * Issues a PUT on the given calibration sub-path and returns only the status field of the JSON
     * answer. The body may be null.
     */
    static String status(String path, String body) throws Exception {
        return TestApp.json("PUT", "/api/v1/calibration" + path, body).getAsJsonObject().get("status").getAsString();
    }

    @Test
    void sessionStartsFlipsTakesSnapshotsCalibratesAndStops() throws Exception {
        assertEquals("success", status("/start", "{\"hdist\": 250}"));
        // A second start while a session runs is refused. Only the message text is checked here,
        // not the HTTP code.
        assertTrue(TestApp.call("PUT", "/api/v1/calibration/start", "{\"hdist\": 250}").body().contains("already running"));
        assertEquals("success", status("/flipview", null));
        assertEquals("success", status("/snapshot", null));
        assertEquals("success", status("/calibrate", null));
        assertEquals("success", status("/stop", null));
    }

    @Test
    void commandsWithoutSessionAndBadStartAreRefused() throws Exception {
        // Every command after start needs a running session, so each must answer 400. The path is
        // passed as the assertion message so that a failure names it.
        for (String path : new String[] { "/stop", "/flipview", "/snapshot", "/calibrate" }) {
            HttpResponse<String> r = TestApp.call("PUT", "/api/v1/calibration" + path, null);
            assertEquals(400, r.statusCode(), path);
            assertTrue(r.body().contains("No calibration process running"), path);
        }
        // An hdist of 0 counts as invalid, while a null body counts as missing.
        assertTrue(TestApp.call("PUT", "/api/v1/calibration/start", "{\"hdist\": 0}").body().contains("Missing or invalid mandatory parameter"));
        assertTrue(TestApp.call("PUT", "/api/v1/calibration/start", null).body().contains("Missing calibration start parameter"));
    }
}
