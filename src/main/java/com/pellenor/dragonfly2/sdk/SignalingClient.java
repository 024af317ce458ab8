/*
 * Connects to a Socket.IO signaling server and exchanges SDP and ICE messages as JSON on its
 * outbox event. The constructor parses the URL once: query parameters set room, name, mode, user
 * id and license key, and the rest becomes serverUri. start proceeds only if that parse succeeded,
 * then builds the socket and registers listeners that forward connection, inbox and error events
 * to the SignalingCallback. For https on localhost it also installs a TLS setup that accepts any
 * certificate and host name. The send methods need the socket from start, and close sends a hangup
 * and releases it.
 */
package com.pellenor.dragonfly2.sdk;

import io.socket.client.IO;
import io.socket.client.Socket;

import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URLDecoder;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import okhttp3.OkHttpClient;

import org.java_websocket.client.WebSocketClient;
import org.json.JSONObject;

public class SignalingClient {

    private WebSocketClient webSocketClient;

    /**
     * Created by start and set back to null by close.
     */
    Socket socket = null;
    // 2: signaling server
    int variant = 2;
    // 1: community, 2: licensed
    int protocol = 1;
    /**
     * Set from the server's id message; InboxEventListener uses it to match connected notices and
     * to drop this client's own messages.
     */
    String sessionId = null;

    /**
     * Scheme, host, optional port and path of the given URL, without the query and without
     * trailing slashes.
     */
    private String serverUri = null;
    String room = null;
    String userName = null;
    // 1: fetch, 2: call
    int mode = 2;
    String userId = null;
    String licenseKey = null;

    /**
     * Receives every validation and runtime error this class reports.
     */
    SignalingCallback listener;
    private boolean initialized = false;

    /**
     * Returns null when the URL has no query. Each key maps to its values in order, and a value is
     * null when it is missing or empty. For "room=lobby&mode=2&flag", the result is room→[lobby],
     * mode→[2] and flag→[null]. A pair such as "=x" has no key before "=", so the whole text "=x"
     * becomes the key.
     */
    private Map<String, List<String>> parseQuery(URI uri) throws UnsupportedEncodingException {
        Map<String, List<String>> query_pairs = new LinkedHashMap<String, List<String>>();
        if (uri.getQuery() == null) {
            return null;
        }
        final String[] pairs = uri.getQuery().split("&");
        for (String pair : pairs) {
            final int idx = pair.indexOf("=");
            final String key = idx > 0 ? URLDecoder.decode(pair.substring(0, idx), "UTF-8") : pair;
            if (!query_pairs.containsKey(key)) {
                query_pairs.put(key, new LinkedList<String>());
            }
            final String value = idx > 0 && pair.length() > idx + 1 ? URLDecoder.decode(pair.substring(idx + 1), "UTF-8") : null;
            query_pairs.get(key).add(value);
        }
        return query_pairs;
    }

