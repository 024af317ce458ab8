/*
 * Wraps a native localization library in a Java facade that loads the library for the running OS,
 * then builds an API client, token and auth controllers, a camera session, map helpers and WebRTC
 * helpers around one shared SdkState. The usual call order is initialize, which starts camera
 * setup on its own thread and may connect a UDP car controller from a per-site cardemo.json; then
 * startCamera, which checks calibration and credentials, opens the camera and starts native
 * processing; then stop and release to tear everything down. Incoming string maps from the status
 * websocket become car command strings chosen by the configured car_version. Incoming messages and
 * pushed frames go straight to native frame entry points, and state and marker sounds play on
 * background threads.
 */
package com.pellenor.dragonfly2.sdk;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Locale;

import javax.imageio.ImageIO;

/**
 * As StringMapCallback it receives car commands through onStringMap, and as MessageCallback it
 * receives WebRTC websocket messages through onMessage.
 */
public class Dragonfly implements StringMapCallback, MessageCallback {

	/**
	 * One SdkState instance is handed to ApiClient, TokenManager, MapManager,
	 * SoftwareUpdateChecker and PositionUploader. Credentials and the last pose are read back from
	 * it here.
	 */
	SdkState deviceState;
	FrequencyCounter fpsTracker;

	private ApiClient apiClient;
	CarDemoControl carDemoControl = null;
	/**
	 * Gates movement commands only. The "s" stop command in onStringMap is sent even while this is
	 * false.
	 */
	private boolean controlEnabled = true;
	/**
	 * Starts at -1, which matches no valid index, so the first valid state or marker count always
	 * plays a sound.
	 */
	private int lastStateIndex = -1;
	private int lastMarkerIndex = -1;

	MapManager mapManager;
	MapController mapController;
	private AuthController authController;
	private TokenManager tokenManager;
	private VocabularyChecker licenseManager;
	private CameraSession cameraSession;
	CameraConfig config;
	final Object lock = new Object();
	CarControl carControl = null;
	private PositionUploader positionUploader = null;
	private SoftwareUpdateChecker updateChecker = null;
	private WebRtcLauncher webRtcLauncher = null;
	private GstWebRtcSession webRtcNativeSession = null;

	/**
	 * Volatile so that a write from stopDemo on one thread is seen by other threads that read the
	 * flag.
	 */
	volatile boolean demoStopped = false;
	/**
	 * While this is null, onStringMap falls back to speed 100 and car_version 1. It is set by
	 * initialize from cardemo.json, or by startDemo.
	 */
	private CarDemoConfigurationRequest demoConfig = null;

