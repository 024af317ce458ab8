/*
 * Starts a browser process that opens a WebRTC page built from a signalling URL, and stops it
 * again. startWebRtc first tears down any earlier session, then opens the JPEG base64 frame
 * grabber on frameGrabber or, when that is null, on grabberRequest. It then parses and validates
 * the URL's query and builds the page URL in one of three connection modes. stopCapture closes the
 * same grabber and calls stopWebRtc, which sends a hangup, waits one second and destroys the
 * browser; browserProcess is the state the start and stop calls share.
 */
package com.pellenor.dragonfly2.sdk;

import com.pellenor.dragonfly2.sdk.requests.CalibrationRequestHandler;

import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * Utility class for launching a Chromium browser to render the user's WebRTC stream.
 */
public class WebRtcLauncher {

    private CameraConfig settings = null;
    private Process browserProcess = null;
    private Dragonfly frameGrabber = null;
    private CalibrationRequestHandler grabberRequest = null;

    public WebRtcLauncher(CameraConfig settings, Dragonfly frameGrabber,
                          CalibrationRequestHandler grabberRequest) {
        this.settings = settings;
        this.frameGrabber = frameGrabber;
        this.grabberRequest = grabberRequest;
    }

    /**
     * Splits the query on & and on the first =, URL-decodes keys and values as UTF-8, and keeps
     * every value of a key in order. For example, "a=1&a=2&b&c=" gives a:[1,2], b:[null],
     * c:[null]. A URL with no query makes getQuery return null and split throw, which the caller
     * reports as a missing parameter.
     */
    private static Map<String, List<String>> parseQuery(URL url) throws UnsupportedEncodingException {
        final Map<String, List<String>> query_pairs = new LinkedHashMap<>();
        String query = url.getQuery();

        final String[] pairs = query.split("&");
        for (String pair : pairs) {
            final int idx = pair.indexOf("=");
            final String key = idx > 0 ? URLDecoder.decode(pair.substring(0, idx), "UTF-8") : pair;
            if (!query_pairs.containsKey(key)) {
                query_pairs.put(key, new LinkedList<>());
            }
            final String value = idx > 0 && pair.length() > idx + 1 ? URLDecoder.decode(pair.substring(idx + 1), "UTF-8") : null;
            query_pairs.get(key).add(value);
        }
        return query_pairs;
    }

