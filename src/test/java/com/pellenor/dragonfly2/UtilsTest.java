package com.pellenor.dragonfly2;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;

import java.lang.reflect.Field;
import java.net.http.HttpResponse;

import javax.sound.sampled.AudioSystem;

import org.junit.jupiter.api.Test;

/**
 * The smaller utils routes: JSON store, errors, config, the web page, and the audible status.
 */
class UtilsTest {
    static final String STORE = "/api/v1/utils/scribble/" + TestApp.SITE + "/notes";

    @Test
    void jsonStoreKeepsReadsAndDeletesAValue() throws Exception {
        assertEquals("success", TestApp.json("PUT", STORE, "{\"floor\": 3}").getAsJsonObject().get("status").getAsString());
        assertEquals(3, TestApp.json("GET", STORE, null).getAsJsonObject().get("floor").getAsInt());
        assertEquals("success", TestApp.json("DELETE", STORE, null).getAsJsonObject().get("status").getAsString());
        assertEquals(400, TestApp.call("GET", STORE, null).statusCode());
        assertEquals("\"none\"", TestApp.call("GET", STORE + "?default=none", null).body());
    }

    @Test
    void errorsNameTheMisconfiguredSetting() throws Exception {
        JsonObject errors = TestApp.json("GET", "/api/v1/utils/errors", null).getAsJsonObject();
        assertTrue(errors.get("CAM_SOURCE").getAsString().contains("Misconfigured CAM_SOURCE"));
    }

    @Test
    void configIsWrittenAndReadBackAndABadBodyIsRefused() throws Exception {
        JsonObject config = TestApp.json("GET", "/api/v1/utils/config", null).getAsJsonObject();
        config.addProperty("cam_fov", 33.5);
        JsonObject saved = TestApp.json("PUT", "/api/v1/utils/config", config.toString()).getAsJsonObject();
        assertEquals(33.5, saved.get("cam_fov").getAsDouble(), 1e-6);
        assertEquals(TestApp.SITE, saved.get("site_id").getAsString());

        HttpResponse<String> bad = TestApp.call("PUT", "/api/v1/utils/config", "{\"cam_fov\": \"wide\"}");
        assertEquals(400, bad.statusCode());
        assertTrue(bad.body().contains("cam_fov"), "the schema's message names the field");
    }

    @Test
    void unhandledRequestsLeadToThePage() throws Exception {
        HttpResponse<String> r = TestApp.call("GET", "/nowhere", null);
        assertEquals(302, r.statusCode());
        assertTrue(r.headers().firstValue("Location").orElse("").endsWith("/index.html"));
        assertTrue(TestApp.call("GET", "/", null).body().contains("/api/v1/utils/status"));
    }

    @Test
    void audibleStatusPlaysThroughEverySound() throws Exception {
        TestApp.start();
        for (String array : new String[] { "markerSounds", "stateSounds" }) {
            Field f = com.pellenor.dragonfly2.sdk.Dragonfly.class.getDeclaredField(array);
            f.setAccessible(true);
            for (String name : (String[]) f.get(null))
                AudioSystem.getAudioInputStream(DragonflyApp.class.getResource("/audio/" + name)).close();
        }
        new AppStartRunnable(TestApp.app).run();
    }
}