	@Override
	public void onStringMap(HashMap<String, String> map) {

		// Car commands are ignored until initialize has connected a CarControl from a valid
		// cardemo.json.
		if (this.carControl == null) {
			return;
		}
		// Only maps whose "tag" is "cc" in any case are car commands. Every other map is ignored.
		String tag = map.get("tag");
		if (!"cc".equalsIgnoreCase(tag)) {
			return;
		}
	    Integer speed = this.demoConfig == null ? 100: demoConfig.speed;
	    Integer car_version = this.demoConfig == null ? 1: demoConfig.car_version;

	    // Lowercased so that "FW" and "fw" select the same branch.
	    String cmd = map.get("c").toLowerCase();
	    String beep = map.get("b");
	    // Normalised to two values. Only "on" in any case turns the beep on, and a missing "b" key
	    // means off.
	    beep = beep == null || !beep.equalsIgnoreCase("on") ? "beep_off" : "beep_on";

	    // A stop is sent for car versions 1 to 3 without checking controlEnabled. Version 1 also
	    // recentres the steering with "home", version 2 stops both sides, and version 3 can beep
	    // first.
	    if ("s".equals(cmd)) {
	    	if (car_version == 1) {
	            this.carControl.send("stop");
	            this.carControl.send("home");
	        } else if (car_version == 2) {
	            this.carControl.send("leftstop");
	            this.carControl.send("rightstop");
	        } else if (car_version == 3) {
	        	if (!beep.equalsIgnoreCase("beep_off"))
	                this.carControl.send("beep");
	            this.carControl.send("stop");
	        }
	    } else {
	    	// While control is paused, every command other than "s" is dropped here.
	    	if (!this.controlEnabled) {
	    		return;
	    	}
	    	// Version 1 sets the speed before every command, takes the drive direction from the
	    	// first letter, and takes the steering from any 'l' or 'r' in the command. For
	    	// example, "fl" sends speed100, forward, left. "bw" contains neither letter, so it
	    	// sends speed100, backward, home.
	    	if (car_version == 1) {
	    		this.carControl.send("speed" + speed);
	    		if (cmd.startsWith("f")) {
	                this.carControl.send("forward");
	            } else if (cmd.startsWith("b")) {
	                this.carControl.send("backward");
	            }
	    		if (cmd.contains("l")) {
	                this.carControl.send("left");
	            } else if (cmd.contains("r")) {
	                this.carControl.send("right");
	            } else {
	                this.carControl.send("home");
	            }
	        } else if (car_version == 2) {
	        	// Version 2 drives the left and right sides separately, each with its own
	        	// direction and speed. A diagonal command stops one side and drives only the
	        	// other, so "fl" sends leftstop, rightforward, rightspeed100. The plain commands
	        	// "l" and "r" send nothing here.
	        	if (cmd.equals("fw")) {
	                this.carControl.send("leftforward");
	                this.carControl.send("leftspeed" + speed);
	                this.carControl.send("rightforward");
	                this.carControl.send("rightspeed" + speed);
	            } else if (cmd.equals("bw")) {
	                this.carControl.send("leftbackward");
	                this.carControl.send("leftspeed" + speed);
	                this.carControl.send("rightbackward");
	                this.carControl.send("rightspeed" + speed);

	            } else if (cmd.equals("fl")) {
	                this.carControl.send("leftstop");
	                this.carControl.send("rightforward");
	                this.carControl.send("rightspeed" + speed);
	            } else if (cmd.equals("br")) {
	                this.carControl.send("rightstop");
	                this.carControl.send("leftbackward");
	                this.carControl.send("leftspeed" + speed);
	            } else if (cmd.equals("fr")) {
	                this.carControl.send("rightstop");
	                this.carControl.send("leftforward");
	                this.carControl.send("leftspeed" + speed);
	            } else if (cmd.equals("bl")) {
	                this.carControl.send("leftstop");
	                this.carControl.send("rightbackward");
	                this.carControl.send("rightspeed" + speed);
	            }
	        } else if (car_version == 3) {
	        	if (!beep.equalsIgnoreCase("beep_off"))
	                this.carControl.send("beep");
	        	if (cmd.equals("fw")) {
	                this.carControl.send("forward");
	            } else if (cmd.equals("bw")) {
	                this.carControl.send("backward");
	            } else if (cmd.equals("l")) {
	                this.carControl.send("left");
	            } else if (cmd.equals("r")) {
	                this.carControl.send("right");
	            } else if (cmd.equals("fl")) {
	                this.carControl.send("forward_left");
	            } else if (cmd.equals("br")) {
	                this.carControl.send("backward_right");
	            } else if (cmd.equals("fr")) {
	                this.carControl.send("forward_right");
	            } else if (cmd.equals("bl")) {
	                this.carControl.send("backward_left");
	            }
	        }
	    }
	}

	/**
	 * Sends the version 1 stop and home pair directly, then blocks movement commands until
	 * resumeControl sets the flag again.
	 */
	public void pauseControl() {
	    this.carControl.send("stop");
	    this.carControl.send("home");
	    this.controlEnabled = false;
	}

	public void resumeControl() {
	    this.controlEnabled = true;
	}

	@Override
	public void onMessage(String json) {
		// The whole message string is passed to the native base64 JPEG frame entry with type 0.
		nNextFrameJpegB64(json, 0);
	}

	public void pushFrame(String format, byte[] frame, int width, int height) {
		// Forwards a raw frame to the native frame entry with type 0. The format string travels in
		// the id argument.
		nNextFrame(frame, width, height, format, 0);
	}

	public CameraConfig getConfig() {
		return config;
	}

	/*
	 * Loads the compiled native library for the running OS.
	 * Throws (fatal error) on failure!
	 */
	static {
		String osType = System.getProperty("os.name");
		// The library path is resolved against the working directory under system/lib. Windows
		// loads the .dll, the exact name "Mac OS X" loads a .dylib, and every other OS loads a
		// .so.
		if (osType.startsWith("Windows")) {
			Path p = Paths.get("system/lib/Dragonfly2Native.dll");
			String libpath = p.toAbsolutePath().toString();
			System.load(libpath);
		} else {
			String extension = ".so";
			if (osType.equals("Mac OS X")) {
				extension = ".dylib";
			}
			Path p = Paths.get("system/lib/libDragonfly2Native" + extension);
			String libpath = p.toAbsolutePath().toString();
			System.load(libpath);
		}
	}

