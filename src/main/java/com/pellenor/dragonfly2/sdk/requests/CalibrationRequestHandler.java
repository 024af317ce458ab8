/*
 * Runs at most one intrinsic camera calibration session, driven by HTTP requests, and uses
 * calibratorId as the marker of an active session. startCalibration creates the native calibrator
 * and registers a status listener. It then opens the configured source: FFmpeg, GStreamer, WebRTC
 * via GStreamer or Chromium, or a native camera. stopCalibration closes the source chosen by the
 * same prefix test and clears the id. Flip, snapshot and calibrate requests and the frame-delivery
 * methods act only while an id is set, and release tears down the Chromium launcher apart from any
 * session.
 */
package com.pellenor.dragonfly2.sdk.requests;

import com.pellenor.dragonfly2.sdk.Calibration;
import com.pellenor.dragonfly2.sdk.CameraConfig;
import com.pellenor.dragonfly2.sdk.DragonflySdkUtils;
import com.pellenor.dragonfly2.sdk.GstWebRtcSession;
import com.pellenor.dragonfly2.sdk.MessageCallback;
import com.pellenor.dragonfly2.sdk.WebRTCWebsocket;
import com.pellenor.dragonfly2.sdk.WebRtcLauncher;
import com.pellenor.dragonfly2.sdk.responses.ErrorResponse;
import com.pellenor.dragonfly2.sdk.responses.SuccessResponse;
import com.google.gson.Gson;

import java.util.ArrayList;

import spark.Request;
import spark.Response;

public class CalibrationRequestHandler implements MessageCallback, NextFrameCallback {
	
	private final String handlerName = "CalibrationRequestHandler";  
	private Gson gson;
	/**
	 * Null while no session runs; every request and frame method checks it before calling into the
	 * native calibrator.
	 */
	private Integer calibratorId;
	/**
	 * Kept from the start request because stopCalibration reads it to decide whether the assistant
	 * must be stopped.
	 */
	private Boolean useAssistant;
	private Boolean useFisheyeModel;
	/**
	 * Holds width then height; start reads indexes 0 and 1, so a supplied list with fewer than two
	 * entries throws and the start fails through the catch.
	 */
	private ArrayList<Integer> useResolution;
	private Calibration calibration = new Calibration();
	private CameraConfig settings;
	/**
	 * Both WebRTC helpers are given this handler as their callback object.
	 */
	private GstWebRtcSession webRtcHandler = new GstWebRtcSession(null, this);
	private WebRtcLauncher chromiumHandler = null;
	private Integer nativeCameraSource = null;	
	private String camSource = null;
	private boolean stereoCamera = false;
	private boolean monoCamera = false;
	
	public CalibrationRequestHandler(Gson gson, CameraConfig settings) {
		this.gson = gson;
		this.settings = settings;
		this.nativeCameraSource = this.settings.getLeftCameraIndex();
		this.camSource = this.settings.getCameraPipe();
		// Camera mode 2 is stereo and is refused at start, while modes 1 and 3 count as mono and
		// make nNewCalibrator receive 0 instead of 1 as its fourth argument.
		this.stereoCamera = this.settings.getCameraMode() == 2;
		this.monoCamera = ((this.settings.getCameraMode() == 1) || 
				(this.settings.getCameraMode() == 3));
		
		this.useResolution = new ArrayList<Integer>();
		this.useResolution.add(640);
		this.useResolution.add(480);		
		chromiumHandler = new WebRtcLauncher(this.settings, null, this);
		
		DragonflySdkUtils.defaultLogger.trace("Calibration request handler instantiated. Native calibration lib version: "
				+" "+calibration.nGetVersion());
	}
	
