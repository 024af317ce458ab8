package com.pellenor.dragonfly2.sdk;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.util.concurrent.CountDownLatch;

class CredentialCheckCallback implements ResponseCallback{

    final Object[] result;
    final CountDownLatch latch;

    /**
     * Construct a callback object that stores its results in the given array.
     *
     * @param callbackResult
     */
    CredentialCheckCallback(final Object[] callbackResult, CountDownLatch countDownLatch) {
        result = callbackResult; // a pointer to the caller's array
        latch = countDownLatch;
    }

    @Override
    public void onResponse(String response) {
        Gson gson = new GsonBuilder().setPrettyPrinting().create();
        ApiResponse apiResponse = gson.fromJson(response, ApiResponse.class);
        if (apiResponse.status.equalsIgnoreCase("error")) {
            // Only an error writes result[0]; on success the slot keeps whatever the caller put
            // there.
            result[0] = "Authentication error. " + apiResponse.message + ".";
        }
        // The latch is counted down after result[0] is written, so a caller awaiting it sees the
        // message.
        latch.countDown();
    }
}