	/**
	 * Indexed by the detected marker count, so only counts 0 to 10 have a sound.
	 */
	private static String[] markerSounds = new String[] {
		"0_markers_detected.wav",
		"1_marker_detected.wav",
		"2_markers_detected.wav",
		"3_markers_detected.wav",
		"4_markers_detected.wav",
		"5_markers_detected.wav",
		"6_markers_detected.wav",
		"7_markers_detected.wav",
		"8_markers_detected.wav",
		"9_markers_detected.wav",
		"10_markers_detected.wav"
	};

	/**
	 * Indexed by the native state value, so only states 0 to 5 have a sound.
	 */
	private static String[] stateSounds = new String[] {
			"not_ready.wav",
			"idle.wav",
			"map_initialization.wav",
			"navigation.wav",
			"lost.wav",
			"mapping.wav"
		};

	/**
	 * deviceState is built first because the API client, token manager and map manager all take
	 * it. The site credentials are copied into it before the token manager and auth controller are
	 * created.
	 */
	public Dragonfly(CameraConfig config) {
		this.config = config;
		this.deviceState = new SdkState();
		this.licenseManager = new VocabularyChecker();

		this.apiClient = new ApiClient(deviceState);
		this.fpsTracker =  new FrequencyCounter();
		// The site login, password and id go into the device state; checkAuthentication depends on
		// these three.
		this.deviceState.setSiteUsername(config.getSiteUsername());
		this.deviceState.setSitePassword(config.getSitePassword());
		this.deviceState.setSiteId(config.getSiteId());

		this.tokenManager = new TokenManager(deviceState);
		this.authController = new AuthController(tokenManager, apiClient);
		this.cameraSession = new CameraSession(this, config);
		this.mapManager = new MapManager(apiClient, deviceState, config);
		this.mapController = new MapController(this, config);
		this.webRtcLauncher = new WebRtcLauncher(config, this, null);
		// The native GStreamer WebRTC session is created only when there is no Chromium path; the
		// webrtc branches in open and close rely on this.
		if (DragonflySdkUtils.isNullOrEmpty(config.getPathToChromium()))
			this.webRtcNativeSession = new GstWebRtcSession(this, null);
	}

	private static native String nGetVersion();
	public static String getVersion() { return nGetVersion(); }

	public void registerFrameListener(JNIFrameListener frameListener, boolean rgba) {
		// The frame listener is always registered at a fixed 320x240 size.
		nRegisterFrameListener(frameListener, rgba, 320, 240);
	}

	/**
	 * Picks the backend from a case-insensitive prefix of source: "ffmpeg:", "gstreamer:" or
	 * "webrtc:". The prefix is stripped before the rest is handed over, so "FFMPEG:x" opens the
	 * FFmpeg backend. Any other source, including null, opens a local camera by index. Exceptions
	 * are logged and reported as false.
	 */
	public boolean openNativeCamera(String source, Integer cameraIndex, Integer width, int height, int fps) {
		try {
			if (!DragonflySdkUtils.isNullOrEmpty(source) && (source).toLowerCase().startsWith("ffmpeg:"))
			{
				DragonflySdkUtils.defaultLogger.info("OpenFFmpegContent source : " + source);
				return nOpenFFmpegContent(DragonflySdkUtils.stripPipelinePrefix(source));
			}
			if (!DragonflySdkUtils.isNullOrEmpty(source) && (source).toLowerCase().startsWith("gstreamer:"))
			{
				DragonflySdkUtils.defaultLogger.info("OpenGstreamerPipe source : " + source);
				return nOpenGstreamerPipe(DragonflySdkUtils.stripPipelinePrefix(source));
			}
			if (!DragonflySdkUtils.isNullOrEmpty(source) && (source).toLowerCase().startsWith("webrtc:"))
			{
				DragonflySdkUtils.defaultLogger.info("OpenWebRTCWebsocket source : " + source);
				nSetLogLevel(0);

				// Without a Chromium path, WebRTC runs through native GStreamer; otherwise it runs
				// through the websocket launcher, and this object listens for frames.
				if (DragonflySdkUtils.isNullOrEmpty(config.getPathToChromium())) {
					if(this.webRtcNativeSession.getGstAvailable())
						return this.webRtcNativeSession.start(DragonflySdkUtils.stripPipelinePrefix(source));
					else {
						DragonflySdkUtils.defaultLogger.error("Required GStreamer version >= 1.14 not found. Can't use WebRTC.");
						return false;
						}
				}
				else {
					// The listener is registered before WebRTC starts and removed again if the
					// start fails, so a failed open leaves no listener behind.
					WebRTCWebsocket.addWebRTCWebsocketListener(this);
					if(this.webRtcLauncher.startWebRtc(DragonflySdkUtils.stripPipelinePrefix(source)))
						return true;
					else {
						WebRTCWebsocket.removeWebRTCWebsocketListener(this);
						return false;
						}
				}
			}
			else {
					DragonflySdkUtils.defaultLogger.info("OpenNativeCamera source : " + (source == null ? "[null]" : source) + ", index : " + cameraIndex);
					// Unboxing throws if cameraIndex or width is null; the catch below then
					// returns false.
					return nOpenNativeCamera(cameraIndex, width, height, fps);
			}
		} catch (Exception e1) {
			DragonflySdkUtils.defaultLogger.error("openNativeCamera " + DragonflySdkUtils.stackTraceToString(e1), e1);
			return false;
		}
	}

