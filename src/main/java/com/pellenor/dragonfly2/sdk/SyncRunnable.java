/*
 * Body of the thread started by startSync. It runs doSync, saves the map list even if the sync
 * stopped early, and logs whether the sync succeeded.
 */
package com.pellenor.dragonfly2.sdk;

class SyncRunnable implements Runnable {
	final MapManager manager;
	
	SyncRunnable(MapManager manager) {
		this.manager = manager;
	}
	
	@Override
	public void run() {
		manager.doSync();
		manager.saveMapList();
		DragonflySdkUtils.defaultLogger.info("Dragonfly2SDK: doSync: Finished, result: " + MapManager.syncSucceeded);
	}
}
