/*
 * Tests drive a GstWebRtcSession through a Socket.IO signalling server that runs as a separate
 * Node process, with a Peer that joins the same room, relays JSON text through "outbox" and
 * "inbox" events and offers or answers from its own webrtcbin. startSignalling runs once before
 * all tests and blocks until the server's port accepts connections, and the process is destroyed
 * after the last test. Two tests cover the mode where the program offers and the mode where it
 * asks the peer to offer. The other two call NewSampleListener and StatsPromiseListener directly,
 * without signalling, and read session fields such as iceCandidates, answerSent and
 * lastPacketsLost from this package.
 */
package com.pellenor.dragonfly2.sdk;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.pellenor.dragonfly2.TestApp;
import com.pellenor.dragonfly2.sdk.requests.NextFrameCallback;

import io.socket.client.IO;
import io.socket.client.Socket;

import java.io.File;
import java.net.URI;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.freedesktop.gstreamer.Bin;
import org.freedesktop.gstreamer.Gst;
import org.freedesktop.gstreamer.Pad;
import org.freedesktop.gstreamer.Pipeline;
import org.freedesktop.gstreamer.Promise;
import org.freedesktop.gstreamer.SDPMessage;
import org.freedesktop.gstreamer.Structure;
import org.freedesktop.gstreamer.elements.AppSink;
import org.freedesktop.gstreamer.webrtc.WebRTCBin;
import org.freedesktop.gstreamer.webrtc.WebRTCSDPType;
import org.freedesktop.gstreamer.webrtc.WebRTCSessionDescription;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The GStreamer WebRTC session as the signalling client drives it, against the signalling
 * stand-in, with a test peer that sends a GStreamer test picture. No ICE candidate but a
 * loopback one is exchanged, so no media flows between the peers.
 */
class SessionSignalingHandlerTest {
    /**
     * A well-formed host candidate on the loopback address, sent twice in the call-mode test so
     * the count in iceCandidates shows whether it was buffered or added at once.
     */
    static final String LOOPBACK_CANDIDATE = "candidate:1 1 UDP 2015363327 127.0.0.1 9 typ host";
    /**
     * Shared by all tests and set in startSignalling; Peer builds its server URL from port, so a
     * Peer works only after that method has run.
     */
    static Process signalling;
    static int port;

    /** Counts what reaches the frame callback, as CalibrationRequestHandler receives it. */
    static class Frames implements NextFrameCallback {
        /**
         * Volatile because the session sets it from its own thread while the test thread polls it
         * in await.
         */
        volatile boolean open;
        final List<String> frames = new CopyOnWriteArrayList<>();

        public void openFrameGrabber() { open = true; }
        public void closeFrameGrabber() { open = false; }
        /**
         * Records only the format and size of each frame, not its bytes, so one string such as
         * "RGB 160x120" can be compared.
         */
        public void nextFrame(String fourCC, byte[] frame, int width, int height) { frames.add(fourCC + " " + width + "x" + height); }
    }

    /** The other peer of the room: a test picture behind a webrtcbin, and a Socket.IO client. */
    static class Peer {
        final BlockingQueue<JSONObject> inbox = new LinkedBlockingQueue<>();
        final Socket socket;
        /**
         * A live test pattern encoded to VP8 with RTP payload type 96; the caps give webrtcbin a
         * video stream to describe in its SDP, and max-bundle puts all media on one transport.
         */
        final Pipeline pipeline = (Pipeline) Gst.parseLaunch("videotestsrc is-live=true ! videoconvert ! vp8enc deadline=1 ! rtpvp8pay "
                + "! application/x-rtp,media=video,encoding-name=VP8,payload=96 ! webrtcbin name=peer bundle-policy=max-bundle");
        final WebRTCBin webrtc = (WebRTCBin) pipeline.getElementByName("peer");
        /** Counted down once the picture's caps are known and webrtcbin can negotiate. */
        final CountDownLatch ready = new CountDownLatch(1);

