/*
 * Receives a remote WebRTC video stream through GStreamer's webrtcbin, decodes it and hands each
 * raw frame either to Dragonfly or to a NextFrameCallback. start opens the frame grabber, creates
 * a SignalingClient whose events go to a SessionSignalingHandler bound to this session, and runs
 * the GStreamer main loop on its own thread. The webrtcbin callbacks carry the exchange: an offer
 * or answer becomes the local description and is sent through the signaling client, local ICE
 * candidates are filtered and sent, and remote candidates wait in iceCandidates until
 * addBufferedCandidates applies them. Incoming source pads get a decodebin whose video pads feed a
 * sink chain, and stop tears all of this down.
 */
package com.pellenor.dragonfly2.sdk;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.freedesktop.gstreamer.Bus;
import org.freedesktop.gstreamer.Element;
import org.freedesktop.gstreamer.ElementFactory;
import org.freedesktop.gstreamer.Gst;
import org.freedesktop.gstreamer.GstObject;
import org.freedesktop.gstreamer.Pad;
import org.freedesktop.gstreamer.PadDirection;
import org.freedesktop.gstreamer.Pipeline;
import org.freedesktop.gstreamer.Promise;
import org.freedesktop.gstreamer.Sample;
import org.freedesktop.gstreamer.State;
import org.freedesktop.gstreamer.Structure;
import org.freedesktop.gstreamer.Version;
import org.freedesktop.gstreamer.elements.AppSink;
import org.freedesktop.gstreamer.elements.DecodeBin;
import org.freedesktop.gstreamer.webrtc.WebRTCBin;
import org.freedesktop.gstreamer.webrtc.WebRTCSessionDescription;

import com.pellenor.dragonfly2.sdk.requests.NextFrameCallback;

public class GstWebRtcSession {

    /**
     * Started when a video pad is linked, incremented once per decoded frame and stopped in stop.
     */
    private FrequencyCounter fpsCounter = new FrequencyCounter();

    /**
     * The callbacks below dereference webRtcBin and pipeline, so both must be set before webrtcbin
     * fires any of them.
     */
    WebRTCBin webRtcBin;
    Pipeline pipeline;
    private Dragonfly dragonfly = null;
    private NextFrameCallback frameSink = null;
    private SignalingClient signaling = null;
    /**
     * Remote candidates held back until both descriptions are set; applied in arrival order by
     * addBufferedCandidates.
     */
    List<IceCandidate> iceCandidates = new ArrayList<>();
    /**
     * Set to true by addBufferedCandidates, even when no candidates were buffered.
     */
    boolean answerSent = false;
    /**
     * Guards negotiationNeededCallback so that only one offer is ever created per session object.
     */
    boolean negotiationStarted = false;
    private boolean gstAvailable = false;

    public boolean getGstAvailable() {
        return gstAvailable;
    }

    public void setGstAvailable(boolean available) {
        gstAvailable = available;
    }

    /**
     * The frame callback is used only when dragonfly is null; the same choice is made when
     * opening, pushing and closing.
     */
    public GstWebRtcSession(Dragonfly dragonfly, NextFrameCallback frameCallback) {

        this.dragonfly = dragonfly;
        this.frameSink = frameCallback;

        setGstAvailable(false);

        try {
            // Any exception from init is caught below and leaves gstAvailable false; availability
            // needs major at least 1 and minor at least 14.
            Gst.init(new Version(1, 14));
            DragonflySdkUtils.defaultLogger.info("WebRTCBinGStreamer: GStreamer version found: " + Gst.getVersion());
            if (Gst.getVersion().getMajor() >= 1 && Gst.getVersion().getMinor() >= 14) {
                setGstAvailable(true);
            }
        } catch (Exception e) {
            DragonflySdkUtils.defaultLogger.error("WebRTCBinGStreamer: Required GStreamer version >= 1.14 not found. " + e.toString());
        }
    }

    /**
     * Starts true so that stop before any start, or a second stop, returns at once.
     */
    private boolean stopped = true;

    public boolean start(String url) {

        try {
            // Tears down a previous run first; on a fresh session this is a no-op because stopped
            // is still true.
            close();

            stopped = false;

            if (dragonfly != null) Dragonfly.nOpenFrameGrabber();
            else frameSink.openFrameGrabber();

            signaling = new SignalingClient(url, new SessionSignalingHandler(this));
            // The return value reports only whether the signaling connect was issued; the
            // connection itself is reported later through the handler.
            boolean success = signaling.start();
            // GStreamer main loop runs on its own thread
            (new Thread(new GstMainLoopRunner(this))).start();
            return success;
        } catch (Exception e) {
            DragonflySdkUtils.defaultLogger.error(e.toString());
            return false;
        }
    }

