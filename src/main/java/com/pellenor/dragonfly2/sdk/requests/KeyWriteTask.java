/*
 * Runnable used by JsonStoreRoutes.saveKey that writes the raw request body as the key's JSON file
 * on a worker thread. It reports success or an ErrorResponse through the shared array and then
 * releases the handler through the latch.
 */
package com.pellenor.dragonfly2.sdk.requests;

import com.pellenor.dragonfly2.sdk.DragonflySdkUtils;
import com.pellenor.dragonfly2.sdk.responses.ErrorResponse;
import com.pellenor.dragonfly2.sdk.responses.SuccessResponse;

import java.io.File;
import java.util.concurrent.CountDownLatch;

import spark.Request;
import spark.Response;

class KeyWriteTask implements Runnable {
    final Request request;
    final String siteId;
    final String key;
    final Object[] result;
    final Response respone;
    final CountDownLatch latch;
    final JsonStoreRoutes owner;

    KeyWriteTask(JsonStoreRoutes owner, Request request, String siteId, String key, Object[] result, Response respone, CountDownLatch latch){
        this.owner = owner;
        this.request = request;
        this.siteId = siteId;
        this.key = key;
        this.result = result;
        this.respone = respone;
        this.latch = latch;
    }

    @Override
    public void run() {
        // The body is stored as sent, with no JSON check, so invalid content only surfaces later
        // as the read task's decode error.
        String valueStr = request.body();

        // getBytes() encodes with the platform default charset; writeFile takes the site directory
        // and the file name separately, and a false return becomes the error response.
        if (!DragonflySdkUtils.writeFile(owner.dataDir + File.separator + siteId, key + ".json", valueStr.getBytes())
        ) {
            result[0] = new ErrorResponse(respone, "Could not write key " + key);
        } else {
            result[0] = new SuccessResponse();
        }

        latch.countDown();
    }

}
