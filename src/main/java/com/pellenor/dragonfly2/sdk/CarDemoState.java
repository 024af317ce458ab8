package com.pellenor.dragonfly2.sdk;

/**
 * State of a running car demo: READY while the car may be driven, PAUSED while it is held after
 * leaving the geofence.
 */
enum CarDemoState {
    READY,
    /**
     * Set by CarDemoWorker, which leaves PAUSED only after movement_lock_time.
     */
    PAUSED
}
