package com.pellenor.dragonfly2.sdk;

import static com.pellenor.dragonfly2.sdk.DragonflySdkUtils.defaultLogger;
import static com.pellenor.dragonfly2.sdk.DragonflySdkUtils.isNullOrEmpty;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Holds one camera's settings; the source, mode and calibration file are parsed and checked once
 * in the constructor, and everything else is stored as given.
 */
public class CameraConfig {
    /**
     * Always 1, 2 or 3 after construction; anything unrecognised falls back to 1.
     */
    private int cameraMode; // 1 = mono, 2 = stereo, 3 = rgb-d
    private Integer rightCameraIndex = -1;
    private Integer leftCameraIndex = -1;
    private String cameraPipe = null;
    private String calibrationFile = null;
    private Float scaleFactor = null;

    private int width;
    private int height;
    private int frameRate;
    private boolean flipped;

    private int port;
    private boolean secure;
    private boolean verbose;
    private String host;
    private String username;
    private String password;
    private int timeout;
    private String deviceId;
    private int threadCount = 0;
    private boolean trackingEnabled = false;

    private boolean rectified = false;
    private boolean autoExposure = false;
    private boolean autoGain = false;

    private String cameraName;
    private String cameraDescription;

    private boolean fisheye;
    private Boolean recordingEnabled;

    private String deviceName;
    private Boolean autoRecord;

    private Integer retryCount;
    private Boolean debugEnabled;
    /**
     * The application's error map (GET /api/v1/utils/errors): misconfigurations by setting name.
     */
    private HashMap<String, String> calibrationData;

    /**
     * Logs a misconfiguration and records it in the error map under the setting's name.
     */
    private static void misconfigured(HashMap<String, String> errors, String setting, String message) {
        defaultLogger.error(message);
        if (errors != null)
            errors.put(setting, message);
    }

    /**
     * An empty or null mode means mono, and an unknown mode is logged and also ends up as mono.
     */
    private void setCameraMode(String cameraModeStr)
    {
        if (isNullOrEmpty(cameraModeStr))
            cameraModeStr = "mono";

        if ("mono".equalsIgnoreCase(cameraModeStr)) {
            cameraMode = 1;
        } else if ("stereo".equalsIgnoreCase(cameraModeStr)) {
            cameraMode = 2;
        } else if ("rgb-d".equalsIgnoreCase(cameraModeStr)) {
            cameraMode = 3;
        } else {
            misconfigured(calibrationData, "CAM_MODE", "Dragonfly2SDK: Misconfigured camera mode (" + cameraModeStr + "), defaulting to mono");
            cameraMode = 1;
        }
    }
    /**
     * Afterwards exactly one form holds: a pipe, one or two indexes, or a left index of -1 for the
     * default camera.
     */
    private void setCameraSource(String cameraSourceConfig) {
        // Cleared first so that values from an earlier call cannot mix with the new source.
        rightCameraIndex = null;
        leftCameraIndex = null;
        cameraPipe = null;

        if (isNullOrEmpty(cameraSourceConfig)) {
            leftCameraIndex = -1;
            return;
        }

        // Any colon marks a pipe or connection string, so an entry like "0:1" is rejected here and
        // never read as indexes.
        if (cameraSourceConfig.contains(":")) {
            if (cameraSourceConfig.toLowerCase().startsWith("ffmpeg")
                    || cameraSourceConfig.toLowerCase().startsWith("gstreamer")
                    || cameraSourceConfig.toLowerCase().startsWith("webrtc"))
            {
                cameraPipe = cameraSourceConfig;
            } else {
                misconfigured(calibrationData, "CAM_SOURCE", "Dragonfly2SDK: Misconfigured CAM_SOURCE " + cameraSourceConfig + ". Currently ffmpeg and gstreamer pipes, webrtc connection strings, rgb-d or indexes supported only");
            }
        } else {
            // Entries that do not parse are skipped, so "a,2" gives a single index of 2 and
            // "0,1,2" keeps only 0 and 1.
            String[] indexStrings = cameraSourceConfig.split(",");
            List<Integer> indexes = new ArrayList<>();
            for (String index: indexStrings) {
                try {
                    indexes.add(Integer.parseInt(index.trim()));
                } catch (Exception e) {
                    continue;
                }
            }

            if (indexes.size() == 1) {
                leftCameraIndex = indexes.get(0);
            } else if (indexes.size() > 1) {
                leftCameraIndex = indexes.get(0);
                rightCameraIndex = indexes.get(1);
            }

            // Equal indexes are logged, but both are still kept.
            if (leftCameraIndex != null && rightCameraIndex != null && leftCameraIndex.intValue() == rightCameraIndex.intValue()) {
                misconfigured(calibrationData, "CAM_SOURCE", "Dragonfly2SDK: Misconfigured CAM_SOURCE, camera left index (" + leftCameraIndex + ") must not be equal to right index (" + rightCameraIndex + ")");
            }
        }

        // This is reached when the pipe prefix was unknown or no entry parsed; the default camera
        // is then used.
        if (cameraPipe == null && leftCameraIndex == null && rightCameraIndex == null) {
            misconfigured(calibrationData, "CAM_SOURCE", "Dragonfly2SDK: Misconfigured CAM_SOURCE, neither valid pipe nor index(es) provided. Falling back to default camera.");
            leftCameraIndex = -1;
        }
    }

