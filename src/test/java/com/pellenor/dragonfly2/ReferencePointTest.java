/*
 * Covers the reference point endpoints for WGS84 markers and metric markers: create, read, edit
 * and delete, plus refusals. Positioning is started before each test and stopped after it, because
 * adding points is refused while positioning is stopped, as the last test shows. Both kinds draw
 * ids from one list, but reading an id through the other kind's path answers with a message
 * instead of coordinates.
 */
package com.pellenor.dragonfly2;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.net.http.HttpResponse;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class ReferencePointTest {

    @BeforeEach
    void startPositioning() throws Exception {
        PositioningTest.start();
    }

    @AfterEach
    void stopPositioning() throws Exception {
        PositioningTest.stop();
    }

    /**
     * Returns whether the bare JSON array of integer ids at the given path contains the id.
     */
    static boolean listed(String path, int id) throws Exception {
        JsonArray ids = TestApp.json("GET", path, null).getAsJsonArray();
        for (int i = 0; i < ids.size(); i++)
            if (ids.get(i).getAsInt() == id)
                return true;
        return false;
    }

    @Test
    void markerIsAddedReadEditedAndDeleted() throws Exception {
        String path = "/api/v1/manage/maps/markers";
        // POST answers with the new id as a bare JSON number.
        int id = TestApp.json("POST", path, "{\"latitude\": 48.2, \"longitude\": 11.6, \"altitude\": 3.5, \"levelId\": 1}").getAsInt();
        JsonObject marker = TestApp.json("GET", path + "/" + id, null).getAsJsonObject();
        assertEquals(48.2, marker.get("latitude").getAsDouble(), 1e-9);
        assertEquals(1, marker.get("levelId").getAsInt());
        assertTrue(listed(path, id));

        // The edit's answer is not checked. The following read confirms the new latitude instead.
        TestApp.call("PUT", path + "/" + id, "{\"latitude\": 48.3, \"longitude\": 11.7, \"altitude\": 4.0, \"levelId\": 2}");
        assertEquals(48.3, TestApp.json("GET", path + "/" + id, null).getAsJsonObject().get("latitude").getAsDouble(), 1e-9);

        TestApp.call("DELETE", path + "/" + id, null);
        HttpResponse<String> deleted = TestApp.call("GET", path + "/" + id, null);
        assertEquals(400, deleted.statusCode());
        // A deleted id answers 400, with a message that names the id.
        assertEquals("No reference point data for id " + id, TestApp.gson.fromJson(deleted.body(), JsonObject.class).get("message").getAsString());
    }

    @Test
    void metricMarkerSharesTheIdSpaceButNotTheKind() throws Exception {
        String path = "/api/v1/manage/maps/metricmarkers";
        int id = TestApp.json("POST", path, "{\"x\": 1.5, \"y\": -2.0, \"z\": 0.3, \"levelId\": 4, \"refLng\": 11.5}").getAsInt();
        JsonObject marker = TestApp.json("GET", path + "/" + id, null).getAsJsonObject();
        assertEquals(-2.0, marker.get("y").getAsDouble(), 1e-9);
        assertEquals(4, marker.get("levelId").getAsInt());
        assertTrue(listed("/api/v1/manage/maps/markers", id), "one id list for both kinds");
        // Only the presence of a message field is checked here, not the HTTP code.
        assertTrue(TestApp.json("GET", "/api/v1/manage/maps/markers/" + id, null).getAsJsonObject().has("message"), "not a WGS84 marker");

        // Unlike the WGS84 edit above, the answer status of the metric edit is asserted.
        assertEquals("success", TestApp.json("PUT", path + "/" + id, "{\"x\": 2.5, \"y\": 1.0, \"z\": 0.0, \"levelId\": 4, \"refLng\": 11.5}").getAsJsonObject().get("status").getAsString());
        assertEquals(2.5, TestApp.json("GET", path + "/" + id, null).getAsJsonObject().get("x").getAsDouble(), 1e-9);
        TestApp.call("DELETE", path + "/" + id, null);
        HttpResponse<String> deleted = TestApp.call("GET", path + "/" + id, null);
        assertEquals(400, deleted.statusCode());
        assertTrue(TestApp.gson.fromJson(deleted.body(), JsonObject.class).has("message"));
    }

    @Test
    void badIdsBadBodiesAndStoppedPositioningAreRefused() throws Exception {
        HttpResponse<String> bad = TestApp.call("GET", "/api/v1/manage/maps/markers/abc", null);
        assertEquals(400, bad.statusCode());
        // A non-numeric id answers 400, with the raw id quoted in the message.
        assertEquals("Invalid id 'abc'", TestApp.gson.fromJson(bad.body(), JsonObject.class).get("message").getAsString());
        // The id 987654 is expected to hold no point, so editing it must fail with a message
        // containing "Could not edit".
        assertTrue(TestApp.call("PUT", "/api/v1/manage/maps/metricmarkers/987654", "{\"x\": 1, \"y\": 1, \"z\": 0, \"levelId\": 1, \"refLng\": 0}")
                .body().contains("Could not edit"));

        // A string latitude is refused, and so is a metric body without refLng, which makes refLng
        // required for metric markers.
        assertEquals(400, TestApp.call("POST", "/api/v1/manage/maps/markers", "{\"latitude\": \"north\", \"longitude\": 2, \"altitude\": 0, \"levelId\": 1}").statusCode());
        assertEquals(400, TestApp.call("POST", "/api/v1/manage/maps/metricmarkers", "{\"x\": 1, \"y\": 2, \"z\": 0, \"levelId\": 1}").statusCode());

        // Positioning is stopped inside the test. The stop after each test then runs a second time
        // on already stopped positioning.
        PositioningTest.stop();
        HttpResponse<String> stopped = TestApp.call("POST", "/api/v1/manage/maps/markers", "{\"latitude\": 1, \"longitude\": 2, \"altitude\": 0, \"levelId\": 1}");
        assertEquals(400, stopped.statusCode());
        assertTrue(stopped.body().contains("Positioning must be running"));
    }
}
