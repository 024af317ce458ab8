/*
 * Builds and runs the local HTTP API on Spark's static server. The constructor sets up websockets,
 * the port, optional TLS and static files, installs global before and after filters, then maps the
 * routes under /api/v1, where each handler delegates to DragonflyApp, the shared calibration
 * handler or a per-route helper object. The global before filter marks each request unhandled
 * unless its path starts with /websockets, the /api/v1 filter marks it handled once authentication
 * passes, and the after filter redirects anything still unhandled to /index.html. One
 * pretty-printing Gson instance serialises bodies for the helpers, and stop() shuts Spark down and
 * releases the calibration handler.
 */
package com.pellenor.dragonfly2;

import com.pellenor.dragonfly2.sdk.CameraDiscovery;
import com.pellenor.dragonfly2.sdk.DragonflySdkUtils;
import com.pellenor.dragonfly2.sdk.SoftwareUpdateChecker.VersionInfo;
import com.pellenor.dragonfly2.sdk.StatusWebsocket;
import com.pellenor.dragonfly2.sdk.WebRTCWebsocket;
import com.pellenor.dragonfly2.sdk.requests.CalibrationRequestHandler;
import com.pellenor.dragonfly2.sdk.requests.CenterFloorplanInfoRequest;
import com.pellenor.dragonfly2.sdk.requests.ConfigRequestHandler;
import com.pellenor.dragonfly2.sdk.requests.CoordinateConversionHandler;
import com.pellenor.dragonfly2.sdk.requests.JsonStoreRoutes;
import com.pellenor.dragonfly2.sdk.requests.MapRoutes;
import com.pellenor.dragonfly2.sdk.requests.MetricReferencePointRoutes;
import com.pellenor.dragonfly2.sdk.requests.ReferencePointRoutes;
import com.pellenor.dragonfly2.sdk.responses.ErrorResponse;
import com.pellenor.dragonfly2.sdk.responses.JsonTransformer;
import com.pellenor.dragonfly2.sdk.responses.SuccessResponse;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.util.Arrays;
import java.util.Base64;

import spark.Request;
import spark.Response;
import spark.Spark;

import static spark.Spark.*;

class WebServer {
    private DragonflyApp app;
    /**
     * Shared with every route helper built in the constructor, and used directly for the 401 body
     * and the snapshot error, so all JSON output is formatted the same way.
     */
    private Gson gson = new GsonBuilder().setPrettyPrinting().create();
    /**
     * Created in the constructor, used by all five calibration routes, and released and nulled by
     * stop() so that a second stop does not release it again.
     */
    private CalibrationRequestHandler calibration = null;

    public void stop() {
        Spark.stop();
        if (calibration != null) {
            calibration.release();
            calibration = null;
        }
    }

    private void applyCorsHeaders(Request request, Response response) {
        // Setting handled to true keeps the after filter from redirecting this API response to
        // /index.html; entryTime stores the arrival time in epoch milliseconds as a request
        // attribute.
        request.attribute("handled", true);
        request.attribute("entryTime", System.currentTimeMillis());

        // JSON is the default type; routes that return other content, such as the snapshot,
        // encrypt and OPTIONS handlers, override it afterwards.
        response.type("application/json");
        // Any origin may call, using the listed methods and request headers.
        response.header("Access-Control-Allow-Origin", "*");
        response.header("Access-Control-Allow-Methods", "GET, PUT, POST, PATCH, DELETE, OPTIONS");
        response.header("Access-Control-Allow-Headers", "accept, accept-language, authorization, origin, content-type, x-requested-with");
    }

