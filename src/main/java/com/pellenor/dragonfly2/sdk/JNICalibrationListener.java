/*
 * Receives calibration frames as an image string with the camera id.
 */
package com.pellenor.dragonfly2.sdk;

public interface JNICalibrationListener {
    void onFrame(String image, String cameraId);
}
