/*
 * Receives the outcome of MapController.fetchMapList for MapRoutes.fetchRemoteMaps. The map list
 * itself becomes the response body, while an error message becomes an ErrorResponse. Each is
 * written to the shared one-element array before the latch is counted down, so the handler reads
 * it only after it is set.
 */
package com.pellenor.dragonfly2.sdk.requests;

import com.pellenor.dragonfly2.sdk.DragonflyMap;
import com.pellenor.dragonfly2.sdk.MapListCallback;
import com.pellenor.dragonfly2.sdk.responses.ErrorResponse;

import java.util.List;
import java.util.concurrent.CountDownLatch;

import spark.Response;

class MapListReceiver implements MapListCallback {
    final Object[] result;
    final CountDownLatch latch;
    final Response response;
    final MapRoutes owner;

    MapListReceiver(MapRoutes owner, Object[] result, CountDownLatch latch, Response response)
    {
        this.owner = owner;
        this.result = result;
        this.latch = latch;
        this.response = response;
    }

    @Override
    public void onMapList(List<DragonflyMap> mapList) {
        result[0] = mapList;
        latch.countDown();
    }

    @Override
    public void onError(String errorMessage) {
        result[0] = new ErrorResponse(response, errorMessage);
        latch.countDown();
    }
}