    /**
     * Returns true for OPTIONS or for a Basic header whose user matches
     * DragonflyConfig.SITE_USERNAME and whose password matches SITE_PASSWORD; anything else,
     * including other schemes and a missing header, yields false.
     */
    private boolean isAuthorized(Request request, Response response) {
        if ("OPTIONS".equalsIgnoreCase(request.raw().getMethod())) {
            return true; // No authorization for OPTIONS requests
        }

        String authorizationHeader = request.headers("Authorization");
        if (authorizationHeader != null && authorizationHeader.startsWith("Basic")) {
            String credentials;
            try {
                // The substring skips the five scheme letters and the following space, so "Basic
                // abc" leaves "abc"; a bare "Basic" header throws IndexOutOfBoundsException and is
                // refused.
                String base64Credentials = authorizationHeader.substring("Basic".length() + 1);
                // The decoded bytes become a String in the platform default charset; text that is
                // not base64 throws IllegalArgumentException and is refused.
                credentials = new String(Base64.getDecoder().decode(base64Credentials.getBytes()));
            } catch (IndexOutOfBoundsException | IllegalArgumentException e) {
                return false; // Scheme name alone, or not base64
            }

            // An empty decoded string skips straight to the final false.
            if (!DragonflySdkUtils.isNullOrEmpty(credentials)) {
                // The password is all that follows the first colon, colons included.
                String[] values = credentials.split(":", 2);
                // The user name is compared ignoring case and the password exactly; for example,
                // decoded "admin:a:b" splits into "admin" and "a:b", so the configured password
                // must be "a:b".
                if ((values.length >= 1) && (values[0].equalsIgnoreCase(DragonflyConfig.SITE_USERNAME))) {
                    if (values.length >= 2) {
                        return values[1].equals(DragonflyConfig.SITE_PASSWORD);
                    } else {
                        // With no colon at all, the user name alone is accepted only when the
                        // configured password is null or empty.
                        return DragonflySdkUtils.isNullOrEmpty(DragonflyConfig.SITE_PASSWORD);
                    }
                } else {
                    return false; // Username does not match
                }
            }
        }

        return false; // No authorization header or invalid credentials
    }