    private boolean isIpv4Address(String str) {

        Pattern p = Pattern.compile("(([01]?\\d\\d?|2[0-4]\\d|25[0-5])\\.){3}([01]?\\d\\d?|2[0-4]\\d|25[0-5])");

        Matcher m = p.matcher(str);

        return m.matches();
    }

    // Only UDP candidates with an IPv4 address are usable; lines that are no candidate pass
    final boolean isUsableCandidate(String candidate, boolean checkIpv4Only) {

        String r = "(candidate:([0-9]*) ([0-9]*) (udp|UDP|tcp|TCP) ([0-9]*) (\\S*))";

        Pattern pattern = Pattern.compile(r);

        Matcher matcher = pattern.matcher(candidate);
        if (matcher.find()) {
            String protocol = matcher.group(4);
            String ip = matcher.group(6);
            if (protocol.equalsIgnoreCase("udp") && isIpv4Address(ip))
                return true;

            return false;
        }

        return true;
    }

    /**
     * Hook that negotiationNeededCallback runs once, right before createOffer.
     */
    final void prepareNegotiation() {
        // Nothing to prepare before the offer is created
    }

    // Callbacks needed to create the WebRTC Client
    WebRTCBin.CREATE_ANSWER answerCallback = new WebRTCBin.CREATE_ANSWER() {
        @Override
        public void onAnswerCreated(WebRTCSessionDescription description) {
            webRtcBin.setLocalDescription(description);
            // This SDP text is what sendAnswer wraps as type answer and emits on the outbox.
            String sdp = description.getSDPMessage().toString();
            // do signaling
            signaling.sendAnswer(sdp);
            DragonflySdkUtils.defaultLogger.trace("WebRTCBinGStreamer: Sent ANSWER:\n" + sdp);

            addBufferedCandidates();
        }
    };

    /**
     * Remote candidates are buffered in iceCandidates and applied only once both descriptions are
     * set: after the answer is sent, or (call mode) after the peer's answer arrived.
     */
    void addBufferedCandidates() {
        // Each buffered candidate is filtered again with isUsableCandidate, so TCP or non-IPv4
        // ones are dropped here without a message.
        for (int i = 0; i < iceCandidates.size(); i++) {
            if (isUsableCandidate(iceCandidates.get(i).candidate, false)) {
                webRtcBin.addIceCandidate(iceCandidates.get(i).sdpMLineIndex, iceCandidates.get(i).candidate);
            }
        }

        answerSent = true;
    }

    private WebRTCBin.CREATE_OFFER offerCallback = new WebRTCBin.CREATE_OFFER() {
        @Override
        public void onOfferCreated(WebRTCSessionDescription description) {
            // Unlike the answer path, buffered remote candidates are not applied here; that waits
            // for the peer's answer.
            webRtcBin.setLocalDescription(description);
            String sdp = description.getSDPMessage().toString();
            // do signaling
            signaling.sendOffer(sdp);
            DragonflySdkUtils.defaultLogger.trace("WebRTCBinGStreamer: Sent OFFER:\n" + sdp);
        }
    };

    WebRTCBin.ON_NEGOTIATION_NEEDED negotiationNeededCallback = new WebRTCBin.ON_NEGOTIATION_NEEDED() {
        @Override
        public void onNegotiationNeeded(Element webRTCBin) {
            DragonflySdkUtils.defaultLogger.trace("WebRTCBinGStreamer: onNegotiationNeeded: " + webRTCBin.getName());

            // Negotiate only once
            if (!negotiationStarted) {
                // The flag is set before createOffer, so a repeated negotiation-needed signal
                // cannot start a second offer.
                negotiationStarted = true;
                prepareNegotiation();
                webRtcBin.createOffer(offerCallback);
            }
        }
    };

    WebRTCBin.ON_ICE_CANDIDATE iceCandidateCallback = new WebRTCBin.ON_ICE_CANDIDATE() {
        @Override
        public void onIceCandidate(int sdpMLineIndex, String candidate) {

            // Uses the same filter as for remote candidates, so only UDP candidates with an IPv4
            // address reach the peer.
            if (!isUsableCandidate(candidate, true))
                return;

            // do signaling
            signaling.sendIceCandidate(candidate, sdpMLineIndex);

            DragonflySdkUtils.defaultLogger.trace("WebRTCBinGStreamer: Sent ICE: " + candidate + ", sdpMLineIndex " + sdpMLineIndex);
        }
    };

