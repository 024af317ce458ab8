/*
 * Completion callback for a local map deletion during doSync. Success only releases the sync
 * latch; an error sets syncFailed before the latch is released, so doSync stops after its await.
 */
package com.pellenor.dragonfly2.sdk;

class DeleteLocalMapCallback implements CompletionCallback {
	final String mapName;
	final MapManager manager;
	
	DeleteLocalMapCallback(MapManager manager, String mapName) {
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
		DragonflySdkUtils.defaultLogger.error("Delete local map '" + mapName + "' failed: " + errorMessage);
		manager.syncLatch.countDown();
	}
}