        Peer(String room) throws Exception {
            // Connected before play() so the signal cannot fire before a handler is attached,
            // which would leave ready at 1 and make the tests wait 10 s and fail.
            webrtc.connect((WebRTCBin.ON_NEGOTIATION_NEEDED) element -> ready.countDown());
            pipeline.play();
            IO.Options options = new IO.Options();
            options.forceNew = true;
            socket = IO.socket(URI.create("http://127.0.0.1:" + port), options);
            // The join is sent from the connect handler, so the room is only joined once the
            // socket is up, and again on any later connect event.
            socket.on("connect", a -> {
                JSONObject join = new JSONObject();
                try {
                    join.put("roomName", room);
                } catch (Exception e) {
                    throw new IllegalStateException(e);
                }
                socket.emit("join", join);
            });
            socket.on("inbox", a -> {
                JSONObject m = (JSONObject) a[0];
                // Only inbox events whose "what" is "message" are queued, with their "data" string
                // parsed as JSON; events of any other kind are dropped.
                if ("message".equals(m.optString("what")))
                    try {
                        inbox.add(new JSONObject(m.optString("data")));
                    } catch (Exception e) {
                        // This runs on the Socket.IO event thread, so a bad message does not fail
                        // the test directly; the test then fails when next() times out.
                        throw new IllegalStateException(e);
                    }
            });
            socket.connect();
        }

        JSONObject next() throws InterruptedException {
            // A missing message fails the test after 10 s with a clear message instead of blocking
            // forever.
            JSONObject m = inbox.poll(10, TimeUnit.SECONDS);
            assertNotNull(m, "a message from the program");
            return m;
        }

        void send(String message) {
            socket.emit("outbox", message);
        }

        /** Sets the description as the local one and sends it to the room. */
        void sendSdp(WebRTCSessionDescription d, String type) {
            // The local description is set before the SDP goes out, so the peer's own side is in
            // place by the time the program's reply or candidates arrive.
            webrtc.setLocalDescription(d);
            try {
                JSONObject sdp = new JSONObject();
                sdp.put("type", type);
                sdp.put("sdp", d.getSDPMessage().toString());
                JSONObject m = new JSONObject();
                m.put("sdp", sdp);
                send(m.toString());
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }

        void close() {
            socket.close();
            pipeline.stop();
        }
    }

    /**
     * Builds a description of the caller's chosen type from the "sdp" text nested in a signalling
     * message; the message's own "type" field is not read here.
     */
    static WebRTCSessionDescription description(JSONObject message, WebRTCSDPType type) {
        SDPMessage sdp = new SDPMessage();
        sdp.parseBuffer(message.optJSONObject("sdp").optString("sdp"));
        return new WebRTCSessionDescription(type, sdp);
    }

    /**
     * Polls up to 100 times at 100 ms, about 10 s, then asserts once more, so a condition that
     * becomes true at the last moment still passes.
     */
    static void await(java.util.function.BooleanSupplier condition) {
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++)
            TestApp.sleep(100);
        assertTrue(condition.getAsBoolean());
    }

    @BeforeAll
    static void startSignalling() throws Exception {
        TestApp.start();
        port = TestApp.freePort();
        // The script path is relative to the working directory, and its combined output goes to
        // signalling.log for diagnosis.
        signalling = new ProcessBuilder("node", "../../stubs/webrtc/signaling-server.js", "" + port)
                .redirectErrorStream(true).redirectOutput(new File("signalling.log")).start();
        // Waits until a TCP connection to the port succeeds, so no test connects before the server
        // listens.
        await(() -> {
            try (java.net.Socket s = new java.net.Socket("127.0.0.1", port)) {
                return true;
            } catch (Exception e) {
                return false;
            }
        });
    }

    @AfterAll
    static void stopSignalling() {
        signalling.destroy();
    }

    @Test
    void callModeOffersBuffersIceUntilTheAnswerAndClosesOnHangup() throws Exception {
        Frames frames = new Frames();
        GstWebRtcSession session = new GstWebRtcSession(null, frames);
        Peer peer = new Peer("call");
        try {
            // With mode=2 the session is expected to make the offer itself; start also opens the
            // frame grabber.
            assertTrue(session.start("http://127.0.0.1:" + port + "/?room=call&mode=2"));
            assertTrue(frames.open);

            JSONObject offer = peer.next();
            assertEquals("offer", offer.optJSONObject("sdp").optString("type"));
            assertTrue(session.pipeline.isPlaying());

            // A candidate sent before the peer's answer must be held: iceCandidates grows to 1
            // while answerSent stays false.
            peer.send("{\"ice\": {\"candidate\": \"" + LOOPBACK_CANDIDATE + "\", \"sdpMLineIndex\": 0}}");
            await(() -> session.iceCandidates.size() == 1);
            assertFalse(session.answerSent, "buffered until the remote description is set");

            // The peer can only build an answer once its webrtcbin has asked for negotiation.
            assertTrue(peer.ready.await(10, TimeUnit.SECONDS));
            peer.webrtc.setRemoteDescription(description(offer, WebRTCSDPType.OFFER));
            peer.webrtc.createAnswer(answer -> peer.sendSdp(answer, "answer"));
            await(() -> session.answerSent);
            assertNotNull(session.webRtcBin.getRemoteDescription());

            // After the remote description is set a new candidate is added at once, so the
            // buffered count stays at 1.
            peer.send("{\"ice\": {\"candidate\": \"" + LOOPBACK_CANDIDATE + "\", \"sdpMLineIndex\": 0}}");
            TestApp.sleep(300);
            assertEquals(1, session.iceCandidates.size(), "added at once, not buffered");

            // A hangup message must both close the frame grabber and stop the session pipeline.
            peer.send("{\"hangup\": true}");
            await(() -> !frames.open && !session.pipeline.isPlaying());
        } finally {
            session.close();
            peer.close();
        }
    }

