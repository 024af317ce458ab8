/*
 * After an automatic reset reloads the map, success clears the lost timer and restarts the camera;
 * errors are ignored.
 */
package com.pellenor.dragonfly2.sdk;

class ResetCallback implements CompletionCallback {

	final AutoResetTask task;

	ResetCallback(AutoResetTask c) {
		task = c;
	}

	@Override
	public void onSuccess() {
		Dragonfly.lostSince = null;
		task.listener.dragonfly.startCamera();
	}

	@Override
	public void onError(String message) {
	}
}
