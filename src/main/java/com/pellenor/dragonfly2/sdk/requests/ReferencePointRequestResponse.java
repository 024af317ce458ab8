/*
 * Geographic reference point as latitude, longitude, altitude and level id, each nullable.
 */
package com.pellenor.dragonfly2.sdk.requests;

public class ReferencePointRequestResponse {

	public Double latitude;
	public Double longitude;
	public Double altitude;
	public Integer levelId;

}
