/*
 * WGS84 result of a metric conversion, latitude then longitude from the native pair.
 */
package com.pellenor.dragonfly2.sdk.requests;

public class CoordinateConversionResponseWGS84 {
	
	public Double lat;
	public Double lng;

}
