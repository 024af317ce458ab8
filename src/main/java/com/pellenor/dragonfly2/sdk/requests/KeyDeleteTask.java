/*
 * Runnable used by JsonStoreRoutes.deleteKey that deletes one key file on a worker thread, stores
 * a SuccessResponse in the shared one-element array and then releases the waiting handler through
 * the latch.
 */
package com.pellenor.dragonfly2.sdk.requests;

import com.pellenor.dragonfly2.sdk.DragonflySdkUtils;
import com.pellenor.dragonfly2.sdk.responses.SuccessResponse;

import java.io.File;
import java.util.concurrent.CountDownLatch;

class KeyDeleteTask implements Runnable {
    final String siteId;
    final String key;
    final Object[] result;
    final CountDownLatch latch;
    final JsonStoreRoutes owner;

    KeyDeleteTask(JsonStoreRoutes owner, String siteId, String key, Object[] result, CountDownLatch latch)
    {
        this.owner = owner;
        this.siteId = siteId;
        this.key = key;
        this.result = result;
        this.latch = latch;
    }

    @Override
    public void run() {
        // No outcome of deleteFile is checked, so success is reported whenever the call returns.
        DragonflySdkUtils.deleteFile(owner.dataDir + File.separator + siteId + File.separator + key + ".json");
        result[0] = new SuccessResponse();
        latch.countDown();
    }
}
