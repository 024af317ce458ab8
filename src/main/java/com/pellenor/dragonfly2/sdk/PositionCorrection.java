/*
 * Value object with the same fields as the arguments of JNIFrameListener.onPositionCorrection: a
 * start index, counts of positions and orientations, and their polyline strings. StatusWebsocket
 * places it into status messages under the key "correction".
 */
package com.pellenor.dragonfly2.sdk;

public class PositionCorrection {
    public int startIndex;
    public int nrPositions;
    public int nrOrientations;
    public String positionsPolyline;
    public String orientationPolyline;

    public PositionCorrection(int startIndex, int nrPositions, int nrOrientations, String positionsPolyline,
                              String orientationPolyline) {
        this.startIndex = startIndex;
        this.nrPositions = nrPositions;
        this.nrOrientations = nrOrientations;
        this.positionsPolyline = positionsPolyline;
        this.orientationPolyline = orientationPolyline;
    }
}
