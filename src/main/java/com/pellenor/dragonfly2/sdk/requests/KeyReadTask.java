/*
 * Runnable used by JsonStoreRoutes.getKey that loads a key file on a worker thread. It places the
 * decoded value, the caller's default string or an ErrorResponse into the shared one-element array
 * before counting down the latch the handler awaits.
 */
package com.pellenor.dragonfly2.sdk.requests;

import com.pellenor.dragonfly2.sdk.DragonflySdkUtils;
import com.pellenor.dragonfly2.sdk.responses.ErrorResponse;

import java.io.File;
import java.util.concurrent.CountDownLatch;

import spark.Response;

class KeyReadTask implements Runnable {
    final String siteId;
    final String key;
    final String defaultValue;
    final Object[] result;
    final Response respone;
    final CountDownLatch latch;
    final JsonStoreRoutes owner;

    KeyReadTask(JsonStoreRoutes owner, String siteId, String key, String defaultValue, Object[] result, Response respone, CountDownLatch latch){
        this.owner = owner;
        this.siteId = siteId;
        this.key = key;
        this.defaultValue = defaultValue;
        this.result = result;
        this.respone = respone;
        this.latch = latch;
    }

    @Override
    public void run() {
        String keyPath  = owner.dataDir + File.separator +  siteId + File.separator + key + ".json";
        try {

            // When this path check fails, a non-empty default is returned verbatim as a string
            // rather than parsed as JSON.
            if (!DragonflySdkUtils.isPathOfType(keyPath, false)) {
                if (!DragonflySdkUtils.isNullOrEmpty(defaultValue)) {
                    result[0] = defaultValue;
                } else {
                    result[0] = new ErrorResponse(respone, "Key file not existent");
                }
            } else {
                // Decoding into Object.class yields Gson's generic maps, lists, strings, booleans
                // and doubles, so a stored 5 comes back as 5.0; read errors and malformed JSON
                // both fall into the catch.
                Object keyData = owner.gson.fromJson(DragonflySdkUtils.readFile(keyPath), Object.class);
                result[0] = keyData;
            }
        } catch (Exception e) {
            result[0] = new ErrorResponse(respone, "Could not decode object at path "+keyPath);
        }

        // Reached on every path because the catch takes any Exception, so the handler is always
        // released.
        latch.countDown();
    }
}