	/**
	 * Follows the same prefix dispatch as openNativeCamera, except that WebRTC is refused. Null
	 * camera indices return false before the native call is made.
	 */
	public boolean openNativeStereoCamera(String source, Integer leftCamIndex, Integer rightCamIndex, int width, int height, int fps) {
		try {
			if (!DragonflySdkUtils.isNullOrEmpty(source) && (source).toLowerCase().startsWith("ffmpeg:"))
			{
				return nOpenFFmpegContent(DragonflySdkUtils.stripPipelinePrefix(source));
			}
			if (!DragonflySdkUtils.isNullOrEmpty(source) && (source).toLowerCase().startsWith("gstreamer:"))
			{
				return nOpenGstreamerPipe(DragonflySdkUtils.stripPipelinePrefix(source));
			}
			if (!DragonflySdkUtils.isNullOrEmpty(source) && (source).toLowerCase().startsWith("webrtc:"))
			{
				DragonflySdkUtils.defaultLogger.error("Stereo cam and WebRTC - not supported yet");
				return false;
			}
			else if (leftCamIndex == null || rightCamIndex == null)
				return false;
			else
				return nOpenNativeStereoCamera(leftCamIndex, rightCamIndex, width, height, fps);
		} catch (Exception e1) {
			DragonflySdkUtils.defaultLogger.error("openNativeStereoCamera " + DragonflySdkUtils.stackTraceToString(e1), e1);
			return false;
		}
	}
	/**
	 * Must be given the same source and stereo flag that were used to open, so that the matching
	 * native close runs. The stereo flag only matters when source has none of the three prefixes.
	 * Exceptions are logged and not rethrown.
	 */
	public void closeCamera(String source, boolean stereo) {
		try {
			if (!DragonflySdkUtils.isNullOrEmpty(source) && (source).toLowerCase().startsWith("ffmpeg:"))
			{
				nCloseFFmpegContent();
				DragonflySdkUtils.defaultLogger.info("CloseFFmpegContent : " + (source == null ? "[null]" : source));
			}
			else if (!DragonflySdkUtils.isNullOrEmpty(source) && (source).toLowerCase().startsWith("gstreamer:"))
			{
				nCloseGstreamerPipe();
				DragonflySdkUtils.defaultLogger.info("CloseGstreamerPipe : " + (source == null ? "[null]" : source));
			}
			else if (!DragonflySdkUtils.isNullOrEmpty(source) && (source).toLowerCase().startsWith("webrtc:"))
			{
				if (DragonflySdkUtils.isNullOrEmpty(config.getPathToChromium())) {
					if(this.webRtcNativeSession.getGstAvailable())
						this.webRtcNativeSession.close();
				}
				else {
					this.webRtcLauncher.stopCapture();
					WebRTCWebsocket.removeWebRTCWebsocketListener(this);
				}				
				DragonflySdkUtils.defaultLogger.info("CloseWebRTCWebsocket : " + (source == null ? "[null]" : source));
			}
			else if (stereo) {
				nCloseStereoNativeCamera();
				DragonflySdkUtils.defaultLogger.info("CloseStereoNativeCamera : " + (source == null ? "[null]" : source));
			}
			else {
				nCloseNativeCamera();
				DragonflySdkUtils.defaultLogger.info("CloseNativeCamera source : " + (source == null ? "[null]" : source));
			}
		} catch (Exception e1) {
			DragonflySdkUtils.defaultLogger.error("closeNativeCamera " + DragonflySdkUtils.stackTraceToString(e1), e1);
		}
	}

	public void playSound(String soundFile, CompletionCallback audioCompleteListener) {
		// Each call starts a new thread and returns at once, so sounds may overlap.
		new Thread(new SoundPlayer(this, soundFile, audioCompleteListener)).start();
	}

