package com.pellenor.dragonfly2.sdk;

import org.freedesktop.gstreamer.FlowReturn;
import org.freedesktop.gstreamer.elements.AppSink;

/**
 * Hands each decoded sample of the appsink to the session.
 */
class NewSampleListener implements AppSink.NEW_SAMPLE {

    final GstWebRtcSession session;

    NewSampleListener(GstWebRtcSession session) {
        this.session = session;
    }

    @Override
    public FlowReturn newSample(AppSink sink) {
        // Runs on the GStreamer streaming thread; the next sample waits until onFrameSample
        // returns.
        session.onFrameSample(sink.pullSample());
        return FlowReturn.OK;
    }
}
