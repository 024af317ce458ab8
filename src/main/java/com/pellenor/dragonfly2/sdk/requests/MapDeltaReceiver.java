/*
 * Receives the outcome of MapController.fetchMapDelta for MapRoutes.fetchMapDelta. A delta is
 * passed through unchanged as the HTTP result, and an error message becomes an ErrorResponse.
 * Either way the value goes into the shared one-element array before the latch is counted down,
 * which releases the waiting handler.
 */
package com.pellenor.dragonfly2.sdk.requests;

import com.pellenor.dragonfly2.sdk.MapDeltaCallback;
import com.pellenor.dragonfly2.sdk.responses.ErrorResponse;
import com.pellenor.dragonfly2.sdk.responses.MapDeltaResponse;

import java.util.concurrent.CountDownLatch;

import spark.Response;

class MapDeltaReceiver implements MapDeltaCallback {
    final Object[] result;
    final CountDownLatch latch;
    final Response response;
    final MapRoutes owner;

    MapDeltaReceiver(MapRoutes owner, Object[] result, CountDownLatch latch, Response response)
    {
        this.owner = owner;
        this.result = result;
        this.latch = latch;
        this.response = response;
    }

    @Override
    public void onDelta(MapDeltaResponse mapDeltaResponse) {
        result[0] = mapDeltaResponse;
        latch.countDown();
    }

    @Override
    public void onError(String errorMessage) {
        result[0] = new ErrorResponse(response, errorMessage);
        latch.countDown();
    }
}
