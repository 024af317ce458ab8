/*
 * Converts between WGS84 and metric x/y around a reference longitude, reading all three values
 * from the request path and delegating to native Dragonfly conversions.
 */
package com.pellenor.dragonfly2.sdk.requests;

import com.pellenor.dragonfly2.sdk.Dragonfly;
import com.pellenor.dragonfly2.sdk.responses.ErrorResponse;

import spark.Request;
import spark.Response;

public class CoordinateConversionHandler {

	public Object wgs84ToMetric(Request request, Response response) {
		Double lat = null, lng = null, refLng = null;
		// A missing or unparsable parameter is swallowed here and leaves its variable null, which
		// then yields the error response below.
		try  {
			lat = Double.parseDouble(request.params(":lat"));
			lng = Double.parseDouble(request.params(":lng"));
			refLng = Double.parseDouble(request.params(":refLng"));
		} catch (Exception e) {			
		}
		if (lat != null && lng != null && refLng != null) {
			double[] metric =  Dragonfly.nWGS84toMetric(lat, lng, refLng);
			// Only a two-element native result counts as a conversion; anything else falls through
			// to the same error.
			if (metric.length == 2) {
				CoordinateConversionResponseMetric result = new CoordinateConversionResponseMetric();
				result.x = metric[0];
				result.y = metric[1];
				return result;
			}
		}
		return new ErrorResponse(response, "Cannot convert given coordinate");
	}

	public Object metricToWgs84(Request request, Response response) {
		Double x = null, y = null, refLng = null;
		try  {
			x = Double.parseDouble(request.params(":x"));
			y = Double.parseDouble(request.params(":y"));
			refLng = Double.parseDouble(request.params(":refLng"));
		} catch (Exception e) {			
		}
		if (x != null && y != null && refLng != null) {
			double[] wgs = Dragonfly.nMetrictoWGS84(x, y, refLng);
			if (wgs.length == 2) {
				CoordinateConversionResponseWGS84 result = new CoordinateConversionResponseWGS84();
				result.lat = wgs[0];
				result.lng = wgs[1];
				return result;
			}
		}
		return new ErrorResponse(response, "Cannot convert given coordinate");	
	}
}
