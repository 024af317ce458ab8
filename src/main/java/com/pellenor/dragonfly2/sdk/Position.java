/*
 * Mutable record of a located pose: site and level, source, fixed_at, lat, lng and alt, the pitch,
 * yaw and roll angles, and a status code. Boxed field types let each value be null.
 */
package com.pellenor.dragonfly2.sdk;

class Position {
    public String siteId;
    public Integer levelId;
    public String source;
    public Long fixed_at;
    public Double lat;
    public Double lng;
    public Double alt;
    public Double pitch;
    public Double yaw;
    public Double roll;
    public Integer status;

    public Position(String siteId, Integer levelId, String source,
                    Long fixed_at, Double lat, Double lng, Double alt, Double pitch, Double yaw,
                    Double roll, Integer status) {
        this.siteId = siteId;
        this.levelId = levelId;
        this.source = source;
        this.fixed_at = fixed_at;
        this.lat = lat;
        this.lng = lng;
        this.alt = alt;
        this.pitch = pitch;
        this.yaw = yaw;
        this.roll = roll;
        this.status = status;
    }

    /**
     * Copy constructor. All fields are immutable boxed types or String, so the copy shares no
     * mutable state with p; a null p throws.
     */
    public Position(Position p) {
        this.siteId = p.siteId;
        this.levelId = p.levelId;
        this.source = p.source;
        this.fixed_at = p.fixed_at;
        this.lat = p.lat;
        this.lng = p.lng;
        this.alt = p.alt;
        this.pitch = p.pitch;
        this.yaw = p.yaw;
        this.roll = p.roll;
        this.status = p.status;
    }
}
