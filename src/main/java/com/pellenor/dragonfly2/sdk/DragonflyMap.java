/*
 * Metadata record for a saved map, with Gson @Expose marks on every field. The status field is
 * marked as read from JSON but not written out.
 */
package com.pellenor.dragonfly2.sdk;

import com.google.gson.annotations.Expose;

public class DragonflyMap {
    @Expose
    public String map_name = null;
    @Expose
    public String description = null;
    @Expose
    public String checksum = null;
    @Expose(serialize = false)
    public Integer status = 0;
    @Expose
    public Integer version = 1;
    /**
     * Set at construction to the current time in whole seconds, as an int.
     */
    @Expose
    public Integer timestamp = DragonflySdkUtils.currentTimeSeconds().intValue();
    @Expose
    public String owner = null;
    @Expose
    public Integer access = 0;
    @Expose
    public String device_id = null;

    public DragonflyMap(String name, String description, String owner, String deviceId) {
        this.map_name = name;
        this.description = description;
        this.owner = owner;
        this.device_id = deviceId;
    }

    /**
     * Resets status to 0, adds one to version, for example from 1 to 2, and sets the timestamp to
     * the current time.
     */
    public void incrementVersionAndUpdateTimestamp() {
        this.status = 0;
        this.version++;
        this.timestamp = DragonflySdkUtils.currentTimeSeconds().intValue();
    }
}
