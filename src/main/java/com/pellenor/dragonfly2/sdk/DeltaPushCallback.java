/*
 * Receives the deltas fetched after a file event and pushes them through StatusWebsocket. On error
 * it pushes null instead.
 */
package com.pellenor.dragonfly2.sdk;

import com.pellenor.dragonfly2.sdk.responses.MapDeltaResponse;

class DeltaPushCallback implements MapDeltaCallback {
	final WatcherListener listener;
	
	DeltaPushCallback(WatcherListener listener) {
		this.listener = listener;
	}
	
	@Override
	public void onDelta(MapDeltaResponse mapDelta) {
		StatusWebsocket.pushDeltas(mapDelta);
	}

	@Override
	public void onError(String errorMessage) {
		StatusWebsocket.pushDeltas(null);
	}
}
