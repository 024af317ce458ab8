/*
 * Exercises the map endpoints: saving the engine map while positioning runs, then listing,
 * loading, renaming and deleting it, deleting the loaded map, refusals and reset. A saved map
 * appears under a lower-cased name with an underscore for the space, as a .osm file in data/maps
 * under the site id. Each test uses its own map names.
 */
package com.pellenor.dragonfly2;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonElement;

import java.io.File;
import java.net.http.HttpResponse;

import org.junit.jupiter.api.Test;

class MapsTest {

    /**
     * Scans the array from the maps list endpoint for an exact map_name match.
     */
    static boolean listed(String name) throws Exception {
        for (JsonElement m : TestApp.json("GET", "/api/v1/manage/maps/list", null).getAsJsonArray())
            if (m.getAsJsonObject().get("map_name").getAsString().equals(name))
                return true;
        return false;
    }

    static String status(String method, String path, String body) throws Exception {
        return TestApp.json(method, path, body).getAsJsonObject().get("status").getAsString();
    }

    @Test
    void savedMapIsListedLoadedRenamedAndDeleted() throws Exception {
        PositioningTest.start();
        // A metric reference point is added before saving, so that the later load can be shown to
        // restore it. POST returns the new id as a bare number.
        int id = TestApp.json("POST", "/api/v1/manage/maps/metricmarkers", "{\"x\": 7, \"y\": 8, \"z\": 0, \"levelId\": 1, \"refLng\": 0}").getAsInt();
        assertEquals("success", status("POST", "/api/v1/maps", "{\"map_name\": \"Hall A\", \"description\": \"ground floor\"}"));
        PositioningTest.stop();
        // The name "Hall A" is stored as hall_a, and both the file and the list use that name.
        assertTrue(new File("data/maps/" + TestApp.SITE + "/hall_a.osm").isFile());
        assertTrue(listed("hall_a"));

        // The point is deleted before loading, which proves that the x read back below comes from
        // the map.
        TestApp.call("DELETE", "/api/v1/manage/maps/metricmarkers/" + id, null);
        assertEquals("success", status("GET", "/api/v1/maps/hall_a", null));
        assertEquals(7.0, TestApp.json("GET", "/api/v1/manage/maps/metricmarkers/" + id, null).getAsJsonObject().get("x").getAsDouble(), 1e-9,
                "the map brings its reference points back");

        // The rename changes the listed name, and the old name must then disappear.
        assertEquals("success", status("PUT", "/api/v1/maps/hall_a", "{\"map_name\": \"hall_b\", \"description\": \"renamed\"}"));
        assertTrue(listed("hall_b"));
        assertFalse(listed("hall_a"));

        assertEquals("success", status("DELETE", "/api/v1/maps/hall_b", null));
        assertFalse(listed("hall_b"));
        // Deletion removes the .osm file as well as the list entry.
        assertFalse(new File("data/maps/" + TestApp.SITE + "/hall_b.osm").exists());
    }

    @Test
    void deletingTheLoadedMapClearsItsName() throws Exception {
        PositioningTest.start();
        assertEquals("success", status("POST", "/api/v1/maps", "{\"map_name\": \"current\", \"description\": \"in use\"}"));
        PositioningTest.stop();
        assertEquals("success", status("GET", "/api/v1/maps/current", null));
        // Loading a map makes it the current map in the status.
        assertEquals("current", PositioningTest.status().get("currentMapName").getAsString());
        assertEquals("success", status("DELETE", "/api/v1/maps/current", null));
        // Once the map is deleted, the status omits currentMapName rather than keeping the old
        // name.
        assertFalse(PositioningTest.status().has("currentMapName"));
    }

    @Test
    void missingMapAndBadBodyAreRefused() throws Exception {
        HttpResponse<String> missing = TestApp.call("GET", "/api/v1/maps/no_such_map", null);
        assertEquals(400, missing.statusCode());
        assertTrue(missing.body().contains("could not load the map"));
        // A body without map_name is refused.
        assertEquals(400, TestApp.call("POST", "/api/v1/maps", "{\"description\": \"no name\"}").statusCode());
    }

    @Test
    void resetClearsTheEngineMap() throws Exception {
        PositioningTest.start();
        PositioningTest.stop();
        assertEquals("success", status("PUT", "/api/v1/manage/maps/reset", null));
        // After a positioning run, reset leaves zero map points in the engine.
        assertEquals(0, PositioningTest.status().get("mapPointCount").getAsInt());
    }
}
