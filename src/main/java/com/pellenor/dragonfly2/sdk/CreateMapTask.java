/*
 * Runs on its own thread from MapManager.createOrUpdateMap. It creates an entry owned by the
 * session's user and device, or bumps the version of an existing entry, then makes it the current
 * map and saves the map list.
 */
package com.pellenor.dragonfly2.sdk;

class CreateMapTask implements Runnable {
	final String mapName;
	final String description;
	final CompletionCallback callback;
	final MapManager manager;
	
	CreateMapTask(MapManager manager, String mapName, String description, CompletionCallback callback) {
		this.manager = manager;
		this.mapName = mapName;
		this.description = description;
		this.callback = callback;
	}

	@Override
	public void run() {
		DragonflyMap map = manager.maps.get(mapName);
		if (map == null) {
			map = new DragonflyMap(mapName, description, manager.session.getSiteUsername(), manager.session.getDeviceId());
			manager.maps.put(map.map_name, map);
		}
		else {
			map.incrementVersionAndUpdateTimestamp();
			map.description = description;
		}
		// currentMap is set and saveMapList is called before onSuccess.
		manager.currentMap = map.map_name;
		manager.saveMapList();
		callback.onSuccess();
	}
}
