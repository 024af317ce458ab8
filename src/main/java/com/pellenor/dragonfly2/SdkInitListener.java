/*
 * Callback for SDK initialisation: on success it logs, and only when the camera config is in
 * driving mode with start-on-init set does it schedule a PositioningStartTask after the app's
 * start delay; failure is only logged.
 */
package com.pellenor.dragonfly2;

import com.pellenor.dragonfly2.sdk.CameraConfig;
import com.pellenor.dragonfly2.sdk.CompletionCallback;
import com.pellenor.dragonfly2.sdk.DragonflySdkUtils;

import java.util.Timer;

class SdkInitListener implements CompletionCallback {
    final CameraConfig config;
    final DragonflyApp app;

    SdkInitListener(DragonflyApp app, CameraConfig config) {
        this.app = app;
        this.config = config;
    }

    @Override
    public void onSuccess() {
        DragonflySdkUtils.defaultLogger.debug(DragonflyConfig.APP_NAME + ": Dragonfly2SDK initialization OK");
        if (config.isDrivingMode()) {
            DragonflySdkUtils.defaultLogger.debug(DragonflyConfig.APP_NAME + ": Dragonfly is driving mode");
            if (config.isStartPositioningOnInit()) {
                DragonflySdkUtils.defaultLogger.debug(DragonflyConfig.APP_NAME + ": Dragonfly starts positioning in " + app.startDelaySeconds + " seconds");
                // The delay is in seconds and Timer takes milliseconds, so 5 becomes 5000; the
                // Timer created here runs the task on its own background thread.
                new Timer().schedule(new PositioningStartTask(this), app.startDelaySeconds * 1000);
            }
        }
    }

    @Override
    public void onError(String errorMessage) {
        DragonflySdkUtils.defaultLogger.error(DragonflyConfig.APP_NAME + ": Dragonfly2SDK initialization FAILED");
    }
}
