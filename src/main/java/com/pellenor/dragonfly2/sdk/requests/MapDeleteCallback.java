/*
 * Completion callback for MapController.deleteMap that turns the outcome into a SuccessResponse or
 * an ErrorResponse carrying the controller's message. It stores that in the handler's one-element
 * array and then counts down the latch MapRoutes.deleteMap awaits.
 */
package com.pellenor.dragonfly2.sdk.requests;

import com.pellenor.dragonfly2.sdk.CompletionCallback;
import com.pellenor.dragonfly2.sdk.responses.ErrorResponse;
import com.pellenor.dragonfly2.sdk.responses.SuccessResponse;

import java.util.concurrent.CountDownLatch;

import spark.Response;

class MapDeleteCallback implements CompletionCallback {
    final Object[] result;
    final CountDownLatch latch;
    final Response response;
    final MapRoutes owner;

    MapDeleteCallback(MapRoutes owner, Object[] result, CountDownLatch latch, Response response)
    {
        this.owner = owner;
        this.result = result;
        this.latch = latch;
        this.response = response;
    }

    @Override
    public void onSuccess() {
        // Stored before countDown so the thread returning from await sees it.
        result[0] = new SuccessResponse();
        latch.countDown();
    }

    @Override
    public void onError(String message) {
        result[0] = new ErrorResponse(response, message);
        latch.countDown();
    }
}
