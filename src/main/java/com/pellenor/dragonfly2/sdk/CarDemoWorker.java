package com.pellenor.dragonfly2.sdk;

/**
 * Checks the position every position_check_interval ms while the demo runs: a located position
 * outside the geofence (margin proximity_on) pauses the car; once movement_lock_time has passed
 * and the position is back inside (margin proximity_off), control resumes.
 */
class CarDemoWorker implements Runnable {

    final CarDemoControl control;

    CarDemoWorker(CarDemoControl control) {
        this.control = control;
    }

    @Override
    public void run() {
        CarDemoConfigurationRequest config = control.config;
        // running is static, so clearing it stops every worker at once; it is checked only between
        // rounds.
        while (CarDemoControl.running) {
            try {
                DragonflyStatus status = control.dragonfly.getStatus();
                // Without car control or a located position on the target level, the state stays
                // as it is and only the sleep runs.
                if (control.dragonfly.carControl != null && control.isLocatedOnTargetLevel(status)) {
                    long now = System.currentTimeMillis();
                    if (control.state == CarDemoState.READY) {
                        if (control.isOutsideGeofence(status, config.proximity_on)) {
                            control.dragonfly.pauseControl();
                            control.startedAt = now;
                            control.state = CarDemoState.PAUSED;
                        }
                    } else if (now - control.startedAt >= config.movement_lock_time
                            && !control.isOutsideGeofence(status, config.proximity_off)) {
                        // Resuming needs both the elapsed lock time and a position back within
                        // proximity_off, a margin separate from proximity_on.
                        control.dragonfly.resumeControl();
                        control.startedAt = null;
                        control.state = CarDemoState.READY;
                    }
                }
                Thread.sleep(config.position_check_interval);
            } catch (InterruptedException e) {
                // An interrupt ends the worker at once, whatever the running flag says.
                return;
            } catch (Exception e) {
                // Other failures are logged and the loop goes on; that round's sleep is skipped.
                DragonflySdkUtils.defaultLogger.error("CarDemoWorker: " + e.toString());
            }
        }
    }
}