	/* Plays a sound according to the current app state.
	 * Updates the app state variable.
	 * The listener is notified at once when no sound is played.
	 */
	public void playStateSound(int state, CompletionCallback audioCompleteListener) {
		// For example, calling with state 3 twice plays navigation.wav once, and the second call
		// only calls onSuccess. lastStateIndex changes only when a sound actually plays.
		if (lastStateIndex != state && state >= 0 && state < stateSounds.length) {
			lastStateIndex = state;
			String soundFile = stateSounds[state];
			playSound(soundFile, audioCompleteListener);
		} else {
			if (audioCompleteListener != null)
				audioCompleteListener.onSuccess();
		}
	}

	public void playMarkerSound(int detectedMarkers, int state) {
		// Marker sounds stay silent before state 3 (navigation, lost or mapping), and play only
		// when the count changes.
		boolean appStarted = state >= 3;
		// For example, at state 3 with 2 markers it plays 2_markers_detected.wav, and a second
		// call with 2 plays nothing. A count of 11 is out of range, plays nothing and leaves
		// lastMarkerIndex unchanged.
		if (appStarted && lastMarkerIndex != detectedMarkers && detectedMarkers >= 0 && detectedMarkers < markerSounds.length) {
			lastMarkerIndex = detectedMarkers;
			String soundFile = markerSounds[detectedMarkers];
			playSound(soundFile, new NoOpCallback(this));
		}
	}

	public void authenticate(String user, String pass, String site) {
		// The result is passed to a no-op completion callback, so the caller gets no outcome from
		// this method.
		authController.authenticate(user, pass, site, new NoOpCompletionCallback(this));
	}

	public boolean isLicensed() {
		return licenseManager.isVocabularyValid();
	}

	public void initialize(CameraConfig cameraConfig, CompletionCallback callback) {
		// Camera setup runs on its own thread with the vocabulary directory, so this method
		// returns before setup finishes. The callback is handed to that thread.
		new Thread(new CameraInitTask(this, cameraConfig, licenseManager.getVocabularyDir(), callback)).start();
		this.updateChecker = new SoftwareUpdateChecker(this, deviceState);
		this.positionUploader = new PositionUploader(this, deviceState, this.deviceState.getDeviceId(), cameraConfig.getPositionUploadInterval(), cameraConfig.isPositionUploadStore());
		// Cleared before reading so that a missing or unreadable cardemo.json leaves the defaults
		// in force, not an earlier configuration.
		this.demoConfig = null;
		try {
			// The per-site demo configuration is read from ./data/jsmeta/<site id>/cardemo.json.
			String fileName =  "./data/jsmeta" + File.separator + cameraConfig.getSiteId() + File.separator + "cardemo.json";
			if (DragonflyUtilities.fileExists(fileName)) {
				String json = DragonflySdkUtils.readFile(fileName);
				Gson gson = new GsonBuilder().setPrettyPrinting().create();
				demoConfig = gson.fromJson(json, CarDemoConfigurationRequest.class);
			}
		} catch (Exception ex) {
			DragonflySdkUtils.defaultLogger.error("Dragonfly2SDK: Could not read cardemo.json, CarDemo not started. " + ex);
		}

		if (demoConfig == null)
			return;

		String udpServer = null;
        Integer udpPort = null;
		// Both the host and the port are required. Without either one, no CarControl is created
		// and car commands stay ignored.
		if (DragonflySdkUtils.isNullOrEmpty(this.demoConfig.udp_server_host) || this.demoConfig.udp_server_port == null) {
			DragonflySdkUtils.defaultLogger.error("Dragonfly2SDK: Missing or invalid mandatory configuration for udp_server_host and/or udp_server_port. Aborting CarDemo init.");
			return;
		}
		udpServer = this.demoConfig.udp_server_host;
        udpPort = this.demoConfig.udp_server_port;

        if (udpServer != null && udpPort != null) {
            this.carControl = new CarControl();
            this.carControl.connect(udpServer, udpPort);
        }

        if (this.carControl != null) {
        	// The car listener is registered only when websockets are enabled; release uses the same
        	// flag to unregister it.
        	if (cameraConfig.isWebsocketsEnabled()) {
        		StatusWebsocket.addStatusWebsocketListener(this);
        	} else {
        		DragonflySdkUtils.defaultLogger.error("Dragonfly2SDK: CarDemo will most likely not work since websockets are disabled. Please configure dragonfly2.properties.WEBSERVER_WEBSOCKETS_ENABLED as TRUE and restart the app");
        	}

        	// The joystick is created whenever a CarControl exists, whether or not websockets are
        	// enabled.
        	new DragonflyJoystick(this, this.demoConfig);
        }

        if (this.demoConfig != null && this.carControl == null)
            DragonflySdkUtils.defaultLogger.warn("Dragonfly2SDK: cardemo.json found but CarControl object could not be instantiated. Please check your configuration");
	}

