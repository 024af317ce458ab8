/*
 * Handles the map HTTP endpoints by delegating to a MapController. Load, save, rename, delete and
 * the remote fetches wait for that controller's callback, while clear, list and the three sync
 * calls return whatever the controller gives directly. Each waiting handler validates its input
 * first and turns an interrupt or a thrown exception into an ErrorResponse carrying the exception
 * message.
 */
package com.pellenor.dragonfly2.sdk.requests;

import com.pellenor.dragonfly2.sdk.DragonflySdkUtils;
import com.pellenor.dragonfly2.sdk.MapController;
import com.pellenor.dragonfly2.sdk.responses.ErrorResponse;
import com.pellenor.dragonfly2.sdk.responses.SuccessResponse;
import com.google.gson.Gson;

import java.util.concurrent.CountDownLatch;

import spark.Request;
import spark.Response;

/**
 * Bridges asynchronous MapController calls to synchronous HTTP responses. Each call gets a callback
 * that fills a one-element holder and counts down a latch the handler awaits.
 */
public class MapRoutes {

    private MapController mapManager;
    private Gson gson;

    public MapRoutes(MapController mapManager, Gson gson) {
        this.mapManager = mapManager;
        this.gson = gson;
    }

    public Object loadMap(Request req, Response res) {
        String mapName = req.params(":map_name");
        // parseBoolean is true only for 'true' in any letter case; an absent parameter gives null
        // and therefore false, meaning no merge.
        boolean merge = Boolean.parseBoolean(req.queryParams("merge"));

        Object result;

        if (DragonflySdkUtils.isNullOrEmpty(mapName))
            return new ErrorResponse(res, "Map name must not be empty");

        try {
            final CountDownLatch latch = new CountDownLatch(1);
            final Object[] responseHolder = new Object[1];
            responseHolder[0] = null;
            // The controller must invoke exactly one method on the callback, or the await below
            // never returns and this request thread stays blocked.
            mapManager.loadMap(mapName, merge, new MapLoadCallback(this, responseHolder, latch, res));
            latch.await();
            result = responseHolder[0];
        } catch (Exception e) {
            // Covers an interrupt during await as well as anything loadMap throws; getMessage may
            // be null.
            return new ErrorResponse(res, e.getMessage());
        }

        return result;

    }

    public Object saveMap(Request req, Response res) {
        Object result;

        // The body is checked against the named schema before Gson parses it, so the fields read
        // below come from a document that passed validation.
        ErrorResponse err = DragonflySdkUtils.validateJson(res, req.body(), "map_save_request_schema", false);
        if (err != null)
            return err;

        try {
            MapSaveRequest mapSaveRequest = gson.fromJson(req.body(), MapSaveRequest.class);

            final CountDownLatch latch = new CountDownLatch(1);
            final Object[] responseHolder = new Object[1];
            responseHolder[0] = null;
            mapManager.saveMap(mapSaveRequest.map_name, mapSaveRequest.description, new MapSaveCallback(this, responseHolder, latch, res));
            latch.await();
            result = responseHolder[0];
        } catch (Exception e) {
            return new ErrorResponse(res, e.getMessage());
        }

        return result;

    }

    public Object clearMaps(Request req, Response res) {
        // Runs synchronously with no callback, so success is returned as soon as reset returns.
        mapManager.reset();
        return new SuccessResponse();
    }

    /**
     * The path names the existing map, and the body supplies its new name and description; all
     * three go to updateMapInfo.
     */
    public Object saveMapAs(Request req, Response res) {
        String mapName = req.params(":map_name");

        Object result;

        if (DragonflySdkUtils.isNullOrEmpty(mapName))
            return new ErrorResponse(res, "Map name must not be empty");

        ErrorResponse err = DragonflySdkUtils.validateJson(res, req.body(), "map_save_request_schema", false);
        if (err != null)
            return err;

        try {
            MapSaveRequest mapSaveRequest = gson.fromJson(req.body(), MapSaveRequest.class);

            final CountDownLatch latch = new CountDownLatch(1);
            final Object[] responseHolder = new Object[1];
            responseHolder[0] = null;
            mapManager.updateMapInfo(mapName, mapSaveRequest.map_name, mapSaveRequest.description, new MapSaveAsCallback(this, responseHolder, latch, res));
            latch.await();
            result = responseHolder[0];
        } catch (Exception e) {
            return new ErrorResponse(res, e.getMessage());
        }

        return result;

    }

    public Object listMaps(Request req, Response res) {
        // Returned as is, with no error wrapping.
        return mapManager.getMaps();
    }

    public Object syncMaps(Request req, Response res) {

        // The connectivity check comes first, so an offline device gets 'No Internet access.' even
        // when sync is disabled.
        if (!DragonflySdkUtils.isAvailable())
            return new ErrorResponse(res, "No Internet access.");

        if (!mapManager.getSettings().isMapSyncEnabled()) {
            return new ErrorResponse(res, "SYNC disabled by configuration");
        }

        // startSync receives the raw request and response and builds the reply itself.
        return mapManager.startSync(req, res);
    }

    public Object cancelSync(Request req, Response res) {
        return mapManager.cancelSync(req, res);

    }

    public Object getSyncStatus(Request req, Response res) {
        return mapManager.getSyncStatus(req, res);

    }

    public Object fetchRemoteMaps(Request req, Response res) {

        if (!DragonflySdkUtils.isAvailable())
            return new ErrorResponse(res, "No Internet access.");

        Object result = null;

        try {
            final CountDownLatch latch = new CountDownLatch(1);
            final Object[] responseHolder = new Object[1];
            responseHolder[0] = null;
            // On success MapListReceiver makes the fetched list itself the response body; on
            // failure it makes an ErrorResponse.
            mapManager.fetchMapList(new MapListReceiver(this, responseHolder, latch, res));
            latch.await();
            result = responseHolder[0];
        } catch (Exception e) {
            return new ErrorResponse(res, e.getMessage());
        }

        return result;
    }


    public Object fetchMapDelta(Request req, Response res) {

        if (!DragonflySdkUtils.isAvailable())
            return new ErrorResponse(res, "No Internet access.");

        Object result = null;

        try {
            final CountDownLatch latch = new CountDownLatch(1);
            final Object[] responseHolder = new Object[1];
            responseHolder[0] = null;
            // Nothing from the request is used; the delta object stored by MapDeltaReceiver is
            // returned unchanged.
            mapManager.fetchMapDelta(new MapDeltaReceiver(this, responseHolder, latch, res));
            latch.await();
            result = responseHolder[0];
        } catch (Exception e) {
            return new ErrorResponse(res, e.getMessage());
        }

        return result;
    }

    public Object deleteMap(Request req, Response res) {
        String mapName = req.params(":map_name");

        Object result;

        if (DragonflySdkUtils.isNullOrEmpty(mapName))
            return new ErrorResponse(res, "Map name must not be empty");

        try {
            final CountDownLatch latch = new CountDownLatch(1);
            final Object[] responseHolder = new Object[1];
            responseHolder[0] = null;
            // Only the empty check guards the name here; any other rejection arrives as the
            // controller's onError message.
            mapManager.deleteMap(mapName, new MapDeleteCallback(this, responseHolder, latch, res));
            latch.await();
            result = responseHolder[0];
        } catch (Exception e) {
            return new ErrorResponse(res, e.getMessage());
        }

        return result;

    }
}
