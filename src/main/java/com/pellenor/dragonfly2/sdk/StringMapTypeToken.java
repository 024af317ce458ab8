/*
 * Subclasses TypeToken so Gson can read the generic HashMap<String, String> type, and keeps a
 * websocket reference.
 */
package com.pellenor.dragonfly2.sdk;

import com.google.gson.reflect.TypeToken;

import java.util.HashMap;

/**
 * TypeToken subtype for gson json-to-HashMap parsing
 */
class StringMapTypeToken extends TypeToken<HashMap<String, String>> {

    final StatusWebsocket websocket;

    StringMapTypeToken(StatusWebsocket ws) {
        websocket = ws;
    }
}