	/**
	 * Closes the camera session and shuts down the API client before dropping their references,
	 * then stops the position uploader, update checker and WebRTC launcher. After release,
	 * openCamera sees a null session and returns false.
	 */
	public void release() {
		if (this.cameraSession != null)
			this.cameraSession.close();
		if (this.apiClient != null)
			this.apiClient.shutdown();
		// Unregisters only under the same condition as the registration in initialize.
		if (this.carControl != null && this.config.isWebsocketsEnabled())
			StatusWebsocket.removeStatusWebsocketListener(this);
		this.cameraSession = null;
		this.apiClient = null;
		this.carControl = null;
		if (this.positionUploader != null) {
			this.positionUploader.stop();
			this.positionUploader = null;
		}
		if (this.updateChecker != null) {
			this.updateChecker.stop();
			this.updateChecker = null;
		}
		if (this.webRtcLauncher != null) {
			this.webRtcLauncher.stopWebRtc();
			this.webRtcLauncher = null;
		}
		
		try {
			// Blocks the caller for 500 ms before returning. Any exception from the sleep,
			// including interruption, is swallowed.
			Thread.sleep(500);
		} catch (Exception ex) {
			
		}

	}

	static Long lostSince;

	public void calibrate(float focalLength, float aspectRatio, float offsetX, float offsetY) {
		nCalibrate(focalLength, aspectRatio, offsetX, offsetY);
	}

	public void undistort(float focalLength, float aspectRatio, float offsetX, float offsetY, float radial) {
		nUndistort(focalLength, aspectRatio, offsetX, offsetY, radial);
	}

	public void setMapCalibrationMethod(int method) {
		nSetMapCalibrationMethod(method);
	}

	private boolean openCamera() {
		// The frame-rate counter starts before the session opens. A null session, as after
		// release, makes this return false.
		fpsTracker.start();
		// The FrameHandler receives the position-log and websocket flags from the constructor's
		// config.
		return  cameraSession != null ? cameraSession.open(new FrameHandler(this, config.isPositionLogEnabled(), config.isWebsocketsEnabled())) : false;
	}

	private void stopCameraSession() {
		if (this.cameraSession != null)
			this.cameraSession.close();
		this.fpsTracker.stop();
	}

	private boolean checkAuthentication() {
		try {
			// True only when a token manager exists, all three site credentials are set, and
			// checkToken accepts them. Any exception counts as not authenticated.
			return tokenManager != null &&
					deviceState.getSiteUsername() != null &&
					deviceState.getSitePassword() != null &&
					deviceState.getSiteId() != null &&
					tokenManager.checkToken(deviceState.getSiteId(), deviceState.getSiteUsername(), deviceState.getSitePassword());
		} catch (Exception ex) {

		}
		return false;
	}

	/**
	 * Returns null on success, or an error message otherwise. Calibration is checked before
	 * credentials.
	 */
	public String startCamera() {
		if (!config.validateCalibration())
			return "Either no calibration file configured or configured calibration file does not exist";
		else if (checkAuthentication()) {
			// Any open session is closed first, so calling startCamera again restarts the camera
			// instead of opening it twice.
			stopCameraSession();
			if (openCamera()) {
				authController.startAuthThread();
				// A positive field of view turns on rectification with the configured width and
				// height. Zero or a negative value turns it off.
				if (config.getFieldOfView() > 0.0f) {
					nEnableRectify(config.getFieldOfView(), config.getWidth(), config.getHeight());
				}
				else {
					nDisableRectify();
				}
				// Native processing starts only after the camera is open and the rectify setting
				// is applied.
				nStart();
				deviceState.setEnabled(true);
				return null;
			}
			return "Could not open camera";
		} else {
			return "Not authenticated";
		}
	}

	/**
	 * Clears the pose, orientation, level and timestamp so no stale position is reported after
	 * stopping.
	 */
	public void stop() {
		// Closes the session and the auth thread before stopping native processing, then marks the
		// device state as disabled.
		this.stopCameraSession();
		this.authController.stopAuthThread();
		nStop();
		deviceState.setEnabled(false);
		deviceState.setLevelId(null);
		deviceState.clearPose();
		deviceState.clearOrientation();
		deviceState.setTimestamp(null);
	}

