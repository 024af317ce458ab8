/*
 * Hands the fetched map list to doSync through the first slot of the shared results array, or sets
 * syncFailed, and then releases the sync latch.
 */
package com.pellenor.dragonfly2.sdk;

import java.util.List;

class SyncMapListCallback implements MapListCallback {
	final Object[] results;
	final MapManager manager;
	
	SyncMapListCallback(MapManager manager, Object[] res) {
		this.manager = manager;
		this.results = res;
	}

	@Override
	public void onMapList(List<DragonflyMap> mapList) {
		// The list is stored before counting down, so doSync can read it once await returns.
		results[0] = mapList;
		manager.syncLatch.countDown();
	}

	@Override
	public void onError(String errorMessage) {
		MapManager.syncFailed = true;
		manager.syncLatch.countDown();
	}

}
