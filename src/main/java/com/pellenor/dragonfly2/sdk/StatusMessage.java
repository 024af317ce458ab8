/*
 * Pairs a value map with its creation time and a realtime flag; StatusSender uses both to decide
 * what to send.
 */
package com.pellenor.dragonfly2.sdk;

import java.util.HashMap;

class StatusMessage {
    public HashMap<String, Object> values;
    public Long timestamp;
    public Boolean realtime;

    public StatusMessage(HashMap<String, Object> values, Boolean realtime) {
        this.values = values;
        timestamp = System.currentTimeMillis();
        this.realtime = realtime;
    }
}
