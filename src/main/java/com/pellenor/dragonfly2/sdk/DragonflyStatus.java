/*
 * Holds one status snapshot assembled by Dragonfly.getStatus: the version string, site and device
 * ids, map and marker counts, loop count, native state, and the pose values taken from the device
 * state. All fields are boxed, so a missing pose stays null.
 */
package com.pellenor.dragonfly2.sdk;

public class DragonflyStatus {
	String version, siteId, deviceId;
	Integer mapPointCount, markerCount, state, loopCount, levelId;
	Double latitude, longitude, altitude, x, y, z, pitch, yaw, roll, fps;
	Long fixedAt;
	Double[][] rotationMatrix;
	String currentMapName;
	Boolean isStarted;

	/**
	 * The parameters are passed by position from getStatus, and their order differs from the field
	 * order, for example loopCount comes before state. Any change here has to keep the two in
	 * step.
	 */
	public DragonflyStatus(String version, String siteId, String deviceId, Boolean isStarted,
			Integer mapPointCount, Integer markerCount, Integer loopCount, Integer state,
			Long fixedAt, Double latitude, Double longitude, Double altitude,
			Double pitch, Double yaw, Double roll,
			Integer levelId, String currentMapName, Double fps, Double[][] rotationMatrix,
			Double x, Double y, Double z) {
		this.version = version;
		this.siteId = siteId;
		this.deviceId = deviceId;
		this.isStarted = isStarted;
		this.mapPointCount = mapPointCount;
		this.markerCount = markerCount;
		this.state = state;
		this.fixedAt = fixedAt;
		this.latitude = latitude;
		this.longitude = longitude;
		this.altitude = altitude;
		this.pitch = pitch;
		this.yaw = yaw;
		this.roll = roll;
		this.levelId = levelId;
		this.rotationMatrix = rotationMatrix;
		this.currentMapName = currentMapName;
		this.fps = fps;
		this.x = x;
		this.y = y;
		this.z = z;
		this.loopCount = loopCount;
	}
}
