/*
 * Runnable that sets up the native camera pipeline from a CameraConfig, prepares output folders
 * under ./data and reports through a CompletionCallback. Mode 3 selects RGB-D with depth
 * prediction, 2 selects stereo and 1 selects mono; any other value skips native init and goes
 * straight on to calibration and the later steps. When no calibration path is set, fixed
 * intrinsics and zero distortion are applied. Map calibration method and map fusion are then
 * passed to the native layer, video recording is switched on or off, and snapshot folders are
 * created. Folder failures are only logged, so the task ends with onSuccess unless RGB-D lacks a
 * depth prediction model.
 */
package com.pellenor.dragonfly2.sdk;

import java.io.File;
import java.util.Locale;

class CameraInitTask implements Runnable {
    final Dragonfly dragonfly;
    private String vocabularyDir = null;
    private CompletionCallback callback;
    private CameraConfig settings;

    public CameraInitTask(Dragonfly dragonfly, CameraConfig settings, String vocabularyDir, CompletionCallback callback) {
        this.dragonfly = dragonfly;
        this.vocabularyDir = vocabularyDir;
        this.callback = callback;
        this.settings = settings;
    }

    @Override
    public void run() {
        if ( settings.getCameraMode() == 3 ) {
            DragonflySdkUtils.defaultLogger.trace(String.format(Locale.US, "Dragonfly2SDK: Camera RGB-D init"));
            // Returning here skips every later step, so no folders are created and onSuccess is
            // never called.
            if ( DragonflySdkUtils.isNullOrEmpty(settings.getDepthPredictionModel()) ) {
                DragonflySdkUtils.defaultLogger.error(String.format(Locale.US, "Dragonfly2SDK: Camera RGB-D init MUST have a configured PATH_TO_DEPTH_PREDICTION_FW"));
                callback.onError("Missing PATH_TO_DEPTH_PREDICTION_FW configuration");
                return;
            }
            Dragonfly.nInitRGBD( vocabularyDir, settings.getCalibrationPath() );
            Dragonfly.nActivateDepthPrediction(settings.getDepthPredictionModel(), "./data/depthprediction", settings.getPathToDepthPredictionFw());
        }
        else if (settings.getCameraMode() == 2) {
            DragonflySdkUtils.defaultLogger.trace(String.format(Locale.US, "Dragonfly2SDK: Camera stereo init, calibration file used: %s", settings.getCalibrationPath()));
            dragonfly.nInitStereo( vocabularyDir, settings.getCalibrationPath() );
        } else if (settings.getCameraMode() == 1) {
            DragonflySdkUtils.defaultLogger.trace(String.format(Locale.US, "Dragonfly2SDK: Camera mono init, calibration file used: %s", settings.getCalibrationPath()));
            dragonfly.nInitMono(vocabularyDir, settings.getCalibrationPath(), true);
        }

        // Default calibration
        if (DragonflySdkUtils.isNullOrEmpty(settings.getCalibrationPath())) {
            DragonflySdkUtils.defaultLogger.trace(String.format(Locale.US, "Dragonfly2SDK: Camera calibration using default settings (not recommended, please provide mono or stereo calibration file)"));
            dragonfly.calibrate(520.0F, 520.0F, 320.0F, 240.0F);
            dragonfly.undistort(0.0F, 0.0F, 0.0F, 0.0F, 0.0F);
        }

        dragonfly.setMapCalibrationMethod(settings.getMapCalibrationMethod());
        DragonflySdkUtils.defaultLogger.trace(String.format(Locale.US, "Dragonfly2SDK: Map calibration method: %d", settings.getMapCalibrationMethod()));

        dragonfly.nEnableMapFusion(settings.isMapFusionEnabled());
        DragonflySdkUtils.defaultLogger.trace(String.format(Locale.US, "Dragonfly2SDK: Map fusion enabled: %b", settings.isMapFusionEnabled()));

        // Enable video recording
        if (settings.isVideoRecordingEnabled()) {
            try {
                // The parent folder is created before the per-site subfolder; a failed step throws
                // with the folder name as its message, which the catch logs.
                String folderName = "./data/recorded";
                if (DragonflySdkUtils.makeDirectory(folderName) == false)
                    throw new Exception(folderName);

                // A null site id is concatenated as text, giving ./data/recorded/null.
                folderName = "./data/recorded" + File.separator + settings.getSiteId();
                if (DragonflySdkUtils.makeDirectory(folderName) == false)
                    throw new Exception(folderName);

                Dragonfly.nEnableVideoRecording(true, folderName);
            } catch (Exception ex) {
                // Any failure switches recording off with a null folder rather than leaving the
                // native setting as it was.
                Dragonfly.nEnableVideoRecording(false, null);
                DragonflySdkUtils.defaultLogger.error(String.format(Locale.US, "Dragonfly2SDK: Unable to create video recording folder %s", ex.getMessage()));
            }
        } else {
            // Recording is set explicitly in both branches, so a disabled config always turns it
            // off.
            Dragonfly.nEnableVideoRecording(false, null);
        }

        // Create directory for snapshots
        try {
            // Only the existence of these folders is ensured here; no call in this task writes to
            // them.
            String folderName = "./data/snapshots";
            if (DragonflySdkUtils.makeDirectory(folderName) == false)
                throw new Exception(folderName);

            folderName = "./data/snapshots" + File.separator + settings.getSiteId();
            if (DragonflySdkUtils.makeDirectory(folderName) == false)
                throw new Exception(folderName);
        } catch (Exception ex) {
            DragonflySdkUtils.defaultLogger.error(String.format(Locale.US, "Dragonfly2SDK: Unable to create snapshot directory %s", ex.getMessage()));
        }

        DragonflySdkUtils.defaultLogger.debug("Dragonfly2SDK: Native lib version: " + Dragonfly.getVersion());
        // Reached on every path except the missing depth prediction model case.
        callback.onSuccess();
    }
}
