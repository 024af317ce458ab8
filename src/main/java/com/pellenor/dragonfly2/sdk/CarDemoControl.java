/*
 * Holds the level, configuration, geofence and demo state that a car demo worker thread uses, and
 * gives it two position checks. start launches that worker and stop clears the run flag. configure
 * must run before start, because start logs the config and the level check unboxes targetLevelId.
 */
package com.pellenor.dragonfly2.sdk;

/**
 * Controls the car demo based on Dragonfly positions
 */
public class CarDemoControl {

    private Integer targetLevelId;
    CarDemoConfigurationRequest config = null;

    private GeofenceManager geoFence;

    Dragonfly dragonfly;

    /**
     * Static and volatile, so one flag is shared by every instance and seen across threads; the
     * constructor resets it to false.
     */
    static volatile boolean running = false;

    Long startedAt = null;
    private Thread worker;

    volatile CarDemoState state = CarDemoState.READY;

    // located (state 3) with coordinates on the configured level
    final boolean isLocatedOnTargetLevel(DragonflyStatus status) {
        // True only for state 3 with both coordinates present and levelId equal to the target,
        // e.g. state 3, levelId 4, target 4; a null levelId or targetLevelId throws on unboxing.
        if (status.state.intValue() == 3 && status.latitude != null && status.longitude != null
                && status.levelId.intValue() == targetLevelId.intValue()) {
            return true;
        }
        return false;
    }

    boolean isOutsideGeofence(DragonflyStatus status, double margin) {
        // Only a -1 result counts as outside; longitude comes first, and both coordinates are
        // unboxed, so they must be non-null.
        return geoFence.checkGeofence(status.longitude.doubleValue(), status.latitude.doubleValue(), margin) == -1;
    }

    public CarDemoControl(Dragonfly dragonfly, GeofenceManager geoFence) {
        this.dragonfly = dragonfly;
        this.geoFence = geoFence;
        running = false;
    }

    public boolean configure(Integer targetLevelId, CarDemoConfigurationRequest config) {
        this.targetLevelId = targetLevelId;
        this.config = config;
        return true;
    }

    public void start() {
        running = true;
        // Each start call creates and starts a new worker thread; stop only clears the flag and
        // does not wait for it.
        worker = new Thread(new CarDemoWorker(this));
        worker.start();
        DragonflySdkUtils.defaultLogger.trace("CarDemoControl started: " + config.toString());
    }

    public void stop() {
        DragonflySdkUtils.defaultLogger.trace("CarDemoControl stopped");
        running = false;
    }

}