	private static native void nSetOrigins(double[] origins);
	private static native void nClearOrigins();

	public void clearOrigins() {
		nClearOrigins();
	}

	public void setOrigins(double[] origins) {
		nSetOrigins(origins);
	}

	public int getMapCalibrationMethod() { return config.getMapCalibrationMethod(); }

	public DragonflyStatus getStatus() {
		// The version joins the Java SDK version and the native library version with "/". The
		// other values come partly from native calls and partly from deviceState.
		return new DragonflyStatus(DragonflySdkUtils.version + "/" + this.getVersion(), this.getSiteId(), 
				 getDeviceId(), isStarted(), getMapController().getMapPointCount(), getMapController().getMarkerCount(), getLoopCount(), getState(), getFixedAt(), 
				 getLatitude(), getLongitude(), getAltitude(), getPitch(), getYaw(), getRoll(), getLevelId(), getMapController().getCurrentMapName(), getFps(), getRotationMatrix(), getX(), getY(), getZ());
	}

	public HashMap<String, Boolean> getFeatures() {
		HashMap<String, Boolean> features = new HashMap<String, Boolean>();
		// The only key, "installed", reports whether the native library was built with depth
		// prediction.
		features.put("installed", nIsDepthPredictionCompiled());
		return features;
	}
	
	public SoftwareUpdateChecker.VersionInfo getLatestVersionInfo() {
		// Null until initialize has created the update checker, and again after release.
		return this.updateChecker != null ? updateChecker.getVersionInfo() : null;
	}

	public boolean isStarted() {
		return nIsStarted();
	}

	public Double getFps() {
		return this.fpsTracker.getFrequency();
	}

	public float[] getMapPoints() {
		return nGetMapPoints();
	}

	public int getState() { return nGetState(); }

	public int getLoopCount() {
		return nGetLoopCount();
	}
	
	public Double getLatitude() { return deviceState.getLatitude(); }
	
	public Long getFixedAt() { return deviceState.getTimestamp(); }
	
	public Double getLongitude() { return deviceState.getLongitude(); }
	
	public Double getAltitude() { return deviceState.getAltitude(); }
	
	public Double getX() { return deviceState.getTranslationX(); }
	
	public Double getY() { return deviceState.getTranslationY(); }
	
	public Double getZ() { return deviceState.getTranslationZ(); }
	
	public Double getPitch() { return deviceState.getPitch(); }
	
	public Double getYaw() { return deviceState.getYaw(); }
	
	public Double getRoll() { return deviceState.getRoll(); }

	public Double[][] getRotationMatrix() { return deviceState.getRotationMatrix(); }
	
	public Integer getLevelId() { return deviceState.getLevelId(); }
	
	public String getSiteId() { return deviceState.getSiteId(); }
	
	public String getDeviceId() { return deviceState.getDeviceId(); }
	
	public void setLocalizationOnlyMode(boolean mode) { nSetLocalizationOnlyMode(mode); }

	public MapController getMapController() { return mapController; }

	/*
	 * native methods : implemented in the native library
	 */

	final native void nInitStereo(String vocabularyDir, String calibrationFile);
	final native void nInitMono(String vocabularyDir, String calibrationFile, boolean enableRectify);
	private native void nDisplayDepth(int min);
	private native void nCalibrate(float focalLength, float aspectRatio, float offsetX, float offsetY);
	private native void nStart();
	private native void nStop();
	private native boolean nIsStarted();
	final native void nReset();
	private native boolean nNextFrame(byte[] frame, int rows, int cols, int type, int frameTime, double[] rotation);
	final native boolean nSaveMap(String map);
	public static native boolean nLoadMap(String map, boolean clearCurrent);
	private native void nSetLocalizationOnlyMode(boolean enabled);
	final native int nGetKeyFrameCount();
	final native int nGetMapPointCount();
	final native int nGetMarkerCount();
	private native int[] nGetKeyPoints();
	private native int nGetState();
	private native void nUndistort(float focalLength, float aspectRatio, float offsetX, float offsetY, float radial);
	
	private static native boolean nOpenNativeCamera(int cameraIndex, int width, int height, int fps);
	private native boolean nOpenNativeStereoCamera(int leftIndex, int rightIndex, int width, int height, int fps);
	private static native void nCloseNativeCamera();
	private static native void nCloseStereoNativeCamera();

	private static native void nOpenPreview();
	private static native void nClosePreview();
	private static native void nRegisterFrameListener(JNIFrameListener frameListener, boolean rgba, int width, int height);
	
