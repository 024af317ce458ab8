/*
 * Runs on its own thread from MapManager.deleteMap. It removes a map's .osm file and its list
 * entry, clears currentMap if it named this map, then saves the map list.
 */
package com.pellenor.dragonfly2.sdk;

import java.io.File;

class DeleteMapTask implements Runnable {
	final String mapName;
	final CompletionCallback callback;
	final MapManager manager;
	
	DeleteMapTask(MapManager manager, String mapName, CompletionCallback callback) {
		this.manager = manager;
		this.mapName = mapName;
		this.callback = callback;
	}
	
	@Override
	public void run() {
		// A missing entry and a missing file both give the same error; when only the file is
		// missing, the entry stays in the list.
		if (!manager.maps.containsKey(mapName)) {
			callback.onError("Map \"" + mapName + "\" doesn't exist.");
			return;
		}
		DragonflyMap map = manager.maps.get(mapName);
		String filePath = manager.getMapFilePath(mapName);
		File oldFile = new File(filePath);
		if (oldFile.exists()) {
			oldFile.delete();
			// Deleting the current map clears currentMap.
			manager.currentMap = map.map_name.equals(manager.currentMap) ? ApiEndpoints.emptyValue : manager.currentMap;
			manager.maps.remove(map.map_name);
			manager.saveMapList();
			callback.onSuccess();
		}
		else {
			callback.onError("Map \"" + mapName + "\" doesn't exist.");
		}
	}
}
