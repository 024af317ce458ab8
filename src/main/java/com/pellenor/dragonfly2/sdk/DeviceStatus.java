package com.pellenor.dragonfly2.sdk;

/**
 * JSON Object for the device status
 * 
 *
 */
class DeviceStatus {
	/**
	 * Boxed types let a missing JSON field stay null.
	 */
	public Integer battery;
	public String fw_version;
	public String type_of_device;
}
