/*
 * Request body giving a map name and description for a save.
 */
package com.pellenor.dragonfly2.sdk.requests;

public class MapSaveRequest {

	public String map_name;
	public String description;

}
