/*
 * Jetty websocket endpoint that receives JSON payloads from a client. Type 1 carries a base64 JPEG
 * data URI whose bare base64 goes to the first registered listener, and type 2 carries a status
 * code and text that are only logged. The most recently connected session is kept statically so
 * the static send method can push text back. Frame rate is counted per endpoint instance and
 * logged when due.
 */
package com.pellenor.dragonfly2.sdk;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.eclipse.jetty.websocket.api.RemoteEndpoint;
import org.eclipse.jetty.websocket.api.Session;
import org.eclipse.jetty.websocket.api.annotations.OnWebSocketClose;
import org.eclipse.jetty.websocket.api.annotations.OnWebSocketConnect;
import org.eclipse.jetty.websocket.api.annotations.OnWebSocketMessage;
import org.eclipse.jetty.websocket.api.annotations.WebSocket;

/**
 * Text and binary messages are capped at 1024 * 1024 = 1,048,576 bytes.
 */
@WebSocket(maxTextMessageSize = 1024 * 1024, maxBinaryMessageSize = 1024 * 1024)
public class WebRTCWebsocket {

    private static final Gson gson = new GsonBuilder().setPrettyPrinting().create();

    /**
     * Shared by all instances, so only one outbound session is kept, and each new connection
     * overwrites the previous one.
     */
    private static Session mSession = null;
    private static List<MessageCallback> mListeners = null;
    /**
     * Counts frames for this endpoint instance only; it is started on connect and stopped on
     * close.
     */
    private FrequencyCounter fpsCalculator = new FrequencyCounter();

    public static void addWebRTCWebsocketListener(MessageCallback listener) {
        if (mListeners == null) {
            mListeners = new ArrayList<MessageCallback>();
        }
        mListeners.add(listener);
    }

    public static void removeWebRTCWebsocketListener(MessageCallback listener) {
        if (mListeners != null && mListeners.contains(listener))
            mListeners.remove(listener);
    }

    /**
     * Does nothing when no client is connected; send errors, also on a session that is closing,
     * are only logged.
     */
    public static void send(String msg) {
        if (mSession != null) {
            RemoteEndpoint remote = mSession.getRemote();
            try {
                remote.sendString(msg);
            } catch (IOException | RuntimeException ex) {
                DragonflySdkUtils.defaultLogger.error("WebRTCWebsocket: Exception while sending message " + ex.toString());
            }
        }
    }

    @OnWebSocketConnect
    public void connected(Session user) {
        DragonflySdkUtils.defaultLogger.info("WebRTCWebsocket: Socket connected");
        fpsCalculator.start();
        // Any earlier session is replaced without being closed.
        mSession = user;
        user.setIdleTimeout(Long.MAX_VALUE);
    }

    @OnWebSocketClose
    public void closed(Session user, int statusCode, String reason) {
        DragonflySdkUtils.defaultLogger.info(String.format(Locale.US, "WebRTCWebsocket: Socket disconnected %d %s", statusCode, reason));
        fpsCalculator.stop();
        // A later connection may already have replaced this one; that one stays for send().
        if (mSession == user)
            mSession = null;
    }

    private void processStatusInfo(int statusCode, String statusMessage) {
        DragonflySdkUtils.defaultLogger.info(String.format(Locale.US, "WebRTCWebsocket: Socket message %d %s", statusCode, statusMessage));
    }

    private void reportFps() {
        // Logs only when getFrequencyIfDue returns non-null, rounding getFrequency to the nearest
        // whole number, so 29.6 is logged as 30.
        if (fpsCalculator.getFrequencyIfDue() != null) {
            DragonflySdkUtils.defaultLogger.trace("WebRTCWebsocket: " + (Math.round(fpsCalculator.getFrequency().doubleValue())) + " fps");
        }
    }

    private void processImageData(String data) {
        try {
            // The assert runs only with assertions enabled; otherwise a null or empty list makes
            // get(0) throw, which the catch logs, and extra listeners are never called.
            assert (mListeners != null && mListeners.size() == 1);
            // The prefix is used as a regex, but none of its characters are special, so it matches
            // literally; a null data field throws here and is logged.
            String dataWithoutPrefix = data.replaceFirst("data:image/jpeg;base64,", "");
            // A payload holding only the prefix leaves an empty string, which is logged and not
            // counted.
            if ( dataWithoutPrefix.length() > 0) {
                // The frame is counted before the listener runs, so a listener that throws still
                // adds to the count but skips reportFps.
                fpsCalculator.increment();
                mListeners.get(0).onMessage(dataWithoutPrefix);
                reportFps();
            }
            else {
                DragonflySdkUtils.defaultLogger.error(String.format(Locale.US, "WebRTCWebsocket: Empty frame"));
            }
        } catch (Exception ex) {
            DragonflySdkUtils.defaultLogger.error("WebRTCWebsocket: Exception while handling image data " + ex.toString());
        }
    }

    @OnWebSocketMessage
    public void message(Session user, String message) {
        try {
            // Gson leaves a missing type at 0, which falls to the default branch and is ignored;
            // an empty message yields a null payload, whose field access throws and is logged.
            WebRTCWebsocketPayload payload = gson.fromJson(message, WebRTCWebsocketPayload.class);
            switch ( payload.type ) {
                case 1:
                    processImageData(payload.data);
                    break;
                case 2:
                    processStatusInfo(payload.code, payload.data);
                    break;
                default:
                    break;
            }
        } catch (Exception ex) {
            DragonflySdkUtils.defaultLogger.error("WebRTCWebsocket: Error while decoding socket payload " + ex.toString());
        }

    }
}
