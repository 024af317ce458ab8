/*
 * Holds the SDK's shared runtime values: site credentials and IDs, device ID, config path, and the
 * latest pose, orientation, rotation matrix and timestamp. Each accessor is synchronized on the
 * instance, so a value written on one thread is visible to readers on other threads. Calling
 * several getters in a row can still mix values from two updates. The constructor generates the
 * device ID and sets a default config path, so neither is null after construction.
 */
package com.pellenor.dragonfly2.sdk;

// ===========================================================================
// State: Holds all current values
// ===========================================================================

public class SdkState {

	private boolean connected = false;
	private boolean joined = false;
	private long retryDelay = 1000;
	private long timeout = 1000;
	private boolean enabled = false;
	private boolean stereoEnabled = false;
	private long pollInterval = 1000;
	private String poseUrl = "192.168.1.1:8080/pose";
	private int width = 640;
	private int height = 480;
	private String siteUsername = null;
	private String sitePassword = null;
	private String siteId = null;
	/**
	 * Boxed, so null means no level has been set yet.
	 */
	private Integer levelId = null;
	private String deviceId = null;
	private String configPath = null;
	private String sessionToken = null;

	/**
	 * Pose, orientation and timestamp stay null until the first update and return to null on
	 * clear.
	 */
	private Double latitude = null;
	private Double longitude = null;
	private Double altitude = null;
	private Double translationX = null;
	private Double translationY = null;
	private Double translationZ = null;
	private Double pitch = null;
	private Double yaw = null;
	private Double roll = null;
	private Long timestamp = null;
	/**
	 * setRotationMatrix replaces this with a new 3x3 array each time it is called.
	 */
	private Double[][] rotationMatrix = null;

	// ---------------------------------------------------------------------------------

	synchronized void setEnabled(boolean value) {
		enabled = value;
	}

	synchronized boolean getEnabled() {
		return enabled;
	}

	// ---------------------------------------------------------------------------------

	synchronized void setSiteUsername(String value) {
		siteUsername = value;
	}

	synchronized void setSitePassword(String value) {
		sitePassword = value;
	}

	synchronized void setSiteId(String value) {
		siteId = value;
	}

	synchronized void setLevelId(Integer value) {
		levelId = value;
	}

	synchronized String getSiteUsername() {
		return siteUsername;
	}

	synchronized String getSitePassword() {
		return sitePassword;
	}

	synchronized String getSiteId() {
		return siteId;
	}

	synchronized Integer getLevelId() {
		return levelId;
	}

	// ---------------------------------------------------------------------------------

	synchronized String getDeviceId() {
		return deviceId;
	}

	synchronized void setDeviceId(String value) {
		deviceId = value;
	}
	
	synchronized String getConfigPath() {
		return configPath;
	}

	synchronized void setConfigPath(String value) {
		configPath = value;
	}

	// ---------------------------------------------------------------------------------

	synchronized void setPose(double lat, double lng, double alt, double tX, double tY, double tZ) {
		latitude = lat;
		longitude = lng;
		altitude = alt;
		translationX = tX;
		translationY = tY;
		translationZ = tZ;
	}

	synchronized Double getLatitude() {
		return latitude;
	}

	synchronized Double getLongitude() {
		return longitude;
	}

	synchronized Double getAltitude() {
		return altitude;
	}

	synchronized Double getTranslationX() {
		return translationX;
	}

	synchronized Double getTranslationY() {
		return translationY;
	}

	synchronized Double getTranslationZ() {
		return translationZ;
	}

	synchronized void setOrientation(double pitch, double yaw, double roll) {
		this.pitch = pitch;
		this.yaw = yaw;
		this.roll = roll;
	}

	// -----
	synchronized void setRotationMatrix(double m00, double m10, double m20, double m01, double m11, double m21, double m02, double m12, double m22) {
		rotationMatrix = new Double[3][3];

		// column-major input stored row by row
		rotationMatrix[0][0] = m00;
		rotationMatrix[0][1] = m01;
		rotationMatrix[0][2] = m02;

		rotationMatrix[1][0] = m10;
		rotationMatrix[1][1] = m11;
		rotationMatrix[1][2] = m12;

		rotationMatrix[2][0] = m20;
		rotationMatrix[2][1] = m21;
		rotationMatrix[2][2] = m22;
	}

	/**
	 * Returns the stored array itself, so changing its cells changes the state.
	 */
	synchronized Double[][] getRotationMatrix() {
		return rotationMatrix;
	}

	//-------------
	synchronized void clearPose() {
		latitude = null;
		longitude = null;
		altitude = null;
		translationX = null;
		translationY = null;
		translationZ = null;
	}

	synchronized Double getPitch() {
		return pitch;
	}

	synchronized Double getYaw() {
		return yaw;
	}

	synchronized Double getRoll() {
		return roll;
	}

	synchronized void clearOrientation() {
		pitch = null;
		yaw = null;
		roll = null;
	}

	synchronized Long getTimestamp() {
		return timestamp;
	}

	/**
	 * Null is accepted and returns the timestamp to unset.
	 */
	synchronized void setTimestamp(Long value) {
		timestamp = value;
	}

	// ----------------------------------------------------------------------------------------------------------------

	public SdkState() {
		// Generated once per instance; ApiClient.authenticate sends it in the request body.
		this.setDeviceId(DragonflyUtilities.generateDeviceId());
		DragonflySdkUtils.defaultLogger.info("Dragonfly2SDK: Device ID: " + this.getDeviceId());
		// Default path, relative to the working directory; TokenManager passes it to each token
		// function.
		setConfigPath("./data/config/");
	}
}
