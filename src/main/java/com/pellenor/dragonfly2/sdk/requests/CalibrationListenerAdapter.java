/*
 * Forwards each calibration status update from the native layer to the status websocket, keyed by
 * the id it arrives with.
 */
package com.pellenor.dragonfly2.sdk.requests;

import com.pellenor.dragonfly2.sdk.JNICalibrationListener;
import com.pellenor.dragonfly2.sdk.StatusWebsocket;

class CalibrationListenerAdapter implements JNICalibrationListener {
	
	final CalibrationRequestHandler handler;
	
	CalibrationListenerAdapter(CalibrationRequestHandler h) {
		handler = h;
	}

	@Override
	public void onFrame(String id, String status) {
		StatusWebsocket.pushImageCalibrationStatus(id, status);
	}
}
