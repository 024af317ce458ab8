/*
 * Serves a per-site key/value store in which each value is a JSON file at dataDir/siteId/key.json.
 * Each handler reads the site_id and key path parameters and confirms the resolved file stays
 * under the data directory. It then hands the file work to a KeyReadTask, KeyWriteTask or
 * KeyDeleteTask on a new thread and blocks on a one-count latch until the task stores its response
 * in a one-element array. The tasks read dataDir and gson straight from this object, so both
 * fields must be set before any handler runs.
 */
package com.pellenor.dragonfly2.sdk.requests;

import com.pellenor.dragonfly2.sdk.DragonflySdkUtils;
import com.pellenor.dragonfly2.sdk.responses.ErrorResponse;
import com.google.gson.Gson;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.CountDownLatch;

import spark.Request;
import spark.Response;

public class JsonStoreRoutes {
    /**
     * Package-visible so KeyReadTask decodes stored files with this same Gson instance.
     */
    Gson gson;
    /**
     * Relative to the process working directory; every task builds its file path from it.
     */
    String dataDir;

    public JsonStoreRoutes(Gson gson)
    {
        dataDir = "./data/jsmeta";
        this.gson = gson;
        // mkdir creates only the last directory and returns false without throwing when it already
        // exists; its result is not checked.
        new File(dataDir).mkdir(); // create if missing
    }

    /**
     * Canonicalizes the base, site and target paths, which resolves '..' segments and symlinks,
     * and accepts only when both the site directory and the target lie under the base.
     * Path.startsWith compares whole name elements, so a sibling such as ./data/jsmetaX does not
     * match. For example, key '../../x' resolves above the base and is rejected. Any IOException
     * during canonicalization counts as outside.
     */
    private boolean isWithinDataDir(String siteId, String key) {
        try {
            File base = new File(dataDir).getCanonicalFile();
            File siteDir = new File(dataDir + File.separator + siteId).getCanonicalFile();
            File target = new File(dataDir + File.separator + siteId + File.separator + key + ".json").getCanonicalFile();
            return siteDir.toPath().startsWith(base.toPath())
                    && target.toPath().startsWith(base.toPath())
                    && !target.equals(base);
        } catch (IOException e) {
            return false;
        }
    }

    public Object getKey(Request req, Response res){
        String siteId = req.params(":site_id");
        String key = req.params(":key");
        // Optional; it is returned as the raw string when the key file is absent.
        String defaultValueAsStr = req.queryParams("default");

        Object result = null;

        if (DragonflySdkUtils.isNullOrEmpty(siteId) || DragonflySdkUtils.isNullOrEmpty(key)){
            return new ErrorResponse(res, "siteId and/or key must not be empty");
        }

        if (!isWithinDataDir(siteId, key)) {
            return new ErrorResponse(res, "Invalid siteId and/or key");
        }

        try {
            final CountDownLatch latch = new CountDownLatch(1);
            final Object[] responseHolder = new Object[1];
            responseHolder[0] = null;
            Thread thr = new Thread(new KeyReadTask(this, siteId, key, defaultValueAsStr, responseHolder, res, latch));
            thr.start();
            // await returns only after the task's countDown, which follows its write to
            // responseHolder, so the stored value is visible here; an interrupt lands in the catch
            // below.
            latch.await();
            result = responseHolder[0];
        } catch (Exception e) {
            return new ErrorResponse(res, e.getMessage());
        }

        return result;
    }

    public Object saveKey(Request req, Response res){
        String siteId = req.params(":site_id");
        String key = req.params(":key");

        if (DragonflySdkUtils.isNullOrEmpty(siteId) || DragonflySdkUtils.isNullOrEmpty(key)){
            return new ErrorResponse(res, "siteId and/or key must not be empty");
        }

        if (!isWithinDataDir(siteId, key)) {
            return new ErrorResponse(res, "Invalid siteId and/or key");
        }

        Object result = null;

        try {
            final CountDownLatch latch = new CountDownLatch(1);
            final Object[] responseHolder = new Object[1];
            responseHolder[0] = null;
            Thread thr = new Thread(new KeyWriteTask(this, req, siteId, key, responseHolder, res, latch));
            thr.start();
            latch.await();
            result = responseHolder[0];
        } catch (Exception e) {
            return new ErrorResponse(res, e.getMessage());
        }

        return result;
    }


    public Object deleteKey(Request req, Response res){
        String siteId = req.params(":site_id");
        String key = req.params(":key");

        if (!isWithinDataDir(siteId, key)) {
            return new ErrorResponse(res, "Invalid siteId and/or key");
        }

        Object result = null;

        try {
            final CountDownLatch latch = new CountDownLatch(1);
            final Object[] responseHolder = new Object[1];
            responseHolder[0] = null;
            // No Response is passed, since this task only ever produces a success response.
            Thread thr = new Thread(new KeyDeleteTask(this, siteId, key, responseHolder, latch));
            thr.start();
            latch.await();
            result = responseHolder[0];
        } catch (Exception e) {
            return new ErrorResponse(res, e.getMessage());
        }

        return result;
    }
}
