/*
 * Reads a webrtcbin get-stats reply and, for each inbound RTP stream entry, sends a force-key-unit
 * request upstream on the given pad when packet loss has jumped. It shares lastPacketsLost and
 * lastFirTime with GstWebRtcSession, so the limit on requests holds across successive replies.
 */
package com.pellenor.dragonfly2.sdk;

import org.freedesktop.gstreamer.Pad;
import org.freedesktop.gstreamer.Promise;
import org.freedesktop.gstreamer.Structure;
import org.freedesktop.gstreamer.event.Event;
import org.freedesktop.gstreamer.event.EventType;
import org.freedesktop.gstreamer.lowlevel.GType;
import org.freedesktop.gstreamer.lowlevel.GstEventAPI;
import org.freedesktop.gstreamer.lowlevel.GstPadAPI;

class StatsPromiseListener implements Promise.PROMISE_CHANGE {

    final GstWebRtcSession session;
    final Pad pad;

    StatsPromiseListener(GstWebRtcSession session, Pad pad) {
        this.session = session;
        this.pad = pad;
    }

    @Override
    public void onChange(Promise self) {
        Structure reply = self.getReply();
        // Stats entries are found by name prefix, because each field name ends in a
        // stream-specific suffix.
        for (int i = 0; i < reply.getFields(); i++) {
            String name = reply.getName(i);
            if (name.startsWith("rtp-inbound-stream-stats_")) {
                // Each inbound stream entry is a nested structure that the reply owns.
                Structure inboundRTPStats = (Structure) reply.getValue(name);
                try {
                    // The value is read through its string form, so any numeric boxing parses the
                    // same way; parse failures land in the catch below.
                    int packets_lost = Integer.parseInt(inboundRTPStats.getValue("packets-lost").toString());
                    // Request a key frame when many packets got lost, at most every 5 seconds
                    if (Math.abs(packets_lost - session.lastPacketsLost) >= 50 && System.currentTimeMillis() - 5000 >= session.lastFirTime) {
                        DragonflySdkUtils.defaultLogger.trace("Send FIR, packets_lost " + packets_lost);
                        // A GstForceKeyUnit custom upstream event with all-headers set asks the
                        // upstream elements for a new key frame.
                        Structure forceKeyUnit = new Structure("GstForceKeyUnit", "all-headers", GType.BOOLEAN, true);
                        Event event = GstEventAPI.GSTEVENT_API.gst_event_new_custom(EventType.CUSTOM_UPSTREAM, forceKeyUnit);
                        GstPadAPI.GSTPAD_API.gst_pad_send_event(pad, event);

                        session.lastFirTime = System.currentTimeMillis();
                        session.lastPacketsLost = packets_lost;
                    }
                } catch (Exception e) {
                    DragonflySdkUtils.defaultLogger.error("WebRTCBinGStreamer: Could not obtain inbound RTP stats " + e.toString());
                } finally {
                    // Runs even when parsing fails, so each nested structure is released once it
                    // has been read.
                    inboundRTPStats.invalidate();
                }
            }
        }
        // The promise is disposed only after every entry has been handled.
        self.dispose();
    }
}
