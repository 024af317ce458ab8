package com.pellenor.dragonfly2.sdk;

import java.util.List;

/**
 * GeoUtils provides geodesy functions.
 */
public class GeoUtils {
	static double haversin (double x) {
		double sinx = Math.sin(x * 0.5);
		return sinx * sinx;
	}

	/**
	 * Haversine of the central angle between two points given in radians.
	 */
	static double centralHaversin(double lat1, double lat2, double deltaLon) {
		return haversin(lat1 - lat2) + haversin(deltaLon) * Math.cos(lat1) * Math.cos(lat2);
	}

	static double mercatorToLatitude(double mercator) {
		// Inverse of latitudeToMercator; both work in radians.
		return 2.0 * Math.atan(Math.exp(mercator)) - Math.PI / 2;
	}

	/**
	 * radiusRad is a haversine value here, not an angle, because every comparison is made in
	 * haversine space.
	 */
	private static boolean segmentIntersects(double lat1, double lon1, double lat2, double lon2,
			double latPoint, double lonPoint, double radiusRad) {
		// Either endpoint inside the circle is enough.
		double latToPointHav = centralHaversin(lat1, latPoint, lon1 - lonPoint);
		if (latToPointHav <= radiusRad) {
			return true;
		}

		double lat2ToPointHav = centralHaversin(lat2, latPoint, lon2 - lonPoint);
		if (lat2ToPointHav <= radiusRad) {
			return true;
		}

		double externalSign = crossingSign(lat1, lon1, lat2, lon2, latPoint, lonPoint);

		// externalSign is the sine of the angle between the two bearings, so this turns it into
		// the haversine of the cross-track distance.
		double absDistToPthSeg = inverseHaversin(externalSign * havToAngle(latToPointHav));
		if (absDistToPthSeg > radiusRad) {
			return false;
		}

		double latToLat2Hav = centralHaversin(lat1, lat2, lon1 - lon2);

		// Points beyond either end of the segment are ruled out by comparing them with this
		// combined haversine bound.
		double ptToDi1Len = latToLat2Hav + absDistToPthSeg * (1 - 2 * latToLat2Hav);
		if (latToPointHav > ptToDi1Len || lat2ToPointHav > ptToDi1Len) {
			return false;
		}

		// On regarde si le polygone est assez petit pour que l'on fasse l'approximation
		// d'un espace plat.
		if (latToLat2Hav < 0.74) {
			return true;
		}

		// Along-track haversines from each endpoint, with the cross-track part taken out.
		double xc = (latToPointHav - absDistToPthSeg) / (1 - 2 * absDistToPthSeg);
		double xc2 = (lat2ToPointHav - absDistToPthSeg) / (1 - 2 * absDistToPthSeg);

		return haversineDifference(xc, xc2) > 0;
	}

	static double haversineDifference(double h1, double h2) {
		double res_ang1 = Math.sqrt(h1 * (1.0 - h1));
		double res_ang2 = Math.sqrt(h2 * (1.0 - h2));

		return 2 * (res_ang1 + res_ang2 - 2.0 * (res_ang1 * h2 + res_ang2 * h1));
	}

	static double inverseHaversin(double absSinOmegaOverTwo) {
		double ws = absSinOmegaOverTwo * absSinOmegaOverTwo;
		return ws / (1 + Math.sqrt(1 - ws)) * 0.5;
	}

	static double havToAngle(double h) {
		return 2.0 * Math.sqrt(h * (1.0 - h));
	}

	private static double crossingSign(double prevLat, double prevLon, double currLat,
			double currLon, double latPoint, double lonPoint) {
		final double sin_sl = Math.sin(prevLat);
		final double cos_sl = Math.cos(currLat);
		final double cos_pl = Math.cos(latPoint);
		final double di_1pt_lat = latPoint - prevLat;
		final double di_1pt_lon = lonPoint - prevLon;
		final double di_1di_lat = currLat - prevLat;
		final double di_1di_lon = currLon - prevLon;

		final double di_1pt_cy = Math.sin(di_1pt_lon) * cos_pl;
		final double di_1di_cy = Math.sin(di_1di_lon) * cos_sl;

		final double di_1pt_cz = Math.sin(di_1pt_lat) + 2.0 * sin_sl * cos_pl * haversin(di_1pt_lon);
		final double di_1di_cz = Math.sin(di_1di_lat) + 2.0 * sin_sl * cos_sl * haversin(di_1di_lon);

		final double cyz2 = (di_1pt_cy * di_1pt_cy + di_1pt_cz * di_1pt_cz)
				* (di_1di_cy * di_1di_cy + di_1di_cz * di_1di_cz);
		// A zero product means a degenerate direction; 1 is returned so the caller uses the full
		// distance.
		if (cyz2 <= 0) {
			return 1; // colinéaires
		}

		return (di_1pt_cy * di_1di_cz - di_1pt_cz * di_1di_cy) / Math.sqrt(cyz2);
	}

	static double latitudeToMercator(double latitude) {
		return Math.log(Math.tan(latitude * 0.5 + Math.PI / 4));
	}

	/**
	 * Clamp a value without performance penalty.
	 * @param value The value to clamp.
	 * @param min The lower bound.
	 * @param max The upper bound.
	 * @return The clamped value.
	 */
	static double clamp(double value, double min, double max) {
		return value < min ? min : value > max ? max : value;
	}

	/**
	 * For example, wrapIntoRange(4, -PI, PI) gives 4 - 2PI, about -2.28.
	 */
	static double wrapIntoRange(double value, double min, double max) {
		return (value >= min && value < max) ? value : positiveModulo(value - min, max - min) + min;
	}


