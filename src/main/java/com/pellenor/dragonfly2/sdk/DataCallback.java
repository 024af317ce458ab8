package com.pellenor.dragonfly2.sdk;

import org.json.JSONObject;

// ===========================================================================
// Data Callback Interface
// ===========================================================================

public interface DataCallback {
	
	/**
	 * Reported once a camera is open, with its name, frame size and preview size.
	 */
	public void onCameraOpened(String name, int width, int height, int previewSize);
	public void onCompleted();
	/**
	 * Each data callback carries the JSON payload plus frame size, frame rate and throttle rate
	 * for that message.
	 */
	public void onPoseData(JSONObject json, int frameSize, int fps, int throttleRate);
	public void onImageData(JSONObject json, int frameSize, int fps, int throttleRate);
	public void onMapData(JSONObject json, int frameSize, int fps, int throttleRate);
	/**
	 * Receives a human-readable message; no exception object is passed.
	 */
	public void onError(String error);

}
