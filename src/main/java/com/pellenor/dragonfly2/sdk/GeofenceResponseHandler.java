/*
 * Handles the geofence fetch reply. It decodes the ApiResponse envelope, then decodes its data
 * field as a GeofenceData array into the manager and converts each fence's first vertex ring into
 * GeoPoints. The callback gets onError for an undecodable envelope, an "error" status or an
 * undecodable fence list, and onSuccess otherwise.
 */
package com.pellenor.dragonfly2.sdk;

import static com.pellenor.dragonfly2.sdk.DragonflySdkUtils.defaultLogger;

import java.util.ArrayList;

class GeofenceResponseHandler implements ResponseCallback {
    final CompletionCallback callback;
    final GeofenceManager manager;

    GeofenceResponseHandler(GeofenceManager manager, CompletionCallback callback) {
        this.manager = manager;
        this.callback = callback;
    }

    @Override
    public void onResponse(String res) {
        ApiResponse response = null;
        try {
            // Parse exceptions are swallowed, leaving response null, which is reported as a decode
            // error just below.
            response = manager.gson.fromJson(res, ApiResponse.class);
        } catch (Exception e) {}

        if (response == null) {
            defaultLogger.error("Dragonfly2SDK: Could not decode server response on geo fence fetch request");
            callback.onError("Error while decoding geo fence fetch result");
            return;
        }

        // On an "error" status the data field carries the server's message, which is passed on
        // unchanged.
        if (response.status.equals("error")) {
            defaultLogger.error("Dragonfly2SDK: ERROR " + response.data);
            callback.onError(response.data);
            return;
        }

        // Cleared first so that a body that fails to parse leaves no stale fences; it is reported
        // as an error, so the demo does not run without its fences.
        manager.geofences = null;
        try {
            manager.geofences = manager.gson.fromJson(response.data, GeofenceData[].class);
        } catch (Exception e) {}

        if (manager.geofences != null) {
            // A new list is built in the same order as geofences, so index i in each refers to the
            // same fence.
            manager.polygons = new ArrayList<>();

            for (int i = 0; i < manager.geofences.length; ++i) {
                // Only the first ring, vertexes[0], becomes a polygon; any further rings are
                // ignored.
                GeoPoint[] points = new GeoPoint[manager.geofences[i].vertexes[0].length];

                // For example, the vertex [10.5, 59.9] becomes a GeoPoint with latitude 59.9 and
                // longitude 10.5.
                for (int j = 0; j < points.length; ++j) {
                    // order: [y, x]
                    points[j] = new GeoPoint(
                        manager,
                        manager.geofences[i].vertexes[0][j][1],
                        manager.geofences[i].vertexes[0][j][0]
                    );
                }

                manager.polygons.add(points);
            }

            for (int i = 0; i < manager.geofences.length; ++i) {
                defaultLogger.info("Dragonfly2SDK: Geofence \"" + manager.geofences[i].name + "\" succesfully updated.");
            }
        }

        // Gson returns null for empty or "null" input without throwing, which also lands here.
        if (manager.geofences == null) {
            callback.onError("Error while decoding geo fence fetch result");
            return;
        }
        callback.onSuccess();
    }
}
