/*
 * Connects two callbacks. The map list from the server is indexed by name and compared by
 * MapManager.computeDeltas with the manager's local maps, and the delta or an error goes on to the
 * MapDeltaCallback.
 */
package com.pellenor.dragonfly2.sdk;

import java.util.HashMap;
import java.util.List;

/**
 * Turns the server's map list into a map delta against the local maps (see fetchMapDelta).
 */
class DeltaFetchTask implements MapListCallback {
	final MapManager manager;
	final MapDeltaCallback callback;

	DeltaFetchTask(MapManager manager, MapDeltaCallback callback) {
		this.manager = manager;
		this.callback = callback;
	}

	@Override
	public void onMapList(List<DragonflyMap> mapList) {
		HashMap<String, DragonflyMap> remoteMaps = new HashMap<String, DragonflyMap>();
		for (DragonflyMap m : mapList) {
			// Maps are keyed by map_name, so for duplicate names the later entry in the list wins.
			remoteMaps.put(m.map_name, m);
		}
		try {
			callback.onDelta(manager.computeDeltas(manager.maps, remoteMaps));
		} catch (Exception e) {
			callback.onError("Could not compute map delta: " + e.toString());
		}
	}

	@Override
	public void onError(String errorMessage) {
		callback.onError(errorMessage);
	}
}
