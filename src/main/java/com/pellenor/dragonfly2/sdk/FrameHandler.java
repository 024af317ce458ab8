package com.pellenor.dragonfly2.sdk;

import com.pellenor.dragonfly2.DragonflyConfig;
import com.pellenor.dragonfly2.sdk.requests.ConfigRequestResponse;

import java.util.Timer;

/**
 * Receives frame and position-correction callbacks from the native layer and mirrors them into the
 * shared device state, the debug auto-reset logic and the status websocket.
 */
class FrameHandler implements JNIFrameListener {

	final boolean logFrames, pushStatus;
	final Dragonfly dragonfly;

	FrameHandler(Dragonfly dragonfly, boolean logFrames, boolean pushStatus) {
		this.dragonfly = dragonfly;
		this.logFrames = logFrames;
		this.pushStatus = pushStatus;
	}

	/**
	 * Called when a new positioning update was received from the native layer.
	 * 
	 * @param frameSource - String that identifies the frame source.
	 * @param mode        - Mode how the native layer operates.
	 * @param valid       - True if it was a valid pose.
	 * @param data        - Array that contains the coordinates and other positioning
	 *                    information.
	 */
	public void onFrame(String frameSource, int mode, boolean valid, double[] data) {
		// Ticks for every frame, valid or not, so the rate counts all native updates.
		dragonfly.fpsTracker.increment();
		if (valid) {
			dragonfly.deviceState.setTimestamp(System.currentTimeMillis());
			// The level id arrives as a double inside the frame array and is truncated to an
			// int.
			dragonfly.deviceState.setLevelId((int) data[3]);
			// The pose takes translation from indices 2, 0, 1 and rotation from 16, 17, 18, so
			// data must hold at least 19 values.
			dragonfly.deviceState.setPose(data[2], data[0], data[1], data[16], data[17], data[18]);
			dragonfly.deviceState.setOrientation(data[4], data[5], data[6]);
			dragonfly.deviceState.setRotationMatrix(data[7], data[8], data[9], data[10], data[11], data[12], data[13],
			    data[14], data[15]);
			if (logFrames) {
				DragonflySdkUtils.logPosition(dragonfly.deviceState.getSiteId(), dragonfly.deviceState.getLevelId(),
				    dragonfly.deviceState.getLatitude(), dragonfly.deviceState.getLongitude(),
				    dragonfly.deviceState.getAltitude(), dragonfly.deviceState.getPitch(), dragonfly.deviceState.getYaw(),
				    dragonfly.deviceState.getRoll(), dragonfly.deviceState.getRotationMatrix(),
				    dragonfly.deviceState.getTranslationX(), dragonfly.deviceState.getTranslationY(),
				    dragonfly.deviceState.getTranslationZ(), mode, dragonfly.deviceState.getTimestamp());
			}
		} else {
			// An invalid frame leaves the device state untouched; the log line repeats the
			// timestamp of the last valid frame.
			if (logFrames) {
				DragonflySdkUtils.logPosition(dragonfly.deviceState.getSiteId(), null, null, null, null, null, null,
				    null, null, null, null, null, mode, dragonfly.deviceState.getTimestamp());
			}
		}
		DragonflyStatus status = dragonfly.getStatus();
		if (dragonfly.config.isDrivingMode()) {
			// The reset threshold is the lost-state delay in seconds, with a floor of 10, so a
			// value of 3 gives 10 seconds.
			int delay = dragonfly.config.getResetMapOnLostThreshold();
			if (delay < 10) {
				delay = 10;
			}
			if (dragonfly.config.isUpdateDefaultMapOnChange()) {
				// Only a change of map name triggers a write, so the config file is not rewritten
				// on every frame.
				if ((status.currentMapName != null) && !status.currentMapName.equals(dragonfly.config.getDefaultMap())) {
					dragonfly.config.setDefaultMap(status.currentMapName);
					ConfigRequestResponse cfg = DragonflyConfig.readConfigResponse();
					cfg.default_map = status.currentMapName;
					DragonflyConfig.saveConfig(cfg);
					DragonflySdkUtils.defaultLogger
					    .debug(DragonflyConfig.APP_NAME + ": Default map updated to '" + status.currentMapName + "'");
				}
			}
			// Reset and reload the map once state 4 (lost) has lasted longer than the delay in seconds
			if ((status.state == 4) && (delay > 0)) {
				long now = System.currentTimeMillis();
				// The first lost frame starts the clock; later lost frames measure against it.
				if (Dragonfly.lostSince == null) {
					Dragonfly.lostSince = now;
				} else {
					long diff = System.currentTimeMillis() - Dragonfly.lostSince;
					// With a delay of 10 the reset fires once more than 10000 ms have passed since
					// the first lost frame.
					if (diff > (delay * 1000)) {
						DragonflySdkUtils.defaultLogger.debug(DragonflyConfig.APP_NAME + ": Auto rest on lost");
						// Clearing the timestamp before scheduling keeps later lost frames from
						// scheduling a second reset while this one is pending.
						Dragonfly.lostSince = null;
						Timer t = new Timer();
						// The reset runs on its own timer thread after 1 second, so the native
						// frame callback is not blocked by stop and reload.
						t.schedule(new AutoResetTask(this), 1000);
					}
				}
			} else {
				// Any state other than lost clears the clock, so only an unbroken lost period
				// leads to a reset.
				Dragonfly.lostSince = null;
			}
		}
		if (pushStatus) {
			StatusWebsocket.pushImageStatusChanges(frameSource, status, null);
		}
	}

	/**
	 * Called when a position correction was received from the native layer.
	 * Notifies clients by sending out {@link PositionCorrection} if status pushing is enabled.
	 * 
	 * @param startIndex      - The index of the first corrected position.
	 * @param nrPositions     - The number of corrected positions.
	 * @param nrOrientations  - The number of corrected orientations.
	 */
	public void onPositionCorrection(int startIndex, int nrPositions, int nrOrientations, String positionsPolyline,
	    String orientationPolyline) {
		// Corrections are only forwarded; nothing in the device state changes here.
		if (pushStatus) {
			StatusWebsocket.pushImageStatusChanges(null, null,
			    new PositionCorrection(startIndex, nrPositions, nrOrientations, positionsPolyline, orientationPolyline));
		}
	}
}
