/*
 * Reads the server reply to a queued upload and updates the queue and circuit breaker on
 * PositionUploader. A reply whose state is "error", or one that fails to parse, counts as a
 * failure; anything else is a success.
 */
package com.pellenor.dragonfly2.sdk;

class UploadResponseHandler implements ResponseCallback {

    final UploadLoop loop;

    UploadResponseHandler(UploadLoop ul) {
        loop = ul;
    }

    @Override
    public void onResponse(String responseText) {
        try {
            JSONResponse r = loop.uploader.gson.fromJson(responseText, JSONResponse.class);
            if (r.state.equals("error")) {
                onFailure(responseText);
            } else {
                onSuccess();
            }
        } catch (Exception e) {
            onFailure(responseText);
        }
    }

    private void onSuccess() {
        // Success resets the failure count, closes the circuit and removes the posted head.
        loop.uploader.failureCount.set(0);
        if (loop.uploader.circuit != CircuitState.close)
            DragonflySdkUtils.defaultLogger.trace("UPLOAD device circuit is close");
        loop.uploader.circuit = CircuitState.close;
        loop.uploader.openedAt = null;
        loop.uploader.pending.poll();  // remove queue head

        // The next entry is posted at once; an empty queue clears lastUploadAt, so new entries are
        // posted without delay.
        if (loop.uploader.pending.size() > 0) {
            loop.postStatus(loop.uploader.pending.peek());
        } else {
            loop.uploader.lastUploadAt = null;
        }
    }

    private void onFailure(String responseText) {
        // Clearing lastUploadAt lets the loop post the head again on its next pass, unless the
        // circuit is now open.
        loop.uploader.lastUploadAt = null;
        DragonflySdkUtils.defaultLogger.trace("Dragonfly2SDK:  UPLOAD error " + responseText);

        // A failed half-open trial reopens the circuit at once without counting; otherwise the
        // sixth consecutive failure opens it.
        if (loop.uploader.circuit == CircuitState.half_open
                || loop.uploader.failureCount.incrementAndGet() > PositionUploader.MAX_FAILURES) {
            loop.uploader.openedAt = System.currentTimeMillis();
            loop.uploader.circuit = CircuitState.open;
            DragonflySdkUtils.defaultLogger.trace("UPLOAD device circuit is open");
        }

    }
}
