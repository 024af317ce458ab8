package com.pellenor.dragonfly2.sdk;

import java.util.HashMap;

/**
 * Callback function that receives a string->string map of status values
 */
public interface StringMapCallback {
    /**
     * Receives string keys and values only.
     */
    void onStringMap(HashMap<String, String> status);
}
