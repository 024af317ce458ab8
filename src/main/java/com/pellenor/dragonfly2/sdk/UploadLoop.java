/*
 * Runs the loop that turns device status into queued JSON bodies and posts the oldest one through
 * the circuit breaker on PositionUploader. Every 100 ms it reads the status. When the state is 2
 * to 5 and the interval has elapsed, it queues a one-element JSON array. It posts the queue head
 * when no post is outstanding or the retry delay has passed. UploadResponseHandler also calls
 * postStatus to send the next entry after a success.
 */
package com.pellenor.dragonfly2.sdk;

import java.util.ArrayList;
import java.util.List;

class UploadLoop implements Runnable {

    final PositionUploader uploader;

    UploadLoop(PositionUploader u) {
        uploader = u;
    }

    @Override
    public void run() {
        while (uploader.running) {
            DragonflyStatus status = uploader.dragonfly.getStatus();
            // States 2 to 5 inclusive queue positions; other states skip queuing but still let
            // queued entries be posted.
            if (status.state >= 2 && status.state <= 5) {

                Long nowMillis = System.currentTimeMillis();
                // lastSentAt starts at 0, so the first qualifying pass queues; e.g. interval 1000
                // and lastSentAt 5000 queue again at 6000, not at 5900.
                if (uploader.uploadIntervalMs != 0 && nowMillis - uploader.lastSentAt >= uploader.uploadIntervalMs) {

                    // Site, level and timestamp come from deviceInfo; coordinates, attitude and
                    // state come from the status.
                    Position pos = new Position(uploader.deviceInfo.getSiteId(),
                            uploader.deviceInfo.getLevelId(),
                            "Dragonfly",
                            uploader.deviceInfo.getTimestamp(),
                            status.latitude,
                            status.longitude,
                            status.altitude,
                            status.pitch,
                            status.yaw,
                            status.roll,
                            status.state);

                    PositionStatusUpload up = new PositionStatusUpload();
                    up.mac = uploader.deviceId;
                    up.position = pos;
                    up.device_type = "D";
                    up.store_position = uploader.store;

                    uploader.lastSentAt = nowMillis;

                    // Wrapping the upload in a list makes the body a JSON array of one element.
                    List<PositionStatusUpload> ups = new ArrayList<>();
                    ups.add(up);
                    String json = uploader.gson.toJson(ups);

                    // When the queue is over the limit the oldest entry is dropped, but not while it
                    // is being posted, since that post's success removes the head.
                    if (uploader.pending.size() > PositionUploader.MAX_QUEUE_SIZE && uploader.lastUploadAt == null) {
                        uploader.pending.poll();
                    }

                    uploader.pending.add(json);
                }
            }

            if (uploader.pending.size() > 0) {
                // A null lastUploadAt means no reply is awaited; otherwise the head is posted
                // again after 30000 ms, e.g. first posted at 10,000 and again from 40,000.
                if (uploader.lastUploadAt == null ||
                        System.currentTimeMillis() - uploader.lastUploadAt >= PositionUploader.RETRY_DELAY_MS) {
                    // peek leaves the head queued; only a successful reply removes it.
                    postStatus(uploader.pending.peek());
                }
            }

            try {
                Thread.sleep(100);
            } catch (Exception ex) {
            }
        }
        DragonflySdkUtils.defaultLogger.info("Upload thread stopped");
    }

    final void postStatus(String body) {
        Long nowMillis = System.currentTimeMillis();
        // While open, nothing is posted until 60000 ms after openedAt, e.g. opened at 100,000 and
        // skipped until 160,000; then one trial post runs half open.
        if (uploader.circuit == CircuitState.open) {
            if (uploader.openedAt == null || nowMillis - uploader.openedAt < PositionUploader.OPEN_TIMEOUT_MS)
                return;
            uploader.circuit = CircuitState.half_open;
            DragonflySdkUtils.defaultLogger.trace("UPLOAD device circuit is half open");
        }

        // Set before sending, so the loop does not post the head again until a reply clears it or
        // the retry delay passes.
        uploader.lastUploadAt = nowMillis;

        String url = ApiEndpoints.devicesUrl.replace("<site_id>", uploader.deviceInfo.getSiteId());
        try {
            uploader.apiClient.sendRequest("POST",
                    url,
                    body,
                    uploader.deviceInfo.getSiteUsername(),
                    uploader.deviceInfo.getSitePassword(),
                    new UploadResponseHandler(this));

        } catch (Exception ex) {
            // A send exception is only logged; lastUploadAt stays set, so the head is posted again
            // after RETRY_DELAY_MS.
            DragonflySdkUtils.defaultLogger.error("Upload device status and position", ex);
        }
    }
}
