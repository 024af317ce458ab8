/*
 * Holds the shared state for position upload: the queue of pending JSON bodies, send timing, and
 * circuit-breaker fields that UploadLoop and UploadResponseHandler read and write. The constructor
 * normalises the interval and checks the device ID, and only when both pass does it set running
 * and start the UploadLoop thread. stop clears running, and the loop ends after its current pass.
 */
package com.pellenor.dragonfly2.sdk;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Uploads device status at given intervals
 */

public class PositionUploader {

    /**
     * Time the circuit stays open before one trial post is allowed in half-open state.
     */
    final static Integer OPEN_TIMEOUT_MS = 60000;
    /**
     * Wait before the queue head is posted again while an earlier post has had no reply.
     */
    final static Integer RETRY_DELAY_MS = 30000;
    /**
     * The count must exceed 5, so the sixth consecutive failure opens the circuit.
     */
    final static Integer MAX_FAILURES = 5;

    /**
     * 3600 × 12 = 43,200 entries, which is 12 hours at the 1000 ms minimum interval.
     */
    final static Integer MAX_QUEUE_SIZE = 3600 * 12; // keep up to 12h

    // service access control (circuit breaker)

    AtomicInteger failureCount = new AtomicInteger();
    /**
     * Time the circuit opened; reset to null on a successful reply.
     */
    Long openedAt = null;
    /**
     * Start time of the outstanding post; null when no post awaits a reply.
     */
    Long lastUploadAt = null;
    CircuitState circuit = CircuitState.close;

    SdkState deviceInfo;
    Dragonfly dragonfly;
    String deviceId;
    Long lastSentAt;
    Integer uploadIntervalMs;

    ApiClient apiClient;
    ConcurrentLinkedQueue<String> pending = new ConcurrentLinkedQueue<>();
    Gson gson = new GsonBuilder().setPrettyPrinting().create();
    Boolean store;  // whether to store position data

    Boolean running = false;

    public PositionUploader(Dragonfly dragonfly,
                            final SdkState deviceInfo,
                            String deviceId,
                            Integer uploadIntervalMs,
                            Boolean store) {
        this.dragonfly = dragonfly;
        this.apiClient = new ApiClient(deviceInfo);
        this.deviceInfo = deviceInfo;
        this.deviceId = deviceId;
        this.lastSentAt = 0L;
        this.store = store;

        this.uploadIntervalMs = uploadIntervalMs;
        // Zero disables upload; any other value below 1000, negatives included, becomes 1000, e.g.
        // 250 becomes 1000.
        if (this.uploadIntervalMs != 0 && this.uploadIntervalMs < 1000) {
            DragonflySdkUtils.defaultLogger.info("Dragonfly2SDK: Invalid position upload interval " + this.uploadIntervalMs + " ms clamped to 1000 ms");
            this.uploadIntervalMs = 1000;
        }

        if (this.uploadIntervalMs == 0) {
            DragonflySdkUtils.defaultLogger.info("Dragonfly2SDK: Position upload disabled by configuration");
            return;
        }

        // A null, empty or "unknown" (any case) device ID stops here with running still false.
        if (DragonflySdkUtils.isNullOrEmpty(this.deviceId) || "unknown".equalsIgnoreCase(this.deviceId)) {
            DragonflySdkUtils.defaultLogger.error("Dragonfly2SDK: Cannot launch position uploader, device ID unknown or illegal");
            return;
        }
        DragonflySdkUtils.defaultLogger.trace("Dragonfly2SDK: Launching position upload for device ID " + this.deviceId + ", interval " + this.uploadIntervalMs + " ms, storePosition " + this.store);
        this.running = true;
        new Thread(new UploadLoop(this)).start();
    }

    public void stop() {
        running = false;
    }
}