    /**
     * An empty value yields the default, but an unparsable one yields 0; for example, "abc" gives
     * 0, which parseUrl then rejects as an invalid mode.
     */
    private int parseIntOrDefault(String value, int defaultValue) {
        if (DragonflySdkUtils.isNullOrEmpty(value))
            return defaultValue;
        try {
            return Integer.parseInt(value);
        } catch (Exception e) {
            return 0;
        }
    }
    private boolean parseUrl(String uri) {
        try {
            URI url = new URI(uri);
            Map<String, List<String>> query_pairs = parseQuery(url);
            if (query_pairs != null) {
                // Only the first value of a repeated key is used; an absent mode keeps the field's
                // initial value of 2.
                if (query_pairs.containsKey("room")) room = query_pairs.get("room").get(0);
                if (query_pairs.containsKey("name")) userName = query_pairs.get("name").get(0);
                if (query_pairs.containsKey("mode")) mode = parseIntOrDefault(query_pairs.get("mode").get(0), 0);
                if (query_pairs.containsKey("userid")) userId = query_pairs.get("userid").get(0);
                if (query_pairs.containsKey("licensekey")) licenseKey = query_pairs.get("licensekey").get(0);
            }
            serverUri = url.getScheme() + "://" + url.getHost() + (url.getPort() == -1 ? "" : (":" + url.getPort())) + url.getPath();

            if (DragonflySdkUtils.isNullOrEmpty(serverUri)) {
                listener.onError("server_uri must not be null or empty");
                return false;
            }
            while (serverUri.endsWith("/")) serverUri = serverUri.substring(0, serverUri.length() - 1);

            if (mode != 1 && mode != 2) {
                listener.onError("Invalid or missing mode in query. Must be 1 or 2");
                return false;
            }

            // Supplying both userId and licenseKey selects protocol 2 and requires lengths of
            // exactly 10 and 36; otherwise the community protocol needs a non-empty room.
            if (!DragonflySdkUtils.isNullOrEmpty(userId) && !DragonflySdkUtils.isNullOrEmpty(licenseKey)) {
                protocol = 2;
                if (userId.length() != 10 || licenseKey.length() != 36) {
                    listener.onError("Invalid length of userId and/or licenseKey in query");
                    return false;
                }

            } else {
                if (DragonflySdkUtils.isNullOrEmpty(room)) {
                    listener.onError("Invalid length of room in query");
                    return false;
                }
            }

            // The label arrays are indexed directly by variant, protocol and mode, which the
            // checks above hold to 1 or 2 (variant starts at 2).
            DragonflySdkUtils.defaultLogger.trace("WebRTCSignaling: server: " + serverUri + ", signaling: " + (new String[]{"n.a.", "n.a.", "Signaling Server"})[variant] + ", protocol: " + (new String[]{"n.a.", "Community", "Licensed"})[protocol] + ", mode: " + (new String[]{"n.a.", "Fetch", "Call"})[mode]);
            // The license key is logged only as "***", or as null when it is absent.
            DragonflySdkUtils.defaultLogger.trace("WebRTCSignaling: room: " + room + ", name: " + userName + ", userId: " + userId + ", licenseKey: " + (licenseKey == null ? null : "***"));

            return true;

        } catch (Exception e) {
            listener.onError("Problem parsing url " + uri + ": Error " + e.toString());
            return false;
        }
    }

    /**
     * Stops before parsing when the callback is null, leaving initialized false; otherwise
     * initialized records the result of parseUrl.
     */
    public SignalingClient(String url, SignalingCallback listener) {

        initialized = false;
        this.listener = listener;
        if (this.listener == null) {
            DragonflySdkUtils.defaultLogger.error("WebRTCSignaling: Signaling callback must not be null");
            return;
        }

        initialized = parseUrl(url);
    }

    public boolean start() {

        if (!initialized) {
            listener.onError("Not properly initialized, cannot start");
            return false;
        }

        final TrustManager[] trustManagers = new TrustManager[]{new TrustAllManager(this)};

        AcceptAllHostnameVerifier acceptAllHostnameVerifier = new AcceptAllHostnameVerifier(this);

        URI uri = null;
        try {
            uri = new URI(serverUri);
        } catch (Exception e) {
            listener.onError("Invalid server_uri " + serverUri + ", cannot start. Error " + e.toString());
            return false;
        }

        // Variant 2, the only one handled, uses Socket.IO; any other variant makes start report an
        // error and return false.
        if (variant == 2) {
            IO.Options opts = new IO.Options();
            if (isLocalHttpsUri(uri)) {
                // Create an ssl socket factory with our all-trusting manager
                try {
                    final X509TrustManager x509TrustManager = (X509TrustManager) trustManagers[0];
                    final SSLContext sslContext = SSLContext.getInstance("SSL");

                    // If building the SSL context fails, the error is reported and the connection
                    // goes ahead with default transport settings.
                    sslContext.init(null, trustManagers, null);
                    final SSLSocketFactory sslSocketFactory = sslContext.getSocketFactory();
                    final OkHttpClient client = new OkHttpClient.Builder()
                            .hostnameVerifier(acceptAllHostnameVerifier)
                            .sslSocketFactory(sslSocketFactory, x509TrustManager).build();

                    opts.callFactory = client;
                    opts.webSocketFactory = client;
                } catch (Exception e) {
                    listener.onError("WebRTCSignaling: Could not instantiate SSL applicance " + e.toString());
                }
            }

            // forceNew gives this client its own manager instead of sharing a cached one for the
            // same URL; reconnection lets the socket retry after drops.
            opts.forceNew = true;
            opts.reconnection = true;

            socket = IO.socket(uri, opts);
            socket
                    .on("connect", new JoinListener(this))
                    .on("disconnect", new DisconnectListener(this))
                    .on("inbox", new InboxEventListener(this))
                    .on("exception", new ExceptionEventListener(this))
                    .on("error", new ErrorEventListener(this))
                    .on("connect_error", new ConnectErrorListener(this))
                    .on("connect_timeout", new ConnectTimeoutListener(this));
            socket.connect();
        } else {
            listener.onError("Unknown signaling variant " + variant + ", cannot start");
            return false;
        }

        // True means only that the connect was issued; the outcome arrives later through the
        // registered listeners.
        return true;
    }

