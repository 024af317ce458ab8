/*
 * Reacts to every watched file event, whatever its kind or path, by fetching map deltas and
 * pushing them through a DeltaPushCallback.
 */
package com.pellenor.dragonfly2.sdk;

import java.nio.file.WatchEvent;

class WatcherListener implements FileEventListener {
	final MapManager manager;
	
	WatcherListener(MapManager manager) {
		this.manager = manager;
	}
	
	@Override
	public void onFileEvent(WatchEvent.Kind type, String path) { // fetch deltas for push
		manager.fetchMapDelta(new DeltaPushCallback(this));
	}
}