	private static native boolean nOpenGstreamerPipe(String pipe);
    private static native void nCloseGstreamerPipe();
    
    public static native boolean nOpenFFmpegContent(String pipe);
    public static native void nCloseFFmpegContent();
	
	private static native void nSetMapCalibrationMethod(int methodId);

	public static native String nGetHostname();
	public static native String nGetCpuId();
	public static native String nGetVolumeId();
	public static native void nEnableVideoRecording(boolean start, String path);
	public static native boolean nIsVideoRecording();
	public static native String nGetVideoRecordingPath();
	public static native int nAddReferencePoint(double latitude, double longitude, double altitude, int levelId);
	public static native boolean nEditReferencePoint(int index, double latitude, double longitude, double altitude, int levelId);
	public static native boolean nDeleteReferencePoint(int index);
	public static native double[] nGetReferencePoint(int index);
	public static native int[] nGetReferencesPoints();
	public static native void nEnableRectify(float alphaScale, int exportWidth, int exportHeight);
	public static native void nDisableRectify();
	public static native boolean nIsRectifyEnabled();
	public static native float[] nGetMapPoints();
	public static native void  nNextFrameJpegB64(String base64Jpeg, int type);
	public static native void nOpenJpegB64FrameGrabber();
	public static native void nCloseJpegB64FrameGrabber();
	public static native void nNextStereoFrameB64JpegB64(String leftB64, String rightB64, int type);
	public static native int nGetLoopCount();
	public static native void nOpenFrameGrabber();
	public static native void nCloseFrameGrabber();
	public static native void nNextFrame(byte[] frame, int rows, int cols, String id, int type);
	public static native void nBypassProcessing(boolean rgba);
	public static native void nSetLogLevel(int level);
	public static native void nEnableMapFusion(boolean enable);
	public static native void nInitRGBD(String vocabularyDir, String calibrationFile);
	public static native void nActivateDepthPrediction(String modelPath, String modelExt, String modelFile);
    public static native void nDeactivateDepthPrediction();
    private native static boolean nIsDepthPredictionCompiled();
	public static native int nAddMetricReferencePoint(double x, double y, double z, int levelId, double yaw);
	public static native boolean nEditMetricReferencePoint(int index, double x, double y, double z, int levelId, double yaw);
	public static native double[] nGetMetricReferencePoint(int index);
	public static native double[] nWGS84toMetric(double latitude, double longitude, double altitude); 
	public static native double[] nMetrictoWGS84(double x, double y, double z);
	public static native boolean nTakeSnapshot(String filePath, boolean fullresolution);
	
	
	/**
	 * Clears the stop flag and stores the config, so onStringMap uses its speed and car_version.
	 * It then runs DemoStarter on a new thread and always returns true.
	 */
	public boolean startDemo(int levelId, CarDemoConfigurationRequest config) {
		this.demoStopped = false;
		this.demoConfig = config;
		new Thread(new DemoStarter(this, levelId, this, config)).start();
		return true;
	};
	
	/**
	 * Only sets the flag. Nothing is stopped directly here.
	 */
	public void stopDemo() {
		DragonflySdkUtils.defaultLogger.trace("Stop demo");
		this.demoStopped = true;
	};

	public byte[] takeSnapshot(boolean fullresolution) {
		// The name uses Unix seconds padded with spaces to width 10, so 123 seconds would give
		// "snap-       123.jpg".
		String currentTime = String.format(Locale.US, "%10d", System.currentTimeMillis() / 1000);
		String snapshotFile = "./data/snapshots" + File.separator + this.config.getSiteId() +  File.separator + "snap-" + currentTime + ".jpg";
		// The native call writes the JPEG under ./data/snapshots/<site id>/. It is then decoded,
		// re-encoded in memory and deleted, and its bytes are returned. Any failure returns null.
		boolean success = nTakeSnapshot(snapshotFile, fullresolution);
		if (success) {
			try {
			    File snapshot = new File(snapshotFile);
			    ByteArrayOutputStream baos = new ByteArrayOutputStream();
                ImageIO.write(ImageIO.read(snapshot), "jpg", baos);
                baos.flush();
				byte[] imageInByte = baos.toByteArray();
                snapshot.delete();
			    return imageInByte;
			} catch (IOException e) {
			    DragonflySdkUtils.defaultLogger.error("Error while reading snapshot file: " + e.getMessage());
			}
		} else {
			DragonflySdkUtils.defaultLogger.error("Unable to create snapshot");
		}
		return null;
	}
}
