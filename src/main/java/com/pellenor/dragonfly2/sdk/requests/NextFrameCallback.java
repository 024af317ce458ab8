package com.pellenor.dragonfly2.sdk.requests;

/**
 * Receives decoded camera frames from a WebRTC session, between openFrameGrabber and
 * closeFrameGrabber.
 */
public interface NextFrameCallback {

	public void openFrameGrabber();

	public void closeFrameGrabber();

	/**
	 * fourCC names the pixel format of frame, which is width by height pixels.
	 */
	public void nextFrame(String fourCC, byte[] frame, int width, int height);
}
