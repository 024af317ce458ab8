/*
 * Round-trips a coordinate through the WGS84-to-metric and metric-to-WGS84 conversion endpoints,
 * and checks that an unparsable coordinate gets a 400.
 */
package com.pellenor.dragonfly2;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;

import java.net.http.HttpResponse;

import org.junit.jupiter.api.Test;

class ConversionTest {

    @Test
    void wgs84AndMetricConvertBackAndForth() throws Exception {
        // The path segments are latitude 48.1, longitude 11.52 and reference longitude 11.5, so
        // the point lies 0.02 degrees east of the reference.
        JsonObject metric = TestApp.json("GET", "/api/v1/utils/convert/wgs84/48.1/11.52/11.5", null).getAsJsonObject();
        assertTrue(metric.get("x").getAsDouble() > 0, "east of the reference longitude");
        // The metric x and y go back into the URL as JsonElement prints them, with the same
        // reference longitude. The two conversions must therefore invert each other to within 1e-9
        // degrees.
        JsonObject wgs = TestApp.json("GET", "/api/v1/utils/convert/metric/" + metric.get("x") + "/" + metric.get("y") + "/11.5", null).getAsJsonObject();
        assertEquals(48.1, wgs.get("lat").getAsDouble(), 1e-9);
        assertEquals(11.52, wgs.get("lng").getAsDouble(), 1e-9);
    }

    @Test
    void unparsableCoordinateIsRefused() throws Exception {
        HttpResponse<String> r = TestApp.call("GET", "/api/v1/utils/convert/metric/1.0/north/11.5", null);
        assertEquals(400, r.statusCode());
        assertTrue(r.body().contains("Cannot convert given coordinate"));
    }
}
