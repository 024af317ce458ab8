package com.pellenor.dragonfly2.sdk;

import java.util.TimerTask;

import org.freedesktop.gstreamer.Pad;

/**
 * Asks webrtcbin for its statistics of the given pad on every run.
 */
class StatsTimerTask extends TimerTask {

    final GstWebRtcSession session;
    final Pad pad;

    StatsTimerTask(GstWebRtcSession session, Pad pad) {
        this.session = session;
        this.pad = pad;
    }

    @Override
    public void run() {
        // Fixed to the pad given at construction; each pad needs its own task.
        session.requestStats(pad);
    }
}
