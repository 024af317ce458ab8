/*
 * Holds one remote ICE candidate line and its m-line index until the session applies it.
 */
package com.pellenor.dragonfly2.sdk;

class IceCandidate {

    final GstWebRtcSession session;
    IceCandidate(GstWebRtcSession session) {
        this.session = session;
    }

    int sdpMLineIndex;
    String candidate;
}
