/*
 * Holds the camera, server, site and positioning settings the SDK runs with. After construction
 * only setDefaultMap changes a value. The constructor first stores the error map. It then parses
 * the camera mode string into a code and the camera source into either a pipe string or left/right
 * camera indexes, and finally checks the calibration file under ./data/config. Bad values are
 * logged and recorded in the error map under the setting's name, then replaced by fallbacks such
 * as mono mode or camera index -1 rather than thrown. The other public methods read the stored
 * values back.
 */
package com.pellenor.dragonfly2.sdk;

import static com.pellenor.dragonfly2.sdk.DragonflySdkUtils.defaultLogger;
import static com.pellenor.dragonfly2.sdk.DragonflySdkUtils.isNullOrEmpty;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class CameraConfig {
    private int cameraMode; // 1 = mono, 2 = stereo, 3 = rgb-d
    /**
     * These -1 starting values never survive construction. setCameraSource first clears both
     * indexes to null, then sets them again, using -1 to select the default camera.
     */
    private Integer rightCameraIndex = -1;
    private Integer leftCameraIndex = -1;
    /**
     * Set only for a source containing ':' that starts with ffmpeg, gstreamer or webrtc. When it
     * is set, both camera indexes stay null, so the pipe and index forms never coexist.
     */
    private String cameraPipe = null;
    /**
     * A file name relative to ./data/config rather than a full path. The constructor blanks it to
     * "" when the check fails.
     */
    private String calibrationFile = null;
    private Float fieldOfView = null;

    private int width;
    private int height;
    private int previewOption;
    private boolean websocketsEnabled;

    private int port;
    private boolean secure;
    private boolean authenticationRequired;
    private String siteUsername;
    private String sitePassword;
    private String siteId;
    private int mapCalibrationMethod;
    private String pathToChromium;
    private int positionUploadInterval = 0;
    private boolean positionUploadStore = false;

    private boolean videoRecordingEnabled = false;
    private boolean positionLogEnabled = false;
    private boolean mapFusionEnabled = false;

    private String depthPredictionModel;
    private String pathToDepthPredictionFw;

    private boolean mapSyncEnabled;
    private Boolean startPositioningOnInit;

    private String defaultMap;
    private Boolean updateDefaultMapOnChange;

    private Integer resetMapOnLostThreshold;
    private Boolean drivingMode;
    /**
     * The application's error map (GET /api/v1/utils/errors): misconfigurations by setting name.
     */
    private HashMap<String, String> errors;

    /**
     * Logs a misconfiguration and records it in the error map under the setting's name.
     */
    private static void misconfigured(HashMap<String, String> errors, String setting, String message) {
        defaultLogger.error(message);
        // A null map, as passed by validateCalibration, means the problem is only logged. A second
        // problem for the same setting replaces the earlier message, since HashMap.put overwrites.
        if (errors != null)
            errors.put(setting, message);
    }

    /**
     * A null or empty string falls back to "mono" without an error. Matching ignores case, so
     * "RGB-D" gives 3. An unknown value such as "thermal" is recorded under CAM_MODE and also
     * gives 1.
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
            misconfigured(errors, "CAM_MODE", "Dragonfly2SDK: Misconfigured camera mode (" + cameraModeStr + "), defaulting to mono");
            cameraMode = 1;
        }
    }
    private void setCameraSource(String cameraSourceConfig) {
        // All three are cleared so that only the branch taken below sets them; a previous source
        // never leaks into the new one.
        rightCameraIndex = null;
        leftCameraIndex = null;
        cameraPipe = null;

        // An empty source selects the default camera (-1) and records no error.
        if (isNullOrEmpty(cameraSourceConfig)) {
            leftCameraIndex = -1;
            return;
        }

        // Any colon routes the value to pipe handling, and the prefix test ignores case, so
        // "GStreamer:..." is accepted as given.
        if (cameraSourceConfig.contains(":")) {
            if (cameraSourceConfig.toLowerCase().startsWith("ffmpeg")
                    || cameraSourceConfig.toLowerCase().startsWith("gstreamer")
                    || cameraSourceConfig.toLowerCase().startsWith("webrtc"))
            {
                cameraPipe = cameraSourceConfig;
            } else {
                // The pipe stays null here. The fallback check below therefore also fires,
                // overwriting this CAM_SOURCE message in the map and setting the left index to -1.
                misconfigured(errors, "CAM_SOURCE", "Dragonfly2SDK: Misconfigured CAM_SOURCE " + cameraSourceConfig + ". Currently ffmpeg and gstreamer pipes, webrtc connection strings, rgb-d or indexes supported only");
            }
        } else {
            // Entries that do not parse as integers are skipped. "0, 2" yields [0, 2], "1,x"
            // yields [1], and "a,b" yields nothing, which leads to the fallback below.
            String[] indexStrings = cameraSourceConfig.split(",");
            List<Integer> indexes = new ArrayList<>();
            for (String index: indexStrings) {
                try {
                    indexes.add(Integer.parseInt(index.trim()));
                } catch (Exception e) {
                    continue;
                }
            }

            // Only the first two parsed indexes are used: "0,2,4" sets left 0 and right 2, and 4
            // is ignored.
            if (indexes.size() == 1) {
                leftCameraIndex = indexes.get(0);
            } else if (indexes.size() > 1) {
                leftCameraIndex = indexes.get(0);
                rightCameraIndex = indexes.get(1);
            }

            // Equal indexes such as "1,1" are recorded as an error, but both values are kept.
            if (leftCameraIndex != null && rightCameraIndex != null && leftCameraIndex.intValue() == rightCameraIndex.intValue()) {
                misconfigured(errors, "CAM_SOURCE", "Dragonfly2SDK: Misconfigured CAM_SOURCE, camera left index (" + leftCameraIndex + ") must not be equal to right index (" + rightCameraIndex + ")");
            }
        }

        // Reached when a pipe string was rejected or no index parsed. It falls back to the default
        // camera.
        if (cameraPipe == null && leftCameraIndex == null && rightCameraIndex == null) {
            misconfigured(errors, "CAM_SOURCE", "Dragonfly2SDK: Misconfigured CAM_SOURCE, neither valid pipe nor index(es) provided. Falling back to default camera.");
            leftCameraIndex = -1;
        }
    }

    /**
     * The file name is stored before it is checked, because getCalibrationPath reads the field.
     * Misconfigurations are recorded in the error map when it is given.
     */
    private boolean validateCalibrationFile(String calibrationFile, HashMap<String, String> errors) {
        this.calibrationFile = calibrationFile;

        // A configured name must point to an existing file. Without a name only stereo mode (2)
        // fails; mono and rgb-d just log an info message.
        if (!isNullOrEmpty(calibrationFile)) {
            if (!DragonflyUtilities.fileExists(getCalibrationPath())) {
                misconfigured(errors, "CAM_CALIBRATION_FILE", "Dragonfly2SDK: Misconfigured camera calibration file " + getCalibrationPath() + " does not exist");
                return false;
            }
        } else if (cameraMode == 2) {
            misconfigured(errors, "CAM_CALIBRATION_FILE", "Dragonfly2SDK: No calibration file configured in stereo mode, you will not be able to start positioning");
            return false;
        } else {
            defaultLogger.info("Dragonfly2SDK: No calibration file configured, this is tolerated, but not recommended");
        }

        return true;
    }
    /**
     * Re-checks the stored name without an error map, so problems are only logged. After a failed
     * constructor check the stored name is "".
     */
    public boolean validateCalibration() {
        return validateCalibrationFile(calibrationFile, null);
    }

    public CameraConfig(
        String depthPredictionModel,
        String pathToDepthPredictionFw,
        String pathToChromium,
        int port,
        boolean secure,
        boolean authenticationRequired,
        String cameraMode,
        String cameraSource,
        int width,
        int height,
        String calibrationFile,
        int previewOption,
        float fieldOfView,
        int mapCalibrationMethod,
        boolean websocketsEnabled,
        int positionUploadInterval,
        boolean positionUploadStore,
        boolean videoRecordingEnabled,
        boolean positionLogEnabled,
        boolean mapFusionEnabled,
        boolean mapSyncEnabled,
        String siteUsername,
        String sitePassword,
        String siteId,
        boolean startPositioningOnInit,
        String defaultMap,
        boolean updateDefaultMapOnChange,
        int resetMapOnLostThreshold,
        Boolean drivingMode,
        HashMap<String, String> errors) {
            // Must come before the parsing calls: setCameraMode and setCameraSource record
            // problems into this field, not into a parameter.
            this.errors = errors;
            this.drivingMode = drivingMode;
            this.startPositioningOnInit = startPositioningOnInit;
            this.defaultMap = defaultMap;
            this.updateDefaultMapOnChange = updateDefaultMapOnChange;
            this.resetMapOnLostThreshold = resetMapOnLostThreshold;

            this.depthPredictionModel = depthPredictionModel;
            this.pathToDepthPredictionFw = pathToDepthPredictionFw;

            this.port = port;
            this.secure = secure;
            this.authenticationRequired = authenticationRequired;
            this.pathToChromium = pathToChromium;

            // The mode is set before the calibration check because stereo mode decides whether a
            // missing file is an error.
            setCameraMode(cameraMode);
            setCameraSource(cameraSource);
            // A failed check blanks the stored name, so the path of a missing file is not kept.
            if (!validateCalibrationFile(calibrationFile, errors)) this.calibrationFile = "";

            this.width = width;
            this.height = height;
            this.mapCalibrationMethod = mapCalibrationMethod;
            this.positionUploadInterval = positionUploadInterval;
            this.positionUploadStore = positionUploadStore;
            this.videoRecordingEnabled = videoRecordingEnabled;
            this.positionLogEnabled = positionLogEnabled;
            this.mapFusionEnabled = mapFusionEnabled;
            this.mapSyncEnabled = mapSyncEnabled;

            this.previewOption = previewOption;
            this.fieldOfView = fieldOfView;
            this.websocketsEnabled = websocketsEnabled;

            this.siteUsername = siteUsername;
            this.sitePassword = sitePassword;
            this.siteId = siteId;
    }

    public int getPort() {
        return port;
    }

    public boolean isSecure() {
        return secure;
    }

    public String getPathToChromium() {
        return pathToChromium;
    }

    public String getDepthPredictionModel() {
        return depthPredictionModel;
    }

    public String getPathToDepthPredictionFw() {
        return pathToDepthPredictionFw;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public int getPreviewOption() {
        return previewOption;
    }

    public boolean isWebsocketsEnabled() {
        return websocketsEnabled;
    }

    public String getSiteUsername() {
        return siteUsername;
    }

    public String getSitePassword() {
        return sitePassword;
    }

    public String getSiteId() {
        return siteId;
    }

    /**
     * setCameraSource stores only pipes with one of these prefixes, so this holds whenever a pipe
     * was accepted.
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
     * For example, "cam.yaml" gives "./data/config/cam.yaml" on systems whose separator is '/'.
     * The path is relative to the working directory.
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

    public int getMapCalibrationMethod() {
        return mapCalibrationMethod;
    }

    public int getPositionUploadInterval() {
        return positionUploadInterval;
    }

    public boolean isPositionUploadStore() {
        return positionUploadStore;
    }

    public boolean isVideoRecordingEnabled() {
        return videoRecordingEnabled;
    }

    public boolean isPositionLogEnabled() {
        return positionLogEnabled;
    }

    public boolean isMapFusionEnabled() {
        return mapFusionEnabled;
    }

    public float getFieldOfView() {
        return fieldOfView;
    }

    public boolean isMapSyncEnabled() {
        return mapSyncEnabled;
    }

    public boolean isStartPositioningOnInit() {
        return startPositioningOnInit;
    }

    public String getDefaultMap() {
        return defaultMap;
    }

    /**
     * The only public mutator; every other setting is fixed once the constructor returns.
     */
    public void setDefaultMap(String defaultMap) {
        this.defaultMap = defaultMap;
    }

    public boolean isUpdateDefaultMapOnChange() {
        return updateDefaultMapOnChange;
    }

    public int getResetMapOnLostThreshold() {
        return resetMapOnLostThreshold;
    }

    /**
     * Throws a NullPointerException if the constructor was given a null drivingMode.
     */
    public boolean isDrivingMode() {
        return drivingMode;
    }
}
