/*
 * Completion callback for a map download during doSync. On success it puts the server's entry into
 * the local list with status 1 and saves the list; on error it sets syncFailed.
 */
package com.pellenor.dragonfly2.sdk;

import java.util.Map;

class MapDownloadCallback implements CompletionCallback {
	final Map remoteMaps;
	final String mapName;
	final MapManager manager;
	
	MapDownloadCallback(MapManager manager, Map remoteMaps, String mapName) {
		this.manager = manager;
		this.remoteMaps = remoteMaps;
		this.mapName = mapName;
	}
	
	@Override
	public void onSuccess() {
		// remoteMaps is the name-keyed server list built in doSync, so the local entry takes the
		// server's metadata, including its version.
		DragonflyMap curRemoteMap = (DragonflyMap) remoteMaps.get(mapName);
		curRemoteMap.status = 1;
		manager.maps.put(mapName, curRemoteMap);
		manager.saveMapList();
		manager.syncLatch.countDown();
	}

	@Override
	public void onError(String errorMessage) {
		MapManager.syncFailed = true;
		DragonflySdkUtils.defaultLogger.error("Download remote map '" + mapName + "' failed: " + errorMessage);
		manager.syncLatch.countDown();
	}
}
