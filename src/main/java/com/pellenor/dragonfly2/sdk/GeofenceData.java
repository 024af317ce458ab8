/*
 * Gson target for one geofence: behavior, name, and vertex rings nested as ring, vertex,
 * [longitude, latitude].
 */
package com.pellenor.dragonfly2.sdk;

import com.google.gson.annotations.SerializedName;

public class GeofenceData {
    @SerializedName("behavior")
    public String behavior;
    @SerializedName("name")
    public String name;
    @SerializedName("vertexes")
    public double[][][] vertexes;
}
