/*
 * Receives per-frame tracking results and separate position corrections as polyline strings.
 */
package com.pellenor.dragonfly2.sdk;

public interface JNIFrameListener {
    void onFrame(String image, int status, boolean trackingValid, double[] roi);

    void onPositionCorrection(int startIndex, int nrPositions, int nrOrientations, String positionsPolyline, String orientationPolyline);
}
