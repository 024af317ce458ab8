/*
 * Opens and closes a camera through a Dragonfly instance's camera methods, using the mode, size,
 * indexes, pipe and preview option read once from a CameraConfig in the constructor. open
 * registers the frame listener before opening the device, and close unregisters it before closing.
 * The opened flag makes a repeated open return false and a repeated close do nothing. Camera mode
 * 1 is mono, 2 is stereo and 3 is RGB-D.
 */
package com.pellenor.dragonfly2.sdk;

import java.util.Locale;

/**
 * An instance of the CameraSession class controls a camera connected to the current computer.
 */

public class CameraSession {

	private final Dragonfly dragonfly;
	private final int previewMode;
	private boolean opened;
	private boolean paused;
	private CameraConfig config;
	private Integer leftCameraIndex = null;
	private Integer rightCameraIndex = null;
	private String pipeName = null;
	private boolean stereo = false;
	private boolean mono = false;
	private boolean rgbd = false;

	/**
	 * Constructs a CameraSession instance using the specified camera configuration.
	 * 
	 * @param dragonfly  The Dragonfly instance
	 * @param config  The camera configuration
	 */
	public CameraSession(Dragonfly dragonfly, CameraConfig config) {
		this.dragonfly = dragonfly;
		this.config = config;

		leftCameraIndex = this.config.getLeftCameraIndex();
		rightCameraIndex = this.config.getRightCameraIndex();
		pipeName = this.config.getCameraPipe();
		// Any nonzero preview option enables preview frames.
		previewMode = this.config.getPreviewOption();
		opened = false;
		stereo = (this.config.getCameraMode() == 2);
		mono = (this.config.getCameraMode() == 1);
		rgbd = (this.config.getCameraMode() == 3);

		DragonflySdkUtils.defaultLogger.info(String.format(Locale.US, "%s: Camera config: %s, %d*%d, %s, preview: %d", 
				"Dragonfly2SDK", mono ? "Mono" : stereo ? "Stereo" : rgbd ? "RGB-D" : "??",
				this.config.getWidth(), this.config.getHeight(), 
				this.config.hasCameraPipe() ? "Pipe: "+ pipeName : "cam indexes: ("+ leftCameraIndex +", "+ rightCameraIndex +")", 
				previewMode));
	}

	/**
	 * Opens the camera.
	 * 
	 * @param listener The frame listener
	 * @return True if successful
	 */
	public boolean open(JNIFrameListener listener) {

		if (!opened) {
			// The flag is set before the device is opened, so after a failed open a second open
			// still returns false until close is called.
			opened = true;

			// The listener stays registered even if the open below fails.
			dragonfly.registerFrameListener(listener, previewMode != 0);
			
			if (stereo) {
				
				DragonflySdkUtils.defaultLogger.info("Dragonfly2SDK: Opening camera (stereo mode)");
				
				// In stereo mode, a missing right index opens one device; when both indexes are
				// set, the stereo open takes both devices.
				if (rightCameraIndex == null) {
					
					if (!dragonfly.openNativeCamera(pipeName, leftCameraIndex, config.getWidth(), config.getHeight(), 120)) {
						DragonflySdkUtils.defaultLogger.error("Dragonfly2SDK: Could not open camera");
						return false;
					}
					
				} else {
					
					if (!dragonfly.openNativeStereoCamera(pipeName, leftCameraIndex, rightCameraIndex, config.getWidth(), config.getHeight(), 120)) {
						DragonflySdkUtils.defaultLogger.error("Dragonfly2SDK: Could not open camera");
						return false;
					}
				}
				
			} else if (mono || rgbd) {

				DragonflySdkUtils.defaultLogger.info("Dragonfly2SDK: Opening camera ("+ (mono ? "mono" : "RGB-D") +" mode)");

				if (!dragonfly.openNativeCamera(pipeName, leftCameraIndex, config.getWidth(), config.getHeight(), 120)) {
					DragonflySdkUtils.defaultLogger.error("Dragonfly2SDK: Could not open camera");
					return false;
				}

			} else {
				// For a mode other than 1, 2 or 3 nothing is opened, yet opened stays true and the
				// listener stays registered.
				return false;
			}

			return true;
		}

		// Already opened: returns false and leaves the camera as it is.
		return false;
	}

	/**
	 * Closes the camera.
	 */
	public void close() {
		doClose();
	}

	private void doClose() {
		if (opened) {
			opened = false;
			if (paused) {
				paused = false;
			}

			// Unregisters the listener before closing the device.
			dragonfly.registerFrameListener(null, false);
			
			DragonflySdkUtils.defaultLogger.info("Dragonfly2SDK: Closing camera"+ (stereo ? " (stereo mode)" : ""));
			
			// The second argument is true only on the path that opened two devices, the same
			// condition open used to choose openNativeStereoCamera.
			dragonfly.closeCamera(pipeName, stereo && rightCameraIndex != null);
		}
	}

}
