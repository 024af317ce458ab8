package com.pellenor.dragonfly2.sdk;

import org.freedesktop.gstreamer.FlowReturn;
import org.freedesktop.gstreamer.elements.AppSink;

/**
 * Hands the preroll sample of the appsink, the first decoded frame, to the session.
 */
class NewPrerollListener implements AppSink.NEW_PREROLL {

    final GstWebRtcSession session;

    NewPrerollListener(GstWebRtcSession session) {
        this.session = session;
    }

    @Override
    public FlowReturn newPreroll(AppSink sink) {
        session.onFrameSample(sink.pullPreroll());
        // Returns OK whenever onFrameSample returns, so the pipeline keeps flowing.
        return FlowReturn.OK;
    }
}
