/*
 * Exposes add, get, list, delete and edit endpoints for geographic reference points, each given as
 * latitude, longitude, altitude and a level id, by forwarding to static native methods on
 * Dragonfly. Add and edit validate the body against a JSON schema, parse it with Gson and report a
 * native failure as an ErrorResponse that says positioning must be running. Get, delete and edit
 * first parse the numeric id path parameter.
 */
package com.pellenor.dragonfly2.sdk.requests;

import com.pellenor.dragonfly2.DragonflyApp;
import com.pellenor.dragonfly2.sdk.Dragonfly;
import com.pellenor.dragonfly2.sdk.DragonflySdkUtils;
import com.pellenor.dragonfly2.sdk.responses.ErrorResponse;
import com.pellenor.dragonfly2.sdk.responses.SuccessResponse;
import com.google.gson.Gson;

import spark.Request;
import spark.Response;

public class ReferencePointRoutes {

    private Gson gson;

    public ReferencePointRoutes(DragonflyApp app, Gson gson) {
        this.gson = gson;
    }

    public Object addReferencePoint(Request req, Response res) {
        ErrorResponse err = DragonflySdkUtils.validateJson(res, req.body(), "reference_point_request_schema", false);

        if (err != null)
            return err;

        try {
            ReferencePointRequestResponse rpr = gson.fromJson(req.body(), ReferencePointRequestResponse.class);
            // A return of -1 is treated as failure; any other value is the new point id and is
            // returned as the response body.
            int pointId = Dragonfly.nAddReferencePoint(rpr.latitude, rpr.longitude, rpr.altitude, rpr.levelId);
            if (pointId != -1) {
                return pointId;
            } else {
                return new ErrorResponse(res, "Could not add reference point. Positioning must be running and your device must be in 'Positioning' state.");
            }
        } catch (Exception e) {
            // toString includes the exception class name, so a Gson parse error reports its type
            // along with its message.
            return new ErrorResponse(res, e.toString());
        }
    }

    public Object getReferencePoint(Request req, Response res) {
        Integer id = null;
        try {
            // parseInt throws NumberFormatException for null, empty or non-numeric text, which
            // leaves id null; for example a missing parameter produces "Invalid id 'null'".
            id = Integer.parseInt(req.params(":id"));
        } catch (Exception e) {
            // ignore
        }

        if (id == null)
            return new ErrorResponse(res, "Invalid id '" + req.params(":id") + "'");

        double[] rp = Dragonfly.nGetReferencePoint(id);
        // Only a four-element array counts as found: latitude, longitude, altitude and then the
        // level id as a double; any other length is reported as no data.
        if (rp.length == 4) {
            ReferencePointRequestResponse rpr = new ReferencePointRequestResponse();
            rpr.latitude = rp[0];
            rpr.longitude = rp[1];
            rpr.altitude = rp[2];
            // The level is truncated toward zero, so 3.0 becomes 3.
            rpr.levelId = Double.valueOf(rp[3]).intValue();
            return rpr;
        } else {
            return new ErrorResponse(res, "No reference point data for id " + id);
        }
    }

    public Object getReferencePoints(Request req, Response res) {
        // Returns the native listing unchanged.
        return Dragonfly.nGetReferencesPoints();
    }

    public Object deleteReferencePoint(Request req, Response res) {
        Integer id = null;
        try {
            id = Integer.parseInt(req.params(":id"));
        } catch (Exception e) {
            // ignore
        }

        if (id == null)
            return new ErrorResponse(res, "Invalid id '" + req.params(":id") + "'");

        // No result from the native delete is checked, so success is returned for any parsable id.
        Dragonfly.nDeleteReferencePoint(id);
        return new SuccessResponse();
    }

    public Object editReferencePoint(Request req, Response res) {
        Integer id = null;
        try {
            id = Integer.parseInt(req.params(":id"));
        } catch (Exception e) {
            // ignore
        }

        // The id is checked before the body, so a bad id is reported even when the body is also
        // invalid.
        if (id == null)
            return new ErrorResponse(res, "Invalid id '" + req.params(":id") + "'");

        ErrorResponse err = DragonflySdkUtils.validateJson(res, req.body(), "reference_point_request_schema", false);

        if (err != null)
            return err;

        try {
            ReferencePointRequestResponse rpr = gson.fromJson(req.body(), ReferencePointRequestResponse.class);

            // A false return is the only failure signal from the native edit.
            if (Dragonfly.nEditReferencePoint(id, rpr.latitude, rpr.longitude, rpr.altitude, rpr.levelId)) {
                return new SuccessResponse();
            } else {
                return new ErrorResponse(res, "Could not edit reference point. Positioning must be running and your device must be in 'Positioning' state.");
            }
        } catch (Exception e) {
            return new ErrorResponse(res, e.toString());
        }

    }
}
