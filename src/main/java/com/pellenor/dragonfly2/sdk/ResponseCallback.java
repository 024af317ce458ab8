/*
 * Receives the raw response text of an API request.
 */
package com.pellenor.dragonfly2.sdk;

public interface ResponseCallback {
    void onResponse(String responseText);
}
