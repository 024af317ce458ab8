/*
 * Fetches a level's geofences from the server and tests a position against them. fetchGeofences
 * builds the metadata URL from the site and level in SdkState and hands the reply to
 * GeofenceResponseHandler, which fills geofences and polygons. checkGeofence only reads those two
 * fields, so it reports 0 until a fetch has succeeded. Only fences whose behavior is "exclude" are
 * checked.
 */
package com.pellenor.dragonfly2.sdk;

import static com.pellenor.dragonfly2.sdk.ApiEndpoints.levelMetadataUrl;
import static com.pellenor.dragonfly2.sdk.DragonflySdkUtils.defaultLogger;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.util.ArrayList;
import java.util.List;

public class GeofenceManager {
    private ApiClient httpClient;
    private SdkState state;
    GeofenceData[] geofences;
    List<GeoPoint[]> polygons;
    /**
     * Base URL that replaces the fixed one of levelMetadataUrl when set (the demo's url_override).
     */
    String urlOverride;

    /**
     * Shared with GeofenceResponseHandler, which decodes replies through it.
     */
    Gson gson = new GsonBuilder().setPrettyPrinting().create();

    public GeofenceManager(ApiClient httpClient, SdkState state) {
        this.state = state;
        this.httpClient = httpClient;
    }

    public void fetchGeofences(CompletionCallback callback) {
        // The override is concatenated directly with the path template, without adding a
        // separator, before both placeholders are replaced from SdkState.
        String url = (DragonflySdkUtils.isNullOrEmpty(urlOverride) ? levelMetadataUrl
                : urlOverride + "<site_id>/levels/<level_id>/metadata/")
            .replace("<site_id>", state.getSiteId())
            .replace("<level_id>", state.getLevelId().toString());

        // Sends an empty body with the site credentials. The reply, or its failure handling, goes
        // through GeofenceResponseHandler to the callback.
        this.httpClient.sendRequest(
            "GET",
            url,
            "",
            state.getSiteUsername(),
            state.getSitePassword(),
            new GeofenceResponseHandler(this, callback)
        );
    }

    /**
     * Returns 0 when no fences are loaded or the two lists disagree, -1 when an exclude fence
     * matches, and 1 otherwise. Note the argument order: longitude comes first.
     */
    public int checkGeofence(double longitude, double latitude, double horizontalAccuracy) {
        if (geofences == null) {
            defaultLogger.error("Dragonfly2SDK: ERROR Geofences not defined yet.");
            return 0;
        }

        // geofences and polygons pair up by index i below; this guards against the two having
        // different lengths.
        if (polygons.size() != geofences.length) {
            defaultLogger.error("Dragonfly2SDK: ERROR geofence size and polygons sizes don't match");
            return 0;
        }

        GeoPoint currentPosition = new GeoPoint(this, latitude, longitude);

        List<GeoPosition> nativeCoords = new ArrayList<>();

        // Processing 'exclusive' geofences
        for (int i = 0; i < polygons.size(); ++i) {
            if (geofences[i].behavior.equals("exclude")) {
                // One list is reused across fences and cleared for each, so only the current
                // fence's vertexes are passed.
                nativeCoords.clear();
                for (GeoPoint point : polygons.get(i)) {
                    nativeCoords.add(new GeoPosition(point.latitude, point.longitude));
                }

                // isInsideGeofence reports whether the circle of radius horizontalAccuracy metres
                // around the position reaches a fence edge, tested on the sphere (realCoords
                // true). The first match returns at once.
                if (GeoUtils.isInsideGeofence(
                    new GeoPosition(currentPosition.latitude, currentPosition.longitude),
                    nativeCoords,
                    true,
                    horizontalAccuracy)) {
                        return -1;
                }
            }
        }

        return 1;
    }

}
