package com.pellenor.dragonfly2.sdk.responses;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The sync actions per map name, grouped by where the map exists (see MapManager.computeDeltas).
 */
public class MapDeltaResponse {

	public Map<String, List<String>> clientOnly = new HashMap<String, List<String>>();
	public Map<String, List<String>> serverOnly = new HashMap<String, List<String>>();
	public Map<String, List<String>> clientAndServer = new HashMap<String, List<String>>();
	/**
	 * status stays null unless set; by default Gson leaves null fields out of the JSON.
	 */
	public String status;
}
