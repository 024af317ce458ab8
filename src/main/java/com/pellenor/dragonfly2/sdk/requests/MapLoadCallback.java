/*
 * Completion callback for MapController.loadMap that stores a SuccessResponse or an ErrorResponse
 * with the controller's message in the shared one-element array. It then counts down the latch
 * MapRoutes.loadMap is blocked on.
 */
package com.pellenor.dragonfly2.sdk.requests;

import com.pellenor.dragonfly2.sdk.CompletionCallback;
import com.pellenor.dragonfly2.sdk.responses.ErrorResponse;
import com.pellenor.dragonfly2.sdk.responses.SuccessResponse;

import java.util.concurrent.CountDownLatch;

import spark.Response;

class MapLoadCallback implements CompletionCallback {
    final Object[] result;
    final CountDownLatch latch;
    final Response response;
    final MapRoutes owner;

    MapLoadCallback(MapRoutes owner, Object[] result, CountDownLatch latch, Response response)
    {
        this.owner = owner;
        this.result = result;
        this.latch = latch;
        this.response = response;
    }

    @Override
    public void onSuccess() {
        result[0] = new SuccessResponse();
        latch.countDown();
    }

    @Override
    public void onError(String errorMsg) {
        result[0] = new ErrorResponse(response, errorMsg);
        latch.countDown();
    }
}