    public boolean startWebRtc(String signallingServerUrl)
    {
        // Get mandatory parameter
        String pathToChromium = settings.getPathToChromium();

        if (DragonflySdkUtils.isNullOrEmpty(pathToChromium)){
            DragonflySdkUtils.defaultLogger.error("WebRTC: Invalid pathToChromium");
            return false;
        }

        // Query parameters
        String room = null;
        String username = "DFJAVA";
        String quality = "0.75";
        String frameRate = "30";
        String mode = "1";
        String headless = "true";
        String userId = null;
        String licenseKey = null;
        String useHwCodec = "false";
        String dfStreamerMode = "true";
        String serverUrl = null;

        // Closes any earlier grabber and browser session, including the hangup, before a new
        // grabber is opened.
        stopCapture();
        if (frameGrabber !=null){
            frameGrabber.nOpenJpegB64FrameGrabber();
        }else {
            if (grabberRequest != null) {
                grabberRequest.openJpegB64FrameGrabber();
            }
        }

        URL signalUrl;

        try {
            signalUrl = new URL(signallingServerUrl);
            String host = signalUrl.getProtocol() + "://" + signalUrl.getHost() + (signalUrl.getPort() == -1 ? "" : ":"+signalUrl.getPort()) + (signalUrl.getPath());

            // Extract query parameters
            Map<String, List<String>> query;

            try {
                query = parseQuery(signalUrl);
            }catch (Exception e){
                DragonflySdkUtils.defaultLogger.error("WebRTC: Missing query parameter");
                return false;
            }
            // Only the first value of a repeated key is used, and a key given with no value yields
            // null.
            if (query.containsKey("room")) {
                room = query.get("room").get(0);
            }
            if (query.containsKey("name")) {
                username = query.get("name").get(0);
            }
            if (query.containsKey("quality")) {
                quality = query.get("quality").get(0);
            }
            if (query.containsKey("fps")) {
                frameRate = query.get("fps").get(0);
            }
            if (query.containsKey("mode")) {
                mode = query.get("mode").get(0);
            }
            if (query.containsKey("headless")) {
                headless = query.get("headless").get(0);
            }
            if (query.containsKey("userid")) {
                userId = query.get("userid").get(0);
            }
            if (query.containsKey("licensekey")) {
                licenseKey = query.get("licensekey").get(0);
            }
            if (query.containsKey("use-hw-codec")) {
                useHwCodec = query.get("use-hw-codec").get(0);
            }
            if (query.containsKey("dfstreamer-mode-override")) {
                dfStreamerMode = query.get("dfstreamer-mode-override").get(0);
            }
            if (query.containsKey("server-url")) {
                serverUrl = query.get("server-url").get(0);
            }

            // At least one way to connect is required: a room, both userid and licensekey, or a
            // server-url.
            if (DragonflySdkUtils.isNullOrEmpty(room) && (DragonflySdkUtils.isNullOrEmpty(userId) ||
                    DragonflySdkUtils.isNullOrEmpty(licenseKey)) && DragonflySdkUtils.isNullOrEmpty(serverUrl)) {
                DragonflySdkUtils.defaultLogger.error("WebRTC: Missing room or userid and licensekey or server-url in query. Mandatory parameter.");
                return false;
            }

            if (!mode.equalsIgnoreCase("1") && !mode.equalsIgnoreCase("2")) {
                DragonflySdkUtils.defaultLogger.error("WebRTC: Invalid mode in query. Must be 1 or 2");
                return false;
            }

            if (DragonflySdkUtils.isNullOrEmpty(host)) {
                DragonflySdkUtils.defaultLogger.error("WebRTC: Signaling server URL must not be null or empty");
                return false;
            }

            // Remove trailing '/' if found
            while (host.endsWith("/")) {
                host = host.substring(0, host.length() - 1);
            }

            int connectionMode = 0; // 0: via server-url; 1: via room; 2: via userid and licensekey

            // A room takes precedence over userid and licensekey, which take precedence over
            // server-url.
            if (!DragonflySdkUtils.isNullOrEmpty(room)) {
                connectionMode = 1;
            } else if (!DragonflySdkUtils.isNullOrEmpty(userId) && !DragonflySdkUtils.isNullOrEmpty(licenseKey)) {
                connectionMode = 2;
            }

            String hostPath = "";
            if (connectionMode == 0) {
                // In mode 0 the page is loaded from server-url, and the signalling host is passed
                // to it as its own server-url parameter; mode, room, name and credentials are not
                // sent.
                hostPath = serverUrl + "/?" + "server-url=" + host + "&quality=" + quality + "&fps=" + frameRate + "&use-hw-codec=" +  useHwCodec + "&dfstreamer-mode-override=" + dfStreamerMode;
            }
            else {
                // Modes 1 and 2 load the page from the signalling host itself; room and name, or
                // userid and licensekey, are URL-encoded, while quality, fps and the flags are
                // passed as given.
                hostPath = host + "/?" + "mode=" + mode + (connectionMode == 1 ? "&room=" + URLEncoder.encode(room, "UTF-8") : "") + (connectionMode == 1 ? "&name=" + URLEncoder.encode(username, "UTF-8") : "") + (connectionMode == 2 ? "&userid=" + URLEncoder.encode(userId, "UTF-8") : "") + (connectionMode == 2 ? "&licensekey=" + URLEncoder.encode(licenseKey, "UTF-8") : "") + "&quality=" + quality + "&fps=" + frameRate + "&use-hw-codec=" + useHwCodec + "&dfstreamer-mode-override=" + dfStreamerMode;
            }

            if (settings.isWebsocketsEnabled()){
                String scheme = settings.isSecure()?"wss":"ws";
                String address = "127.0.0.1";
                // Points the page at a local websocket on the configured port, using wss when
                // isSecure is set, and adds the current time in milliseconds.
                hostPath += "&java-socket-url=" + scheme + "://" + address + ":" + settings.getPort() + "/websockets/webrtc";
                hostPath += "&timestamp=" + new Date().getTime();
            }
            DragonflySdkUtils.defaultLogger.trace(hostPath);

            // An empty string takes the place of a dropped flag: --headless is left out only when
            // headless is "false", and --ignore-certificate-errors is passed only in mode 0. The
            // method returns true once the process starts, not once the page has loaded.
            browserProcess = Runtime.getRuntime().exec(new String[]{pathToChromium, "--remote-debugging-port=9222", headless.equalsIgnoreCase("false")?"":"--headless", "--autoplay-policy=no-user-gesture-required", connectionMode==0?"--ignore-certificate-errors":"", "--allow-running-insecure-content", "--aggressive-cache-discard", "--mixed", hostPath});
            return true;

        }
        catch (Exception e) {
            DragonflySdkUtils.defaultLogger.error("WebRTC: "+e.toString());
            return false;
        }
    }

    /**
     * Closes the grabber on the same object startWebRtc opened it on, frameGrabber first, then
     * grabberRequest.
     */
    public void stopCapture(){
        if (frameGrabber!=null){
            frameGrabber.nCloseJpegB64FrameGrabber();
        }else {
            if (grabberRequest != null) {
                grabberRequest.closeJpegB64FrameGrabber();
            }
        }

        stopWebRtc();
    }

    public void stopWebRtc(){
        try {
            // The hangup is sent even when no browser process is running; a running browser is
            // destroyed one second after it.
            WebRTCWebsocket.send("hangup");
            if(browserProcess != null){
                Thread.sleep(1000);
                browserProcess.destroy();
            }

        } catch (InterruptedException e) {
            DragonflySdkUtils.defaultLogger.error("WebRTC: "+e.toString());
        }
        // Reset even when the sleep is interrupted, in which case destroy is not reached.
        browserProcess = null;
    }
}