    private boolean isLocalHttpsUri(URI uri) {
        String host = uri.getHost();
        return "https".equalsIgnoreCase(uri.getScheme()) && host != null
                && (host.equalsIgnoreCase("localhost") || host.equals("127.0.0.1"));
    }

    /**
     * Emits {"sdp":{"type":"offer","sdp":...}} plus "user" with the name under protocol 1, or
     * "userId" under protocol 2; errors, including a null socket, go to onError.
     */
    public void sendOffer(String sdp) {

        try {

            JSONObject json = new JSONObject();
            JSONObject sdpObject = new JSONObject();
            sdpObject.put("type", "offer");
            sdpObject.put("sdp", sdp);
            json.put("sdp", sdpObject);
            if (protocol == 1)
                json.put("user", userName);
            else
                json.put("userId", userId);
            socket.emit("outbox", json.toString());
        } catch (Exception e) {
            listener.onError("WebRTCSignaling: Couldn't write JSON " + e.toString());
        }
    }

    /**
     * Same shape as sendOffer with type answer.
     */
    public void sendAnswer(String sdp) {

        try {

            JSONObject json = new JSONObject();
            JSONObject sdpObject = new JSONObject();
            sdpObject.put("type", "answer");
            sdpObject.put("sdp", sdp);
            json.put("sdp", sdpObject);
            if (protocol == 1)
                json.put("user", userName);
            else
                json.put("userId", userId);
            socket.emit("outbox", json.toString());
        } catch (Exception e) {
            listener.onError("WebRTCSignaling: Couldn't write JSON " + e.toString());
        }
    }

    /**
     * Emits {"ice":{"candidate":...,"sdpMLineIndex":n}}, adding sdpMid "video" only in mode 1,
     * plus the same user or userId field as the SDP messages.
     */
    public void sendIceCandidate(String candidate, int sdpMLineIndex) {

        try {

            JSONObject json = new JSONObject();
            JSONObject iceObject = new JSONObject();
            iceObject.put("candidate", candidate);
            iceObject.put("sdpMLineIndex", sdpMLineIndex);
            if (mode == 1) {
                iceObject.put("sdpMid", "video");
            }
            json.put("ice", iceObject);
            if (protocol == 1)
                json.put("user", userName);
            else
                json.put("userId", userId);
            socket.emit("outbox", json.toString());
        } catch (Exception e) {
            listener.onError("WebRTCSignaling: Couldn't write JSON " + e.toString());
        }
    }

    /**
     * Returns false without doing anything when the URL never parsed; otherwise it returns true.
     */
    public boolean close() {

        if (!initialized) return false;

        if(webSocketClient != null) {
            webSocketClient.close();
            webSocketClient = null;
        }

        if (socket != null) {
            // The hangup is emitted before disconnecting so the peer's InboxEventListener can
            // report onClosed; nulling the socket makes a second close skip this block.
            socket.emit("outbox", "{\"hangup\": true}");
            socket.disconnect();
            socket.close();
            socket = null;
        }

        return true;
    }
}
