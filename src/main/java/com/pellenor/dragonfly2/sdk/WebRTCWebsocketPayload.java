package com.pellenor.dragonfly2.sdk;

public class WebRTCWebsocketPayload {
    /**
     * Selects how the message is routed.
     */
    public int type; // 1: image data 2: status message
    public int code; // on message when type == 2
    public String data; // JPEG data URI (type 1) or status text (type 2)
}