	public Object startCalibration(Request request, Response response) {
		// A second start while an id is set is rejected, so sessions never overlap.
		if (calibratorId != null) {
			return new ErrorResponse(response, "A calibration session is already running");
		}
		String json = request.body();
		if (!DragonflySdkUtils.isNullOrEmpty(json)) {
	        try {
	        	CalibrationStartParameterRequest params = gson.fromJson(json, CalibrationStartParameterRequest.class);
	        	Integer hdist;
	        	// hdist is mandatory and must be positive; any exception thrown in this block
	        	// reaches the catch, which runs stopCalibration and returns the exception text.
	        	if ((params.hdist == null) || (params.hdist <= 0))
	        		throw new Exception("Missing or invalid mandatory parameter");

	        	if (this.stereoCamera) 
	        		throw new Exception("Stereo camera calibration currently not supported");
	        	
	        	hdist = params.hdist;
				// Absent flags default to assistant on and fisheye off.
				useAssistant = (params.useAssistant == null ? true : params.useAssistant);
				useFisheyeModel = (params.useFisheyeModel == null ? false : params.useFisheyeModel);
				if (params.useResolution != null) {
					useResolution = params.useResolution; 
				} else {
					// use default resolution
					useResolution = new ArrayList<Integer>();
					useResolution.add(640);
					useResolution.add(480);		
				}
				// hdist is divided by 10000 as a float, so a request with hdist 2500 passes 0.25.
				calibratorId = calibration.nNewCalibrator(4, 11, hdist.intValue()/10000.0f, (monoCamera ? 0 : 1), 
								useResolution.get(0), useResolution.get(1));
				DragonflySdkUtils.defaultLogger.trace(String.format("Calibrator with ID %d created", calibratorId));
				// The status listener is registered at a fixed 640x480, whatever useResolution
				// holds.
				calibration.nRegisterCalibrationListener(calibratorId, 
						new CalibrationListenerAdapter(this), true, 640, 480);
				// The pipe prefix, compared case-insensitively, decides how frames reach the
				// calibrator; a pipe with none of the three prefixes opens nothing in this block.
				if (this.settings.hasCameraPipe()) {
					if (this.camSource.toLowerCase().startsWith("ffmpeg:")) {
						calibration.nOpenFFmpegContent(calibratorId, DragonflySdkUtils.stripPipelinePrefix(this.camSource));
					}
					else if (this.camSource.toLowerCase().startsWith("gstreamer:")) {
						calibration.nOpenGstreamerPipe(calibratorId, DragonflySdkUtils.stripPipelinePrefix(this.camSource));
					} 
					else if (this.camSource.toLowerCase().startsWith("webrtc:")) {
						// Without a Chromium path WebRTC goes through GStreamer. The early returns
						// of false leave calibratorId set, so the session counts as running until
						// stopCalibration is called.
						if (DragonflySdkUtils.isNullOrEmpty(settings.getPathToChromium())) {
							if (webRtcHandler.getGstAvailable()) {
								if (!webRtcHandler.start(DragonflySdkUtils.stripPipelinePrefix(this.camSource))) {
									DragonflySdkUtils.defaultLogger.error("Could not successfully open WebRTC camera");
									return false;
								}
							} else {
								DragonflySdkUtils.defaultLogger.error("Required GStreamer version >= 1.14 not found. Can't use WebRTC");
								return false;
							}
						} else {
							// Receive WebRTC websocket messages while the camera is opened via Chromium
							WebRTCWebsocket.addWebRTCWebsocketListener(this);
							// The listener added just above is removed again if the Chromium
							// launch fails.
							if (!chromiumHandler.startWebRtc(DragonflySdkUtils.stripPipelinePrefix(this.camSource))) {
								WebRTCWebsocket.removeWebRTCWebsocketListener(this);
								DragonflySdkUtils.defaultLogger.error("Could not successfully open WebRTC camera via Chromium");
								return false;
							}							
						}
					}
				} else {
					
					// Without a pipe, the native camera index from the settings is required and is
					// opened at the chosen resolution.
					if (this.nativeCameraSource == null)
						throw new Exception("Invalid CAM_SOURCE configuration");

					calibration.nOpenNativeCamera(calibratorId, this.nativeCameraSource, 
													useResolution.get(0), useResolution.get(1), 30, 0);
				}

				// The assistant sequence file follows the fisheye flag.
				if (useAssistant) {
					calibration.nStartAssistant(calibratorId, (useFisheyeModel ? "system/sequence/fisheye.json" 
																			   : "system/sequence/model.json"));
				}
			} catch (Exception e) {
				DragonflySdkUtils.defaultLogger.error(this.handlerName + ": Could not start calibration, start request parameters. (" 
						+ json + "), exception " + e.toString());
	            // Cleans up whatever the failed start had already created; the response it returns
	            // is discarded in favour of the exception text.
	            stopCalibration(request, response);
	            return new ErrorResponse(response, e.toString());
			}
		} else {
			return new ErrorResponse(response, "Missing calibration start parameter JSON object");
		}	
		return new SuccessResponse();
	}
	
