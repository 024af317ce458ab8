/*
 * Completion callback for a server map deletion during doSync. Success only releases the sync
 * latch; an error sets syncFailed before the release, so doSync stops after its await.
 */
package com.pellenor.dragonfly2.sdk;

class DeleteRemoteMapCallback implements CompletionCallback {
	final String mapName;
	final MapManager manager;
	
	DeleteRemoteMapCallback(MapManager manager, String mapName) {
		this.manager = manager;
		this.mapName = mapName;
	}
	
	@Override
	public void onSuccess() {
		manager.syncLatch.countDown();
	}

	@Override
	public void onError(String errorMessage) {
		MapManager.syncFailed = true;
		DragonflySdkUtils.defaultLogger.error("Delete remote map '" + mapName + "' failed: " + errorMessage);
		manager.syncLatch.countDown();
	}
}
