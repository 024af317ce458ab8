/*
 * Exposes add, get, list, delete and edit endpoints for metric reference points, each given as x,
 * y, z and a level id, by forwarding to static native methods on Dragonfly. Add and edit validate
 * the body against a JSON schema, parse it with Gson and report a native failure as an
 * ErrorResponse that says positioning must be running. Get, delete and edit first parse the
 * numeric id path parameter.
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

public class MetricReferencePointRoutes {

    private Gson gson;

    public MetricReferencePointRoutes(DragonflyApp app, Gson gson) {
        this.gson = gson;
    }

    public Object addMetricReferencePoint(Request req, Response res) {
        ErrorResponse err = DragonflySdkUtils.validateJson(res, req.body(), "metric_reference_point_request_schema", false);

        if (err != null)
            return err;

        try {
            MetricReferencePointRequestResponse mrpr = gson.fromJson(req.body(), MetricReferencePointRequestResponse.class);
            // refLng is passed through with the coordinates; a return of -1 is treated as failure,
            // and any other value is the new id, returned as the response body.
            int pointId = Dragonfly.nAddMetricReferencePoint(mrpr.x, mrpr.y, mrpr.z, mrpr.levelId, mrpr.refLng);
            if (pointId != -1) {
                return pointId;
            } else {
                return new ErrorResponse(res, "Could not add metric reference point. Positioning must be running and your device must be in 'Positioning' state.");
            }
        } catch (Exception e) {
            // toString includes the exception class name, so a Gson parse error reports its type
            // along with its message.
            return new ErrorResponse(res, e.toString());
        }
    }

    public Object getMetricReferencePoint(Request req, Response res) {
        Integer id = null;
        try {
            // parseInt throws NumberFormatException for null, empty or non-numeric text, which
            // leaves id null; for example '12a' produces "Invalid id '12a'".
            id = Integer.parseInt(req.params(":id"));
        } catch (Exception e) {
            // ignore
        }

        if (id == null)
            return new ErrorResponse(res, "Invalid id '" + req.params(":id") + "'");

        double[] mrp = Dragonfly.nGetMetricReferencePoint(id);
        // Only a four-element array counts as found: x, y, z and then the level id as a double;
        // any other length is reported as no data.
        if (mrp.length == 4) {
            MetricReferencePointRequestResponse mpr = new MetricReferencePointRequestResponse();
            mpr.x = mrp[0];
            mpr.y = mrp[1];
            mpr.z = mrp[2];
            // The level is truncated toward zero, so 2.0 becomes 2; refLng is not set here.
            mpr.levelId = Double.valueOf(mrp[3]).intValue();
            return mpr;
        } else {
            return new ErrorResponse(res, "No metric reference point data for id " + id);
        }
    }

    public Object getReferencePoints(Request req, Response res) {
        // Returns the native listing unchanged.
        return Dragonfly.nGetReferencesPoints();
    }

    public Object deleteMetricReferencePoint(Request req, Response res) {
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

    public Object editMetricReferencePoint(Request req, Response res) {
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

        ErrorResponse err = DragonflySdkUtils.validateJson(res, req.body(), "metric_reference_point_request_schema", false);

        if (err != null)
            return err;

        try {
            MetricReferencePointRequestResponse mrpr = gson.fromJson(req.body(), MetricReferencePointRequestResponse.class);

            // A false return is the only failure signal from the native edit.
            if (Dragonfly.nEditMetricReferencePoint(id, mrpr.x, mrpr.y, mrpr.z, mrpr.levelId, mrpr.refLng)) {
                return new SuccessResponse();
            } else {
                return new ErrorResponse(res, "Could not edit metric reference point. Positioning must be running and your device must be in 'Positioning' state.");
            }
        } catch (Exception e) {
            // Catches Gson parse errors and anything the native edit throws.
            return new ErrorResponse(res, e.toString());
        }

    }
}
