package com.pellenor.dragonfly2;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;

import org.junit.jupiter.api.Test;

class StatusTest {

    @Test
    void statusNamesSiteAndEngineVersion() throws Exception {
        JsonObject status = TestApp.json("GET", "/api/v1/utils/status", null).getAsJsonObject();
        assertEquals(TestApp.SITE, status.get("siteId").getAsString());
        assertTrue(status.get("version").getAsString().contains("/"), "SDK and engine version");
        assertTrue(status.get("deviceId").getAsString().startsWith("D"));
    }
}
