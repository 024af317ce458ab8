/*
 * Metric result of a WGS84 conversion, x and y taken from the native pair.
 */
package com.pellenor.dragonfly2.sdk.requests;

public class CoordinateConversionResponseMetric {

	public Double x;
	public Double y;
	
}
