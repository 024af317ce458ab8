/*
 * Groups a mac string, a Position, a DeviceStatus, a device type and a store flag.
 */
package com.pellenor.dragonfly2.sdk;

class PositionStatusUpload {
    public String mac;
    public Position position;
    public DeviceStatus device_status;
    public String device_type;
    public Boolean store_position;
}
