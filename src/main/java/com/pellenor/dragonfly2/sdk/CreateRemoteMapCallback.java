/*
 * Completion callback for a map upload during doSync. On success it marks the local entry as
 * status 1 and saves the list; on error it sets syncFailed.
 */
package com.pellenor.dragonfly2.sdk;

class CreateRemoteMapCallback implements CompletionCallback {
	final String mapName; 
	final MapManager manager;
	
	CreateRemoteMapCallback(MapManager manager, String mapName) {
		this.manager = manager;
		this.mapName = mapName;
	}
	
	@Override
	public void onSuccess() {
		DragonflyMap curMap = manager.maps.get(mapName);
		curMap.status = 1;
		manager.saveMapList();
		// Counting down releases doSync, which awaits this latch before its next step.
		manager.syncLatch.countDown();
	}

	@Override
	public void onError(String errorMessage) {
		MapManager.syncFailed = true;
		DragonflySdkUtils.defaultLogger.error("Create remote map '" + mapName + "' failed: " + errorMessage);
		manager.syncLatch.countDown();
	}
}
