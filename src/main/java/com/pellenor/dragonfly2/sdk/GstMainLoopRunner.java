/*
 * Runs the GStreamer main loop, which blocks this thread until Gst.quit is called;
 * GstWebRtcSession.start runs it on a new thread.
 */
package com.pellenor.dragonfly2.sdk;

import org.freedesktop.gstreamer.Gst;

class GstMainLoopRunner implements Runnable {

    final GstWebRtcSession session;

    GstMainLoopRunner(GstWebRtcSession session) {
        this.session = session;
    }

    @Override
    public void run() {
        Gst.main();
    }
}
