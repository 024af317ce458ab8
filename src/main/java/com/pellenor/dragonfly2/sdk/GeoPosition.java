/*
 * Latitude and longitude in degrees, the form the GeoUtils geofence check takes.
 */
package com.pellenor.dragonfly2.sdk;

class GeoPosition {
    public double latitude;
    public double longitude;

    public GeoPosition(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }
}
