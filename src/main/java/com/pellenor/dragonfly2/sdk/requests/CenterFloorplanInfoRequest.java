/*
 * Carries a level id with origin latitude, longitude, altitude and a rotation, each nullable.
 */
package com.pellenor.dragonfly2.sdk.requests;

public class CenterFloorplanInfoRequest {

	public Integer levelId;
	public Double origin_lat;
	public Double origin_lng;
	public Double origin_alt;
	public Double rotation;

}