    WebServer(DragonflyApp app) {
        this.app = app;
        // The calibration handler is built from the SDK config before any route refers to it
        // through the method references below.
        calibration = new CalibrationRequestHandler(gson, app.getDragonfly().getConfig());

        // Initialize websockets
        if (DragonflyConfig.WEBSERVER_WEBSOCKETS_ENABLED) {
            // Spark requires websocket routes to be declared before any HTTP route or filter, so
            // these come first.
            webSocket("/websockets/status", StatusWebsocket.class);
            webSocket("/websockets/webrtc", WebRTCWebsocket.class);
        }

        // Port, optional SSL and embedded static resources
        port(DragonflyConfig.WEBSERVER_PORT);
        // Port and TLS settings must be in place before the first route or filter starts the
        // embedded server; the keystore password is kept encrypted in the config and decrypted
        // here, and no truststore is given.
        if (DragonflyConfig.WEBSERVER_SSL_SUPPORTED) {
            secure(DragonflyConfig.WEBSERVER_KEYSTORE_FILE, DragonflySdkUtils.decrypt(DragonflyConfig.WEBSERVER_KEYSTORE_PASSWORD), null, null);
        }
        // Serves files from the /web folder on the classpath.
        staticFileLocation("/web");
        // Failures while the embedded server starts go to LaunchErrorHandler, which logs them and
        // exits the process.
        initExceptionHandler(new LaunchErrorHandler(this));

        // Runs for every request: websocket paths are marked handled so the after filter leaves
        // them alone, and everything else stays unhandled until the /api/v1 filter marks it.
        before((request, response) -> {
            if (request.pathInfo().startsWith("/websockets")) {
                request.attribute("handled", true);
            } else {
                request.attribute("handled", false);
            }
        });

        after((request, response) -> {
            // Any request still marked unhandled at this point is redirected to /index.html.
            if (!Boolean.parseBoolean(request.attribute("handled").toString()))
                response.redirect("/index.html");

            // Spark compresses the body itself when the response carries Content-Encoding gzip, so
            // setting the header is enough; OPTIONS replies are left uncompressed.
            if ((request.headers("Accept-Encoding") != null) &&
                    (!"OPTIONS".equalsIgnoreCase(request.raw().getMethod())) &&
                    (request.headers("Accept-Encoding").toLowerCase().contains("gzip"))) {
                response.header("Content-Encoding", "gzip");
            }
        });

        path("/api/v1", () -> {
            before("/*", (request, response) -> {
                // Authenticate all requests except those from localhost
                if (DragonflyConfig.WEBSERVER_AUTHENTICATION_REQUIRED &&
                        !request.ip().equals("0:0:0:0:0:0:0:1") &&
                        !request.ip().equals("127.0.0.1") &&
                        !isAuthorized(request, response)) {
                    response.type("application/json");
                    halt(401, gson.toJson(new ErrorResponse("Not authenticated")));
                }

                // Reached only by authorised or local requests; it marks them handled and adds the
                // JSON type and CORS headers to the route that follows.
                applyCorsHeaders(request, response);
            });

            // Answers CORS preflight for any API path with an empty body; the before filter has
            // already let OPTIONS through isAuthorized and added the CORS headers.
            options("/*", (request, response) -> {
                response.type("text/html");
                return "";
            });

            path("/calibration", () -> {
                // All five calibration routes call methods on the same calibration handler
                // instance, the one stop() releases.
                put("/start", calibration::startCalibration, new JsonTransformer());
                put("/stop", calibration::stopCalibration, new JsonTransformer());
                put("/calibrate", calibration::calibrate, new JsonTransformer());
                put("/snapshot", calibration::addSnapshot, new JsonTransformer());
                put("/flipview", calibration::flipView, new JsonTransformer());
            });

            path("/positioning", () -> {
                put("/start", (request, response) -> {
                    // parseBoolean is true only for "true" in any case, so a missing dontmap
                    // passes false; the mode is applied before the body is parsed, so it stays set
                    // even when the origins are rejected.
                    boolean dontmap = Boolean.parseBoolean(request.queryParams("dontmap"));
                    app.setLocalizationOnlyMode(dontmap);
                    String body = request.body();
                    // An empty body leaves the app's origins as they are and goes straight to
                    // starting positioning.
                    if (!DragonflySdkUtils.isNullOrEmpty(body)) {
                        try {
                            CenterFloorplanInfoRequest[] coords = gson.fromJson(body, CenterFloorplanInfoRequest[].class);
                            // Each origin takes five consecutive doubles in the order levelId,
                            // longitude, altitude, latitude, rotation; two entries give ten
                            // values, with the second entry at indices 5 to 9.
                            double[] values = new double[5 * coords.length];
                            int idx = 0;
                            for (CenterFloorplanInfoRequest coord : coords) {
                                values[idx * 5 + 0] = coord.levelId;
                                values[idx * 5 + 1] = coord.origin_lng;
                                values[idx * 5 + 2] = coord.origin_alt;
                                values[idx * 5 + 3] = coord.origin_lat;
                                values[idx * 5 + 4] = coord.rotation;
                                ++idx;
                            }
                            // The old origins are cleared before the new set is applied.
                            app.clearOrigins();
                            app.setOrigins(values);
                            DragonflySdkUtils.defaultLogger.trace(DragonflyConfig.APP_NAME + ": setOrigins(" + Arrays.toString(values));
                        } catch (Exception ex) {
                            // A failure in decoding or applying, including a JSON null body that
                            // Gson turns into a null array, returns this error and positioning is
                            // not started.
                            DragonflySdkUtils.defaultLogger.error(DragonflyConfig.APP_NAME + ": Could not decode or apply setOrigins() parameters provided. Parameters ignored. (" + body + "), exception " + ex.toString());
                            return new ErrorResponse(response, "Could not decode or apply the origins given; they were ignored.");
                        }
                    }
                    // startPositioning returns null on success and otherwise the reason text,
                    // which is sent back as the error.
                    String statusText = app.startPositioning();
                    if (statusText == null) {
                        return new SuccessResponse();
                    } else {
                        return new ErrorResponse(response, statusText);
                    }
                }, new JsonTransformer());
                put("/stop", (request, response) -> {
                    app.stopPositioning();
                    return new SuccessResponse();
                }, new JsonTransformer());
            });

            path("/maps", () -> {
                // Each map route gets its own MapRoutes over the same map controller and Gson;
                // POST with no name saves, while GET, DELETE and PUT take the map name from the
                // path.
                MapRoutes save_map = new MapRoutes(app.getMapController(), gson);
                post("", (request, response) -> save_map.saveMap(request, response), new JsonTransformer());

                MapRoutes load_map = new MapRoutes(app.getMapController(), gson);
                get("/:map_name", (request, response) -> load_map.loadMap(request, response), new JsonTransformer());

                MapRoutes delete_map = new MapRoutes(app.getMapController(), gson);
                delete("/:map_name", (request, response) -> delete_map.deleteMap(request, response), new JsonTransformer());

                MapRoutes save_map_as = new MapRoutes(app.getMapController(), gson);
                put("/:map_name", (request, response) -> save_map_as.saveMapAs(request, response), new JsonTransformer());
            });

            // Map management
            path("/manage/maps", () -> {
                MapRoutes clear_local_maps = new MapRoutes(app.getMapController(), gson);
                put("/reset", (request, response) -> clear_local_maps.clearMaps(request, response), new JsonTransformer());

                MapRoutes local_maps_list = new MapRoutes(app.getMapController(), gson);
                get("/list", (request, response) -> local_maps_list.listMaps(request, response), new JsonTransformer());

                MapRoutes remote_maps_list = new MapRoutes(app.getMapController(), gson);
                get("/list/server", (request, response) -> remote_maps_list.fetchRemoteMaps(request, response), new JsonTransformer());

                MapRoutes map_delta_list = new MapRoutes(app.getMapController(), gson);
                get("/list/deltas", (request, response) -> map_delta_list.fetchMapDelta(request, response), new JsonTransformer());

                // POST /sync starts a sync, GET /sync and GET /sync/:id both report status through
                // getSyncStatus, and DELETE /sync/:id cancels.
                MapRoutes do_map_sync = new MapRoutes(app.getMapController(), gson);
                post("/sync", (request, response) -> do_map_sync.syncMaps(request, response), new JsonTransformer());

                MapRoutes sync_status = new MapRoutes(app.getMapController(), gson);
                get("/sync", (request, response) -> sync_status.getSyncStatus(request, response), new JsonTransformer());

                MapRoutes sync_status_by_id = new MapRoutes(app.getMapController(), gson);
                get("/sync/:id", (request, response) -> sync_status_by_id.getSyncStatus(request, response), new JsonTransformer());

                MapRoutes cancel_sync = new MapRoutes(app.getMapController(), gson);
                delete("/sync/:id", (request, response) -> cancel_sync.cancelSync(request, response), new JsonTransformer());

                path("/markers", () -> {
                    // Reference markers and metric markers follow the same pattern: one helper per
                    // verb, each built over the app and the shared Gson, with :id picking a single
                    // marker.
                    ReferencePointRoutes mark_ref_point = new ReferencePointRoutes(app, gson);
                    post("", (request, response) -> mark_ref_point.addReferencePoint(request, response), new JsonTransformer());

                    ReferencePointRoutes ref_points = new ReferencePointRoutes(app, gson);
                    get("", (request, response) -> ref_points.getReferencePoints(request, response), new JsonTransformer());

                    ReferencePointRoutes ref_point = new ReferencePointRoutes(app, gson);
                    get("/:id", (request, response) -> ref_point.getReferencePoint(request, response), new JsonTransformer());

                    ReferencePointRoutes delete_ref_point = new ReferencePointRoutes(app, gson);
                    delete("/:id", (request, response) -> delete_ref_point.deleteReferencePoint(request, response), new JsonTransformer());

                    ReferencePointRoutes update_ref_point = new ReferencePointRoutes(app, gson);
                    put("/:id", (request, response) -> update_ref_point.editReferencePoint(request, response), new JsonTransformer());
                });

                path("/metricmarkers", () -> {
                    MetricReferencePointRoutes mark_ref_point = new MetricReferencePointRoutes(app, gson);
                    post("", (request, response) -> mark_ref_point.addMetricReferencePoint(request, response), new JsonTransformer());

                    MetricReferencePointRoutes ref_points = new MetricReferencePointRoutes(app, gson);
                    get("", (request, response) -> ref_points.getReferencePoints(request, response), new JsonTransformer());

                    MetricReferencePointRoutes ref_point = new MetricReferencePointRoutes(app, gson);
                    get("/:id", (request, response) -> ref_point.getMetricReferencePoint(request, response), new JsonTransformer());

                    MetricReferencePointRoutes delete_ref_point = new MetricReferencePointRoutes(app, gson);
                    delete("/:id", (request, response) -> delete_ref_point.deleteMetricReferencePoint(request, response), new JsonTransformer());

                    MetricReferencePointRoutes update_ref_point = new MetricReferencePointRoutes(app, gson);
                    put("/:id", (request, response) -> update_ref_point.editMetricReferencePoint(request, response), new JsonTransformer());
                });

                get("/mappoints", (request, response) -> {
                    // Map points are returned only when the app's map calibration method is 0; any
                    // other method gets an error response.
                    if (app.getMapCalibrationMethod() != 0)
                        return new ErrorResponse(response, "This API is available only if MAP_CALIBRATION_METHOD is configured to 0");

                    return app.getMapPoints();
                }, new JsonTransformer());
            });

            path("/utils", () -> {
                get("/snapshot", (request, response) -> {
                    // Without a JsonTransformer the return value is written as is: JPEG bytes on
                    // success, or, on failure, an ErrorResponse that Gson turns into JSON here
                    // under the default JSON type.
                    boolean frominput = Boolean.parseBoolean(request.queryParams("frominput"));
                    byte[] image_bytes = app.takeSnapshot(frominput);
                    if (image_bytes == null) {
                        return gson.toJson(new ErrorResponse(response, "Could not create snapshot"));
                    }

                    response.type("image/jpeg");
                    return image_bytes;
                });

                get("/status", (request, response) -> {
                    return app.getStatus();
                }, new JsonTransformer());

                get("/errors", (request, response) -> {
                    return app.getErrors();
                }, new JsonTransformer());

                get("/depthprediction", (request, response) -> {
                    return app.getFeatures();
                }, new JsonTransformer());

                get("/updateinfo", (request, response) -> {
                    VersionInfo updates = app.getVersionInfo();
                    if (updates != null) {
                        return updates;
                    } else {
                        // When no update info is available, the reply is 304 with a null body.
                        response.status(304); // not modified;
                        return null;
                    }
                }, new JsonTransformer());

                path("/scribble/:site_id/:key", () -> {
                    // The site_id and key path parameters are read by JsonStoreRoutes; read, write
                    // and delete each get their own instance.
                    JsonStoreRoutes json_scribble_read_routes = new JsonStoreRoutes(gson);
                    get("", (request, response) -> json_scribble_read_routes.getKey(request, response), new JsonTransformer());

                    JsonStoreRoutes json_scribble_write_routes = new JsonStoreRoutes(gson);
                    put("", (request, response) -> json_scribble_write_routes.saveKey(request, response), new JsonTransformer());

                    JsonStoreRoutes json_scribble_delete_routes = new JsonStoreRoutes(gson);
                    delete("", (request, response) -> json_scribble_delete_routes.deleteKey(request, response), new JsonTransformer());
                });

                path("/convert", () -> {
                    // The conversion routes take latitude and longitude, or x and y, plus a
                    // reference longitude from the path.
                    CoordinateConversionHandler wgs84_to_metric = new CoordinateConversionHandler();
                    get("/wgs84/:lat/:lng/:refLng", (request, response) -> wgs84_to_metric.wgs84ToMetric(request, response), new JsonTransformer());

                    CoordinateConversionHandler metric_to_wgs84 = new CoordinateConversionHandler();
                    get("/metric/:x/:y/:refLng", (request, response) -> metric_to_wgs84.metricToWgs84(request, response), new JsonTransformer());
                });

                path("/demo", () -> {
                    // Both demo routes go through app.handleDemoRequest, and the boolean picks
                    // start or stop; only the start path carries a levelId parameter.
                    put("/start/:levelId", (request, response) -> app.handleDemoRequest(request, response, true), new JsonTransformer());
                    put("/stop", (request, response) -> app.handleDemoRequest(request, response, false), new JsonTransformer());
                });

                get("/cameras", (request, response) -> CameraDiscovery.listCameras(), new JsonTransformer());
                get("/encrypt", (request, response) -> {
                    // Returns the encrypted form of the value query parameter as a text/html body,
                    // using the same encrypt call ConfigDialog applies to SITE_PASSWORD.
                    response.type("text/html");
                    return DragonflySdkUtils.encrypt(request.queryParams("value"));
                });

                get("/calibrationfiles", (request, response) -> {
                    return DragonflySdkUtils.listConfigFiles();
                }, new JsonTransformer());

                path("/config", () -> {
                    // PUT writes and GET reads the configuration through two separate
                    // ConfigRequestHandler instances over the same app.
                    ConfigRequestHandler config_write = new ConfigRequestHandler(app, gson);
                    put("", (request, response) -> {
                        return config_write.postConfig(request, response);
                    }, new JsonTransformer());

                    ConfigRequestHandler config_read = new ConfigRequestHandler(app, gson);
                    get("", (request, response) -> {
                        return config_read.getConfig(request, response);
                    }, new JsonTransformer());
                });

                put("/restart", (request, response) -> {
                    // scheduleRelaunch returns false when the restart cannot be scheduled, and the
                    // error text ties that to the app not running from a JAR.
                    if (app.scheduleRelaunch())
                        return new SuccessResponse();
                    else
                        return new ErrorResponse(response, "Could not perform restart, Java app probably not launched as JAR");
                }, new JsonTransformer());

                put("/terminate", (request, response) -> {
                    // Success here means scheduleExit accepted the request; false gives a generic
                    // error.
                    if (app.scheduleExit())
                        return new SuccessResponse();
                    else
                        return new ErrorResponse(response, "Could not terminate app");
                }, new JsonTransformer());
            });
        });
    }
}
