package com.pellenor.dragonfly2.sdk;

import java.util.TimerTask;

/**
 * One-shot timer task that stops positioning, clears the map and restarts with the configured map.
 */
class AutoResetTask extends TimerTask {

	final FrameHandler listener;

	AutoResetTask(FrameHandler c) {
		listener = c;
	}

	/**
	 * Stops Dragonfly, resets the map and reloads the configured map before starting again.
	 */
	public void run() {
		// Cleared again because frames may have arrived between scheduling and running.
		Dragonfly.lostSince = null;
		listener.dragonfly.stop();
		listener.dragonfly.mapController.reset();
		String mapName = listener.dragonfly.config.getDefaultMap();
		// With no map name there is nothing to reload, so the camera restarts on an empty map.
		if (mapName != null && !mapName.isEmpty()) {
			listener.dragonfly.mapController.loadMap(mapName, false, new ResetCallback(this));
		} else {
			Dragonfly.lostSince = null;
			listener.dragonfly.startCamera();
		}
	}
}
