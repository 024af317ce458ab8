/*
 * Latitude/longitude pair in degrees, built from fetched geofence vertexes, tied to its
 * GeofenceManager.
 */
package com.pellenor.dragonfly2.sdk;

class GeoPoint {
  double latitude;
  double longitude;

  final GeofenceManager manager;

  GeoPoint(GeofenceManager manager, double latitude, double longitude) {
    this.manager = manager;
    this.latitude = latitude;
    this.longitude = longitude;
  }
}