    @Test
    void fetchModeAsksForTheOfferAndAnswersIt() throws Exception {
        GstWebRtcSession session = new GstWebRtcSession(null, new Frames());
        Peer peer = new Peer("fetch");
        try {
            // With mode=1 the session's first message to the room is expected to carry "call":
            // true, asking the peer to make the offer.
            assertTrue(session.start("http://127.0.0.1:" + port + "/?room=fetch&mode=1"));
            assertTrue(peer.next().optBoolean("call"));

            assertTrue(peer.ready.await(10, TimeUnit.SECONDS));
            peer.webrtc.createOffer(offer -> peer.sendSdp(offer, "offer"));
            JSONObject answer = peer.next();
            while (!answer.has("sdp"))  // the program's own ICE candidates may come first
                answer = peer.next();
            assertEquals("answer", answer.optJSONObject("sdp").optString("type"));
            await(() -> session.answerSent);
        } finally {
            session.close();
            peer.close();
        }
    }

    @Test
    void decodedSamplesReachTheFrameCallback() throws Exception {
        Frames frames = new Frames();
        GstWebRtcSession session = new GstWebRtcSession(null, frames);
        // The true argument ghosts the bin's unlinked source pad, so the bin can be linked to the
        // appsink.
        Bin source = Gst.parseBinFromDescription("videotestsrc num-buffers=5 ! capsfilter caps=video/x-raw,format=RGB,width=160,height=120", true);
        AppSink sink = (AppSink) org.freedesktop.gstreamer.ElementFactory.make("appsink", "frames");
        // Without emit-signals the appsink emits no new-sample signal and the listener would never
        // run.
        sink.set("emit-signals", true);
        sink.connect(new NewSampleListener(session));
        Pipeline pipeline = new Pipeline();
        pipeline.addMany(source, sink);
        Pipeline.linkMany(source, sink);
        pipeline.play();
        try {
            // num-buffers=5 ends the source after five frames, so at least five entries are
            // awaited and the first is checked.
            await(() -> frames.frames.size() >= 5);
            assertEquals("RGB 160x120", frames.frames.get(0));
        } finally {
            pipeline.stop();
        }
    }

    /** A get-stats reply of the form webrtcbin sends, with one inbound stream. */
    static Structure statsReply(int packetsLost) {
        // The reply holds one field whose value is a nested inbound-stream structure carrying
        // packets-lost, escaped as the structure string syntax requires.
        return Structure.fromString("application/x-webrtc-stats, rtp-inbound-stream-stats_1=(structure)"
                + "\"rtp-inbound-stream-stats\\,\\ packets-lost\\=(int)" + packetsLost + "\\;\"");
    }

    @Test
    void statsRepliesAreFreedOnceAndALossJumpAsksForAKeyFrame() {
        GstWebRtcSession session = new GstWebRtcSession(null, new Frames());
        Pad pad = org.freedesktop.gstreamer.ElementFactory.make("fakesrc", null).getStaticPad("src");
        for (int i = 0; i < 50; i++) {
            new Promise(new StatsPromiseListener(session, pad)).reply(statsReply(3));
            // Collecting after each reply lets the native reply structures be released during the
            // loop, so freeing one twice would surface here.
            System.gc();
        }
        // Fifty replies with a loss of 3 each leave lastPacketsLost at 0, so no key frame was
        // requested.
        assertEquals(0, session.lastPacketsLost, "no key frame for a small loss");

        // A loss of 60 is recorded in lastPacketsLost and sets lastFirTime, showing a key frame
        // request.
        new Promise(new StatsPromiseListener(session, pad)).reply(statsReply(60));
        System.gc();
        assertEquals(60, session.lastPacketsLost);
        assertTrue(session.lastFirTime > 0);
    }
}