    /* Called when the decodebin exposes a decoded pad;
     * video pads get linked to a sink chain. */
    private Element.PAD_ADDED decodebinPadAddedListener = new Element.PAD_ADDED() {
        @Override
        public void padAdded(final Element element, final Pad pad) {

            DragonflySdkUtils.defaultLogger.trace("WebRTCBinGStreamer: onIncomingDecodebinStream");

            // Without current caps the stream type is unknown, so the pad is left unlinked.
            if (!pad.hasCurrentCaps()) {
                DragonflySdkUtils.defaultLogger.trace("WebRTCBinGStreamer: Pad has no caps, ignoring: " + pad.getName());
                return;
            }

            // Only the first caps structure's name picks the branch; for example, "video/x-raw"
            // takes the appsink branch below and "audio/x-raw" takes neither branch.
            Structure caps = pad.getCurrentCaps().getStructure(0);
            String name = caps.getName();

            // Branch for names starting with "_video": the frames are shown through autovideosink
            // instead of being handed to the frame consumer.
            if (name.startsWith("_video")) {
                startStatsTimer(pad);
                fpsCounter.start();
                DragonflySdkUtils.defaultLogger.trace("WebRTCBinGStreamer: onIncomingDecodebinStream video, " + caps.toString());

                Element videoQueue = ElementFactory.make("queue", "my-videoqueue");
                Element videoConvert = ElementFactory.make("videoconvert", "my-videoconvert");
                Element videoSink = ElementFactory.make("autovideosink", "my-autovideosink");

                pipeline.addMany(videoQueue, videoConvert, videoSink);

                // Brings the newly added elements up to the pipeline's current state; otherwise
                // they would stay in NULL and pass no data after linking.
                videoQueue.syncStateWithParent();
                videoConvert.syncStateWithParent();
                videoSink.syncStateWithParent();

                pad.link(videoQueue.getStaticPad("sink"));
                videoQueue.link(videoConvert);
                videoConvert.link(videoSink);
            }
            // Main video path: queue, then videoconvert, then an appsink whose new-sample and
            // preroll listeners deliver frames to this session.
            if (name.startsWith("video")) {
                startStatsTimer(pad);
                fpsCounter.start();
                DragonflySdkUtils.defaultLogger.trace("WebRTCBinGStreamer: onIncomingDecodebinStream video, " + caps.toString());

                Element videoQueue = ElementFactory.make("queue", "my-videoqueue");
                Element videoConvert = ElementFactory.make("videoconvert", "my-videoconvert");
                AppSink videoSink = (AppSink) ElementFactory.make("appsink", "my-appsink");


                // With sync off, frames are handed over as they arrive instead of waiting on the
                // pipeline clock; emit-signals is needed for the connected listeners to fire.
                videoSink.set("sync", false);
                videoSink.set("emit-signals", true);
                videoSink.connect(new NewSampleListener(GstWebRtcSession.this));
                videoSink.connect(new NewPrerollListener(GstWebRtcSession.this));

                pipeline.addMany(videoQueue, videoConvert, videoSink);

                videoQueue.syncStateWithParent();
                videoConvert.syncStateWithParent();
                videoSink.syncStateWithParent();

                pad.link(videoQueue.getStaticPad("sink"));
                videoQueue.link(videoConvert);
                videoConvert.link(videoSink);
            }
        }
    };

    Element.PAD_ADDED webrtcPadAddedListener = new Element.PAD_ADDED() {
        @Override
        public void padAdded(Element element, Pad pad) {
            // Only source pads carry received media; sink pads announced by webrtcbin are skipped.
            if (pad.getDirection() != PadDirection.SRC) {
                DragonflySdkUtils.defaultLogger.trace("WebRTCBinGStreamer: Pad is not source, ignoring: " + pad.getDirection());
                return;
            }
            DragonflySdkUtils.defaultLogger.trace(String.format("WebRTCBinGStreamer: Receiving stream! Element: %s Pad: %s", element.getName(), pad.getName()));

            // Naming the decodebin after the pad keeps element names distinct when webrtcbin
            // exposes more than one stream.
            DecodeBin demuxer = new DecodeBin("my-decoder-" + pad.getName());
            demuxer.connect(decodebinPadAddedListener);
            pipeline.add(demuxer);
            demuxer.syncStateWithParent();
            webRtcBin.link(demuxer);
        }
    };