	public Object stopCalibration(Request request, Response response) {
		if (calibratorId != null) {
			if (useAssistant) {
				calibration.nStopAssistant(calibratorId);
			}
			// camSource is fixed at construction, so this test takes the same branch as start did;
			// any other source, including no pipe, closes the native camera.
			if ((!DragonflySdkUtils.isNullOrEmpty(this.camSource)) && 
					(this.camSource.toLowerCase().startsWith("ffmpeg:"))) {
				calibration.nCloseFFmpegContent(calibratorId);
			}
			else if ((!DragonflySdkUtils.isNullOrEmpty(this.camSource)) && 
					(this.camSource.toLowerCase().startsWith("gstreamer:"))) {
				calibration.nCloseGstreamerPipe(calibratorId);
			} 
			else if ((!DragonflySdkUtils.isNullOrEmpty(this.camSource)) && 
					(this.camSource.toLowerCase().startsWith("webrtc:"))) {
				if (DragonflySdkUtils.isNullOrEmpty(settings.getPathToChromium())) {
					if (webRtcHandler.getGstAvailable()) {
						webRtcHandler.close();
					}
				} else {
					chromiumHandler.stopCapture();
					// Stop receiving WebRTC websocket messages
					WebRTCWebsocket.removeWebRTCWebsocketListener(this);
				}
			} else {
				calibration.nCloseNativeCamera(calibratorId);
			}
			// The calibrator is not deleted on Mac OS X
			if (!System.getProperty("os.name").equals("Mac OS X"))
				calibration.nDeleteCalibrator(calibratorId);
			// Clearing the id ends the session, allows a new start and turns the frame methods
			// into no-ops.
			calibratorId = null;
		} else {
			return new ErrorResponse(response, "No calibration process running");
		}
		return new SuccessResponse();
	}

	public Object flipView(Request request, Response response) {
		if (calibratorId != null) {
			try {
				// Toggles the flip state that is read back from the calibrator.
				calibration.nSetFlip(calibratorId, !calibration.nGetFlip(calibratorId));		
			} catch (Exception e) {
				return new ErrorResponse(response, "Could not flip view, error " + e.toString());
			}
		} else {
			return new ErrorResponse(response, "No calibration process running");
		}
		return new SuccessResponse();
	}

	public Object calibrate(Request request, Response response) {
		if (calibratorId != null) {
			try {
				calibration.nCalibrate(calibratorId, 20);		
			} catch (Exception e) {
				return new ErrorResponse(response, "Could not perform calibration, error " + e.toString());
			}
		} else {
			return new ErrorResponse(response, "No calibration process running");
		}
		return new SuccessResponse();
	}

	public Object addSnapshot(Request request, Response response) {
		if (calibratorId != null) {
			try {
				calibration.nAddPicture(calibratorId);		
			} catch (Exception e) {
				return new ErrorResponse(response, "Could not make a snapshot, error " + e.toString());
			}
		} else {
			return new ErrorResponse(response, "No calibration process running");
		}
		return new SuccessResponse();
	}
	
	/**
	 * Opening and closing frame grabbers and delivering frames all do nothing without an active
	 * calibrator.
	 */
	public void openFrameGrabber() {
		if (calibratorId != null)
			calibration.nOpenRGBFrameGrabber(calibratorId);
	}
	
	public void closeFrameGrabber() {
		if (calibratorId != null)
			calibration.nCloseRGBFrameGrabber(calibratorId);		
	}
	
	/**
	 * Raw frames are passed on with their fourCC and size, and the last argument is always 0.
	 */
	public void nextFrame(String fourCC, byte[] frame, int width, int height) {
		if (calibratorId != null)
			calibration.nNextFrame(calibratorId, frame, width, height, fourCC, 0);
	}
	
	public void openJpegB64FrameGrabber() {
		if (calibratorId != null)
			calibration.nOpenJpegB64FrameGrabber(calibratorId);
	}
	
	public void closeJpegB64FrameGrabber() {
		if (calibratorId != null)
			calibration.nCloseJpegB64FrameGrabber(calibratorId);		
	}
	
	/**
	 * Each websocket message is handed over as a base64 JPEG frame; this handler registers for
	 * these messages only in the Chromium branch of startCalibration.
	 */
	@Override
	public void onMessage(String msg) {
		if (calibratorId != null)
			calibration.nNextFrameJpegB64(calibratorId, msg, 0);
	}

	// Stops and releases the Chromium WebRTC launcher, if any
	public void release() {
		// Nulling the launcher makes a repeated release do nothing.
		if (chromiumHandler != null) {
			this.chromiumHandler.stopWebRtc();
			chromiumHandler = null;
		}
	}
}