	static double positiveModulo(double dividend, double divisor) {
		// Keeps the result within [0, divisor) for a negative dividend: (-1 % 3 + 3) % 3 = 2.
		return (dividend % divisor + divisor) % divisor;
	}

	/**
	 * Cherche un point du polygone où le cercle (position du véhicule, radius) croise.
	 * @param position Position to check.
	 * @param vertices All vertices of the geofence.
	 * @param isClosed True if geofence is closed.
	 * @param realCoords If true, segments are checked on the sphere, else in Mercator projection.
	 * @param radius Radius in meters.
	 * @return -1 if no crossing, else the vertex index of the crossing segment.
	 */
	private static int findCrossingIndex(GeoPosition position, List<GeoPosition> vertices,
			boolean isClosed, boolean realCoords, double radius) {
		final int numVertices = vertices.size();
		if (numVertices == 0) {
			return -1;
		}

		// Uses a mean earth radius in meters, so for example 100 m is about 1.57e-5 rad.
		double radiusRad = radius / 6371009;
		double haversineRadius = haversin(radiusRad);

		double latPoint = Math.toRadians(position.latitude);
		double lonPoint = Math.toRadians(position.longitude);

		// A closed ring starts from the last vertex so that the closing edge is tested first.
		final int index = isClosed ? numVertices - 1 : 0;
		GeoPosition p1 = vertices.get(index);

		{
			// Conversion degrés en radians
			double prevLat = Math.toRadians(p1.latitude);
			double prevLon = Math.toRadians(p1.longitude);

			if (realCoords) { // Coordonnées réelles
				int i = 0;
				for (GeoPosition p2 : vertices) {
					double currLat = Math.toRadians(p2.latitude);
					double currLon = Math.toRadians(p2.longitude);

					if (segmentIntersects(prevLat, prevLon, currLat, currLon, latPoint, lonPoint, haversineRadius)) {
						// A hit on the first edge, i = 0, is also reported as 0.
						return Math.max(0, i - 1);
					}

					// Décalage vers le prochain point
					prevLat = currLat;
					prevLon = currLon;
					i++;
				}
			} else { // Coordonnées Mercator
				double el = latitudeToMercator(latPoint);

				double beginDeltaLat = latPoint - radiusRad;
				double endDeltaLat = latPoint + radiusRad;

				double prevMerc = latitudeToMercator(prevLat);
				double currMerc;

				double deltaLonPoint;

				int i = 0;
				final double[] deltaLonPts = new double[3];
				for (GeoPosition point : vertices) {
					double currLat = Math.toRadians(point.latitude);
					currMerc = latitudeToMercator(currLat);

					double currLon = Math.toRadians(point.longitude);

					// Segment à l'extérieur de la zone
					if (Math.max(prevLat, currLat) < beginDeltaLat || Math.min(prevLat, currLat) > endDeltaLat) {
						prevLat = currLat;
						prevLon = currLon;
						prevMerc = currMerc;
						i++;
						continue;
					}

					double deltaLonPolyline = wrapIntoRange(currLon - prevLon, -Math.PI, Math.PI);
					deltaLonPoint = wrapIntoRange(lonPoint - prevLon, -Math.PI, Math.PI);

					deltaLonPts[0] = deltaLonPoint;
					// Also tries the point shifted by ±2π so that segments crossing the
					// antimeridian are caught.
					deltaLonPts[1] = deltaLonPoint + 2 * Math.PI;
					deltaLonPts[2] = deltaLonPoint - 2 * Math.PI;

					for (double deltaLon : deltaLonPts) {
						double deltaMerc = currMerc - prevMerc;
						double result = deltaLonPolyline * deltaLonPolyline + deltaMerc * deltaMerc;

						double coeffResult;
						if (result <= 0.) {
							coeffResult = 0.;
						} else {
							double coeffProjection = deltaLon * deltaLonPolyline
									+ (el - prevMerc) * deltaMerc;

							// Projection parameter along the segment in Mercator space, clamped to
							// the segment itself.
							coeffResult = clamp(coeffProjection / result, 0., 1.);
						}

						// Find distance between point and line
						double currLat2 = mercatorToLatitude(prevMerc + coeffResult * deltaMerc);
						double currLon2 = deltaLon - coeffResult * deltaLonPolyline;

						double distanceInRadians = centralHaversin(latPoint, currLat2, currLon2);

						if (distanceInRadians < haversineRadius) {
							return Math.max(0, i - 1);
						}
					}

					prevLat = currLat;
					prevLon = currLon;
					prevMerc = currMerc;
					i++;
				}
			}
		}

		return -1;
	}

	/**
	 * @param position Position to check.
	 * @param vertices All vertices of the geofence.
	 * @param isClosed True if geofence is closed.
	 * @param realCoords If true, segments are checked on the sphere, else in Mercator projection.
	 * @param radius Radius in meters.
	 * @return True if a position intersects with a geofence.
	 */
	private static boolean hasCrossing(GeoPosition position, List<GeoPosition> vertices,
			boolean isClosed, boolean realCoords, double radius) {
		return findCrossingIndex(position, vertices, isClosed, realCoords, radius) >= 0;
	}

	/**
	 * Returns true if the circle around a position crosses an edge of the closed polygon.
	 *
	 * @param position Position to check.
	 * @param vertices All vertices of the geofence.
	 * @param realCoords If true, segments are checked on the sphere, else in Mercator projection.
	 * @param radius Radius in meters.
	 * @return True if the circle crosses an edge of the polygon.
	 */
	public static boolean isInsideGeofence(GeoPosition position, List<GeoPosition> vertices,
			boolean realCoords, double radius) {
		return hasCrossing(position, vertices, true, realCoords, radius);
	}
}