    private Timer statsTimer;

    private void startStatsTimer(Pad pad) {
        // Cancels any running timer first, so only one stats timer exists per session.
        stopStatsTimer();
        statsTimer = new Timer();
        // Runs the task immediately and then every 1000 ms on the Timer's own thread.
        statsTimer.schedule(new StatsTimerTask(this, pad), 0L, 1000L);
    }

    private void stopStatsTimer() {
        if (statsTimer != null) {
            statsTimer.cancel();
            statsTimer.purge();
        }
    }

    /**
     * State shared with StatsPromiseListener: the loss count at the last key-frame request and
     * that request's time in epoch milliseconds.
     */
    int lastPacketsLost = 0;
    double lastFirTime = 0;

    void requestStats(Pad pad) {

        Promise promise = new Promise(new StatsPromiseListener(this, pad));
        // A null pad asks webrtcbin for the stats of the whole bin; the reply is handled
        // asynchronously by StatsPromiseListener, which keeps the pad for key-frame requests.
        webRtcBin.emit("get-stats", null, promise);
    }

    void onFrameSample(org.freedesktop.gstreamer.Sample sample) {

        // Format, width and height come from the sample's caps, so they follow any renegotiated
        // resolution.
        Structure bufferStructure = sample.getCaps().getStructure(0);
        String format = bufferStructure.getString("format");
        int width = bufferStructure.getInteger("width");
        int height = bufferStructure.getInteger("height");

        // The mapped bytes are copied into a new array, so the frame consumer gets data that stays
        // valid after the buffer is unmapped and the sample disposed below.
        ByteBuffer buffer = sample.getBuffer().map(false);
        byte[] pixelArray = new byte[buffer.remaining()];
        buffer.get(pixelArray);

        fpsCounter.increment();
        logFrameRate();

        if (dragonfly != null) dragonfly.pushFrame(format, pixelArray, width, height);
        else frameSink.nextFrame(format, pixelArray, width, height);

        sample.getBuffer().unmap();
        sample.dispose();
    }

    void attachBusListeners(Pipeline pipeline) {

        Bus bus = pipeline.getBus();
        // End of stream quits the main loop, which lets the GstMainLoopRunner thread return;
        // errors are only logged.
        bus.connect(new Bus.EOS() {
            public void endOfStream(GstObject source) {
                DragonflySdkUtils.defaultLogger.trace("WebRTCBinGStreamer: Reached end of stream: " + source.toString());
                Gst.quit();
            }
        });
        bus.connect(new Bus.ERROR() {
            public void errorMessage(GstObject source, int code, String message) {
                DragonflySdkUtils.defaultLogger.error(String.format("WebRTCBinGStreamer: Error from source: '%s', with code: %d, and message '%s'", source.getName(), code, message));
            }
        });
        bus.connect(new Bus.STATE_CHANGED() {
            public void stateChanged(GstObject source, State old, State current, State pending) {
                // State changes of child elements are also posted on the bus; only the pipeline's
                // own changes are logged.
                if (source instanceof Pipeline) {
                    DragonflySdkUtils.defaultLogger.trace(String.format("WebRTCBinGStreamer: Pipe state changed from %s to new %s", old.toString(), current.toString()));
                }
            }
        });

    }

    private void logFrameRate() {

        // Logs only when getFrequencyIfDue returns a value, which keeps the per-frame call cheap.
        if (fpsCounter.getFrequencyIfDue() != null) {
            DragonflySdkUtils.defaultLogger.trace("WebRTCBinGStreamer: " + Math.round(fpsCounter.getFrequency()) + " fps");
        }

    }


    public void close() {

        stop();
    }

    public void stop() {


        if (stopped) return;

        stopped = true;

        fpsCounter.stop();
        // The grabber is closed through the same Dragonfly or callback choice that start used to
        // open it.
        if (dragonfly != null) Dragonfly.nCloseFrameGrabber();
        else frameSink.closeFrameGrabber();

        // SignalingClient.close emits a hangup before disconnecting, so the peer can end its side.
        if (signaling != null) signaling.close();

        if (pipeline != null && pipeline.isPlaying()) pipeline.stop();

        if (statsTimer != null) stopStatsTimer();
        // Quitting the main loop ends the thread started in start; a later start launches a new
        // one.
        Gst.quit();
    }

}
