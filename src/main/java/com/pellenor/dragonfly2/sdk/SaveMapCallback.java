package com.pellenor.dragonfly2.sdk;

/**
 * Runs after the map file is written: records the counts that were saved, then stores name and
 * description through the map manager.
 */
class SaveMapCallback implements CompletionCallback {

	final MapController owner;
	final String mapName, mapDescription;
	final CompletionCallback callback;

	SaveMapCallback(MapController m, String name, String desc, CompletionCallback c) {
		owner = m;
		mapName = name;
		mapDescription = desc;
		callback = c;
	}

	public void onSuccess() {
		// Counts are read after the save has finished, so they match the saved file.
		owner.savedMapPoints = owner.getMapPointCount();
		owner.savedKeyFrames = owner.getKeyFrameCount();
		owner.savedMarkers = owner.getMarkerCount();
		owner.dragonfly.mapManager.createOrUpdateMap(mapName, mapDescription, callback);
	}

	public void onError(String message) {
		// Errors skip the metadata step and go straight to the caller.
		callback.onError(message);
	}
}
