/*
 * Binds Java to a native calibration library. A static initializer loads the library for the
 * current platform once, when the class is first initialized, and every other member is a native
 * method implemented in that library. nNewCalibrator returns an int, and most methods take an int
 * handle as their first argument, so each call is addressed to one calibrator through that value.
 * Several features come as open/close method pairs, while the logging and version calls take no
 * handle at all.
 */
package com.pellenor.dragonfly2.sdk;

import java.nio.file.Paths;

public class Calibration {

	static {

		/*
		 * Loads the native calibration library for the current OS
		 */
		
		String osName = System.getProperty("os.name");

		// Windows is matched by prefix, so any Windows version name passes; every other OS falls
		// through to the Unix-style branch.
		if (osName.startsWith("Windows")) {
			
			// The relative path resolves against the working directory, and System.load needs an
			// absolute path; if the file is missing, UnsatisfiedLinkError aborts class
			// initialization and the class cannot be used.
			System.load(Paths.get("system/lib/CalibrationNative.dll")
					.toAbsolutePath().toString());
			
		} else {
			String libExtension = ".so";
			// Only the exact name "Mac OS X" selects .dylib; any other non-Windows name, such as
			// "Linux", keeps .so.
			if (osName.equals("Mac OS X")) {
				libExtension = ".dylib";
			}
			// On Linux this yields <working dir>/system/lib/libCalibrationNative.so, with the lib
			// prefix that the Windows file name lacks.
			System.load(Paths.get(
					"system/lib/libCalibrationNative" + libExtension)
					.toAbsolutePath().toString());
		}
	}

	/*
	 * Calibrator Management
	 */
	public native int nNewCalibrator(int type, int rows, float squareSize,
			int patternType, int width, int height);

	public native boolean nDeleteCalibrator(int nCalibratorHandle);

	public native void nResetCalibrator(int nCalibratorHandle);

	public native String nDetectPattern(int nCalibratorHandle,
			String strImagePath, int flags);

	public native boolean nIsDetected(int nCalibratorHandle);

	public native void nSetFlip(int nCalibratorHandle, boolean value);

	public native boolean nGetFlip(int nCalibratorHandle);

	/*
	 * Calibration Control
	 */
	public native boolean nStartAssistant(int nCalibratorHandle,
			String strJSONSettings);

	public native boolean nStopAssistant(int nCalibratorHandle);

	public native boolean nAddPicture(int nCalibratorHandle);

	public native String nAddPictureAWC(int nCalibratorHandle);

	public native void nCalibrate(int nCalibratorHandle, int flags);

	public native String nCalibrateAWC(int nCalibratorHandle, int flags);

	public native boolean nAddStereoPicture(int nCalibratorHandle);

	public native String nAddStereoPictureAWC(int nCalibratorHandle);

	public native void nCalibrateStereo(int nCalibratorHandle,
			String strJSONCamera1, String strJSONCamera2, int flags);
	
	public native String nCalibrateStereoAWC(int nCalibratorHandle, String strJSONCamera1, String strJSONCamera2, int flags);

	public native int nGetStatus(int nCalibratorHandle);
	
	public native String nGetStatusAWC(int nCalibratorHandle);

	public native int nGetPictureCount(int nCalibratorHandle);

	public native int nGetAssistantGoal(int nCalibratorHandle);

	public native float nGetError(int nCalibratorHandle);

	/*
	 * I/O
	 */
	public native String nGetCalibrationJSON(int nCalibratorHandle,
			boolean bInverse, String strJSONCameraIn);

	/*
	 * Frame Grabbers
	 */
	public native boolean nOpenNativeCamera(int nCalibratorHandle, int type,
			int width, int height, int fps, int serial);

	public native void nCloseNativeCamera(int nCalibratorHandle);

	public native boolean nOpenNativeStereoCamera(int nCalibratorHandle,
			int type, int dx, int dy, int serial1, int serial2);

	public native void nCloseStereoNativeCamera(int nCalibratorHandle);

	public native boolean nOpenFFmpegContent(int nCalibratorHandle,
			String strPath);

	public native void nCloseFFmpegContent(int nCalibratorHandle);

	public native boolean nOpenGstreamerPipe(int nCalibratorHandle,
			String pipeline);

	public native void nCloseGstreamerPipe(int nCalibratorHandle);

	public native void nOpenJpegB64FrameGrabber(int nCalibratorHandle);

	public native void nCloseJpegB64FrameGrabber(int nCalibratorHandle);

	public native void nNextFrameJpegB64(int nCalibratorHandle,
			String szImage, int bytesPerPixel);

	/* Frame Grabber */
	public native void nOpenRGBFrameGrabber(int nCalibratorHandle);

	public native void nCloseRGBFrameGrabber(int nCalibratorHandle);

	/**
	 * Unlike nNextFrameJpegB64, which takes the image as a string, this passes raw bytes together
	 * with their width, height and format.
	 */
	public native void nNextFrame(int nCalibratorHandle, byte[] image,
			int width, int height, String format, int bytesPerPixel);

	/*
	 * Preview Window
	 */
	public native void nOpenPreview(int nCalibratorHandle);

	public native void nClosePreview(int nCalibratorHandle);

	/*
	 * Logging
	 */
	public native void nDisableConsoleLogger();

	public native void nDisableFileLogger();

	/**
	 * Takes no handle, unlike most methods here, so it is not tied to one calibrator.
	 */
	public native void nSetLogLevel(int level);

	/*
	 * Versioning
	 */
	public native String nGetVersion();

	public native String nGetOpenCVBuildInfo();

	public native void nRegisterJavaVM(int nCalibratorHandle);

	/*
	 * Calibration Listener
	 */
	public native void nRegisterCalibrationListener(int nCalibratorHandle,
			JNICalibrationListener listener, boolean lowInfoResult,
			int maxErrorAfterPush, int minFramesBetweenPush);
}
