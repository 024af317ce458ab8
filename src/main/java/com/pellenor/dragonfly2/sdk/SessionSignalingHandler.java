package com.pellenor.dragonfly2.sdk;

import com.sun.jna.ptr.PointerByReference;

import org.freedesktop.gstreamer.Caps;
import org.freedesktop.gstreamer.Pipeline;
import org.freedesktop.gstreamer.SDPMessage;
import org.freedesktop.gstreamer.webrtc.WebRTCBin;
import org.freedesktop.gstreamer.webrtc.WebRTCSDPType;
import org.freedesktop.gstreamer.webrtc.WebRTCSessionDescription;
import org.json.JSONObject;

/**
 * Joins the signaling messages to the session's webrtcbin. Once connected it builds the receiving
 * pipeline: in call mode (2) webrtcbin asks for negotiation and this side offers, in fetch mode (1)
 * the peer's offer is answered. Remote ICE candidates are buffered until the remote description
 * is set.
 */
class SessionSignalingHandler implements SignalingCallback {

    /**
     * GstWebRTCRTPTransceiverDirection RECVONLY.
     */
    static final int DIRECTION_RECVONLY = 3;

    final GstWebRtcSession session;

    SessionSignalingHandler(GstWebRtcSession session) {
        this.session = session;
    }

    @Override
    public void onConnected(String sessionId, int variant, int protocol, int mode) {
        // Per-session state is reset before a new pipeline is built, so buffered candidates and
        // flags from an earlier connection are not carried over.
        session.iceCandidates.clear();
        session.answerSent = false;
        session.negotiationStarted = false;

        session.pipeline = new Pipeline("webrtc-pipeline");
        session.webRtcBin = new WebRTCBin("webrtcbin");
        session.webRtcBin.set("bundle-policy", 3); // max-bundle
        session.pipeline.add(session.webRtcBin);
        // The callbacks are connected before play, so no ICE candidate or pad of this pipeline is
        // missed.
        session.webRtcBin.connect(session.iceCandidateCallback);
        session.webRtcBin.connect(session.webrtcPadAddedListener);
        // Receive-only video, which an offer of the peer is matched to. In call mode webrtcbin then
        // asks for negotiation and this side offers.
        session.webRtcBin.emit("add-transceiver", DIRECTION_RECVONLY,
                Caps.fromString("application/x-rtp,media=video,encoding-name=VP8,payload=96,clock-rate=90000"),
                new PointerByReference());
        // Only call mode listens for negotiation-needed; in fetch mode the offer comes from the
        // peer and onOffer answers it.
        if (mode == 2)
            session.webRtcBin.connect(session.negotiationNeededCallback);
        session.attachBusListeners(session.pipeline);
        session.pipeline.play();
        DragonflySdkUtils.defaultLogger.trace("WebRTCBinGStreamer: pipeline started for session " + sessionId + ", mode " + mode);
    }

    @Override
    public void onOffer(JSONObject message, int variant, int protocol, int mode) {
        // Fetch mode: the peer's offer
        session.webRtcBin.setRemoteDescription(description(message, WebRTCSDPType.OFFER));
        // The remote offer is set first, because the answer is created against it.
        session.webRtcBin.createAnswer(session.answerCallback);
    }

    @Override
    public void onAnswer(JSONObject message, int variant, int protocol, int mode) {
        // Call mode: the peer's answer to this side's offer
        session.webRtcBin.setRemoteDescription(description(message, WebRTCSDPType.ANSWER));
        // Candidates buffered before the answer arrived are added only now that the remote
        // description exists.
        session.addBufferedCandidates();
    }

    @Override
    public void onIceCandidate(JSONObject message, int variant, int protocol, int mode) {
        // A missing candidate or sdpMLineIndex becomes a default from optString or optInt; a
        // missing ice object throws on the next lines.
        JSONObject ice = message.optJSONObject("ice");
        IceCandidate c = new IceCandidate(session);
        c.candidate = ice.optString("candidate");
        c.sdpMLineIndex = ice.optInt("sdpMLineIndex");
        // Before answerSent, candidates are only buffered; after it, unusable ones are dropped
        // here.
        if (!session.answerSent) {
            session.iceCandidates.add(c);
        } else if (session.isUsableCandidate(c.candidate, false)) {
            session.webRtcBin.addIceCandidate(c.sdpMLineIndex, c.candidate);
        }
    }

    @Override
    public void onClosed() {
        DragonflySdkUtils.defaultLogger.trace("WebRTCBinGStreamer: peer hung up");
        // A peer hang-up closes the session.
        session.close();
    }

    @Override
    public void onError(String error) {
        // Errors are only logged; the session stays open.
        DragonflySdkUtils.defaultLogger.error("WebRTCBinGStreamer: " + error);
    }

    private static WebRTCSessionDescription description(JSONObject message, WebRTCSDPType type) {
        SDPMessage sdp = new SDPMessage();
        // Expects the SDP text nested as sdp.sdp in the message; parseBuffer takes that raw text.
        sdp.parseBuffer(message.optJSONObject("sdp").optString("sdp"));
        return new WebRTCSessionDescription(type, sdp);
    }
}
