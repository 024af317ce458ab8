/*
 * Serves reading and writing the app configuration. A posted body is schema-checked, parsed and
 * applied through the app. On success the reply is the configuration read back from the app, so it
 * shows what was stored rather than what was sent.
 */
package com.pellenor.dragonfly2.sdk.requests;

import com.pellenor.dragonfly2.DragonflyApp;
import com.pellenor.dragonfly2.sdk.DragonflySdkUtils;
import com.pellenor.dragonfly2.sdk.responses.ErrorResponse;
import com.google.gson.Gson;

import spark.Request;
import spark.Response;

public class ConfigRequestHandler {

	private DragonflyApp app;
	private Gson gson;

	public ConfigRequestHandler(DragonflyApp app, Gson gson) {
		this.app = app;
		this.gson = gson;
	}

	public Object postConfig(Request request, Response response) {
		// Let's check the JSON object first
        ErrorResponse result = DragonflySdkUtils.validateJson(response, request.body(), "app_config_request_schema", false);
        // A non-null result means validation failed and already holds the error response.
        if (result != null) {
            return result;
        }
		try {
			ConfigRequestResponse configuration = gson.fromJson(request.body(), ConfigRequestResponse.class);
			
			if (app.applyConfig(configuration)) {
				return this.getConfig(request, response);
			} else {
				return new ErrorResponse(response, "Could not store configuration");
			}
		} catch (Exception e) {
	        // Parse or apply exceptions become an error response carrying the exception message.
	        return new ErrorResponse(response, e.getMessage());
	    }
	}

	public Object getConfig(Request request, Response response) {
		try {
			ConfigRequestResponse result = app.getConfig();
			// A null configuration from the app becomes an error response instead of an empty
			// body.
			if (result != null) {
				return result;
			} else {
				return new ErrorResponse(response, "Could not load config");
			}
		} catch (Exception e) {
	        return new ErrorResponse(response, e.getMessage());
	    }
	}
}
