/*
 * Metric reference point with x, y, z, level id and reference longitude, each nullable.
 */
package com.pellenor.dragonfly2.sdk.requests;

public class MetricReferencePointRequestResponse {

	public Double x;
	public Double y;
	public Double z;
	public Integer levelId;
	public Double refLng;

}