    /**
     * The file name is stored before it is checked, because getCalibrationPath reads the field.
     * Misconfigurations are recorded in calibrationData when it is given.
     */
    private boolean validateCalibrationFile(String calibrationFile, HashMap<String, String> calibrationData) {
        this.calibrationFile = calibrationFile;

        if (!isNullOrEmpty(calibrationFile)) {
            if (!DragonflyUtilities.fileExists(getCalibrationPath())) {
                misconfigured(calibrationData, "CAM_CALIBRATION_FILE", "Dragonfly2SDK: Misconfigured camera calibration file " + getCalibrationPath() + " does not exist");
                return false;
            }
        } else if (cameraMode == 2) {
            misconfigured(calibrationData, "CAM_CALIBRATION_FILE", "Dragonfly2SDK: No calibration file configured in stereo mode, you will not be able to start positioning");
            return false;
        } else {
            defaultLogger.info("Dragonfly2SDK: No calibration file configured, this is tolerated, but not recommended");
        }

        return true;
    }
    public boolean validateCalibration() {
        return validateCalibrationFile(calibrationFile, null);
    }

    /**
     * Mode must be set before the calibration check, because that check depends on stereo mode.
     */
    public CameraConfig(
        String cameraName,
        String cameraDescription,
        String deviceId,
        int port,
        boolean secure,
        boolean verbose,
        String cameraMode,
        String cameraSource,
        int width,
        int height,
        String calibrationFile,
        int frameRate,
        float scaleFactor,
        int timeout,
        boolean flipped,
        int threadCount,
        boolean trackingEnabled,
        boolean rectified,
        boolean autoExposure,
        boolean autoGain,
        boolean fisheye,
        String host,
        String username,
        String password,
        boolean recordingEnabled,
        String deviceName,
        boolean autoRecord,
        int retryCount,
        Boolean debugEnabled,
        HashMap<String, String> calibrationData) {
            this.calibrationData = calibrationData;
            this.debugEnabled = debugEnabled;
            this.recordingEnabled = recordingEnabled;
            this.deviceName = deviceName;
            this.autoRecord = autoRecord;
            this.retryCount = retryCount;

            this.cameraName = cameraName;
            this.cameraDescription = cameraDescription;

            this.port = port;
            this.secure = secure;
            this.verbose = verbose;
            this.deviceId = deviceId;

            setCameraMode(cameraMode);
            setCameraSource(cameraSource);
            // On failure the name is set to empty, so getCalibrationPath returns null from then
            // on.
            if (!validateCalibrationFile(calibrationFile, calibrationData)) this.calibrationFile = "";

            this.width = width;
            this.height = height;
            this.timeout = timeout;
            this.threadCount = threadCount;
            this.trackingEnabled = trackingEnabled;
            this.rectified = rectified;
            this.autoExposure = autoExposure;
            this.autoGain = autoGain;
            this.fisheye = fisheye;

            this.frameRate = frameRate;
            this.scaleFactor = scaleFactor;
            this.flipped = flipped;

            this.host = host;
            this.username = username;
            this.password = password;
    }

    public int getPort() {
        return port;
    }

    public boolean isSecure() {
        return secure;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public String getCameraName() {
        return cameraName;
    }

    public String getCameraDescription() {
        return cameraDescription;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public int getFrameRate() {
        return frameRate;
    }

    public boolean isFlipped() {
        return flipped;
    }

    public String getHost() {
        return host;
    }

    public String getUsername() {
        return username;
    }

    public String getPassword() {
        return password;
    }

    /**
     * Repeats the prefix test from setCameraSource, so any non-null pipe stored there passes.
     */
    public boolean hasCameraPipe() {
        String pipe = getCameraPipe();
        if (isNullOrEmpty(pipe)) { return false; }

        pipe = pipe.toLowerCase();
        return (pipe.startsWith("ffmpeg") || pipe.startsWith("gstreamer") || pipe.startsWith("webrtc"));
    }

    public String getCameraPipe() {
        return cameraPipe;
    }

    public Integer getLeftCameraIndex() {
        return leftCameraIndex;
    }

    public Integer getRightCameraIndex() {
        return rightCameraIndex;
    }

    /**
     * Gives a path relative to the working directory, for example "./data/config/cam.yaml" for
     * "cam.yaml" on a system that uses "/" as the separator.
     */
    public String getCalibrationPath() {
        if (isNullOrEmpty(calibrationFile)) {
            return null;
        } else {
            return "./data/config" + File.separator + calibrationFile;
        }
    }

    public int getCameraMode() {
        return cameraMode;
    }

    public int getTimeout() {
        return timeout;
    }

    public int getThreadCount() {
        return threadCount;
    }

    public boolean isTrackingEnabled() {
        return trackingEnabled;
    }

    public boolean isRectified() {
        return rectified;
    }

    public boolean isAutoExposure() {
        return autoExposure;
    }

    public boolean isAutoGain() {
        return autoGain;
    }

    /**
     * Unboxes the stored Float; the constructor always sets it, so it is not null after
     * construction.
     */
    public float getScaleFactor() {
        return scaleFactor;
    }

    public boolean isFisheye() {
        return fisheye;
    }

    /**
     * Auto-unboxes the field, which the constructor always sets.
     */
    public boolean isRecordingEnabled() {
        return recordingEnabled;
    }

    public String getDeviceName() {
        return deviceName;
    }

    public void setDeviceName(String deviceName) {
        this.deviceName = deviceName;
    }

    public boolean isAutoRecord() {
        return autoRecord;
    }

    public int getRetryCount() {
        return retryCount;
    }

    /**
     * Throws a NullPointerException if the constructor was given a null debugEnabled.
     */
    public boolean isDebugEnabled() {
        return debugEnabled;
    }
}
