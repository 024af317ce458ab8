/*
 * Starts the application and turns HTTP-facing calls into SDK calls. main reloads the
 * configuration until loading succeeds, showing a ConfigDialog after each failure. It then builds
 * one DragonflyApp, whose constructor optionally starts JMX, starts the SDK and finally creates
 * the WebServer that calls back into this object. Most public methods pass straight through to the
 * shared dragonfly instance. The demo calls also keep a running flag. cleanup releases things in
 * order: scheduler, JMX, web server, SDK.
 */
package com.pellenor.dragonfly2;

import com.pellenor.dragonfly2.sdk.CameraConfig;
import com.pellenor.dragonfly2.sdk.CarDemoConfigurationRequest;
import com.pellenor.dragonfly2.sdk.Dragonfly;
import com.pellenor.dragonfly2.sdk.DragonflySdkUtils;
import com.pellenor.dragonfly2.sdk.DragonflyStatus;
import com.pellenor.dragonfly2.sdk.ExceptionLogger;
import com.pellenor.dragonfly2.sdk.MapController;
import com.pellenor.dragonfly2.sdk.SoftwareUpdateChecker.VersionInfo;
import com.pellenor.dragonfly2.sdk.requests.ConfigRequestResponse;
import com.pellenor.dragonfly2.sdk.responses.ErrorResponse;
import com.pellenor.dragonfly2.sdk.responses.SuccessResponse;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.File;
import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;
import java.rmi.server.UnicastRemoteObject;
import java.util.HashMap;
import java.util.Locale;
import java.util.Timer;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javax.management.MBeanServer;
import javax.management.ObjectName;
import javax.management.remote.JMXConnectorServer;
import javax.management.remote.JMXConnectorServerFactory;
import javax.management.remote.JMXServiceURL;

import spark.Request;
import spark.Response;

/**
 * Main application class
 */
public class DragonflyApp {

	/**
	 * Static, so the single instance is shared by every DragonflyApp. startJmx registers it as an
	 * MBean.
	 */
	private static Statistics statistics = new Statistics();

	// JMX Remote stuff
	private JMXConnectorServer jmxServer = null;
	/**
	 * Kept so stopJmx can unexport the registry that startJmx created in this JVM.
	 */
	private Registry rmiRegistry = null;
	private Gson gson = new GsonBuilder().setPrettyPrinting().create();
	private final WebServer webServer;
	Dragonfly dragonfly;
	/**
	 * Stays null unless the SDK is licensed and audible status is enabled, so cleanup checks for
	 * null before shutting it down.
	 */
	private ScheduledExecutorService scheduler = null;
	private HashMap<String, String> errors = new HashMap<String, String>();
	int startDelaySeconds = 3;
	/**
	 * True only after startDemo has succeeded. A stop request while it is false returns success
	 * without calling stopDemo.
	 */
	private boolean demoRunning = false;

	/**
	 * Start JMX service (if enabled in config)
	 */
	private void startJmx() {
		try {
			// The registry must exist before the connector starts, because the URL's jndi part
			// binds the connector into a registry on this port.
			rmiRegistry = LocateRegistry.createRegistry(DragonflyConfig.JMX_RMI_REGISTRY_PORT);
			MBeanServer mBeanServer = ManagementFactory.getPlatformMBeanServer();
			try {
				// A failed registration is only logged, and the connector is still started without
				// the Statistics bean.
				mBeanServer.registerMBean(statistics, new ObjectName("Dragonfly2Java:name=Statistics"));
			} catch (Exception e) {
				DragonflySdkUtils.defaultLogger.error("RegisterMBean: " + DragonflySdkUtils.stackTraceToString(e));
			}

			HashMap<String, String> jmxEnv = new HashMap<String, String>();
			// These environment entries point the connector at the password and access files and
			// turn SSL off.
			jmxEnv.put("jmxremote.prepareAndAuthenticate", "true");
			jmxEnv.put("jmxremote.ssl", "false");
			jmxEnv.put("jmx.remote.x.password.file", DragonflyConfig.JMX_PASSWORD_FILE);
			jmxEnv.put("jmx.remote.x.access.file", DragonflyConfig.JMX_ACCESS_FILE);

			String url = "service:jmx:rmi://localhost:" + DragonflyConfig.JMX_RMI_SERVER_PORT + "/jndi/rmi://localhost:" + DragonflyConfig.JMX_RMI_REGISTRY_PORT + "/jmxrmi";
			jmxServer = JMXConnectorServerFactory.newJMXConnectorServer(new JMXServiceURL(url), jmxEnv, mBeanServer);
			jmxServer.start();
		} catch (Exception e) {
			// Any failure, including registry creation, is only logged. The fields may be left
			// partly set, and stopJmx handles each one separately.
			DragonflySdkUtils.defaultLogger.error("RegisterMBean: " + DragonflySdkUtils.stackTraceToString(e));
		}
	}

	/**
	 * Stop JMX service
	 */
	private void stopJmx() {
		// The connector is stopped before its registry is unexported.
		if (jmxServer != null) {
			try {
				jmxServer.stop();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		if (rmiRegistry != null) {
			try {
				// Passing true forces the unexport even if calls are still in progress.
				UnicastRemoteObject.unexportObject(rmiRegistry, true);
			} catch (Exception e) {
				DragonflySdkUtils.defaultLogger.error(DragonflyConfig.APP_NAME + ": Error while unregistering RMI registry");
			}
		}

		// Nulling both fields makes a second stopJmx call do nothing.
		jmxServer = null;
		rmiRegistry = null;
	}

	/**
	 * Release resources
	 */
	void cleanup() {
		if (scheduler != null) {
			scheduler.shutdown();
		}
		scheduler = null;

		stopJmx();
		webServer.stop();
		stopDragonfly();

		DragonflySdkUtils.defaultLogger.info(DragonflyConfig.APP_NAME + ": Cleanup called");
	}

	private void startDragonfly() {
		// A fresh map is handed to CameraConfig; getErrors returns this same instance.
		errors = new HashMap<String, String>();

		CameraConfig cameraConfig = new CameraConfig(
				DragonflyConfig.DEPTH_PREDICTION_MODEL,
				DragonflyConfig.PATH_TO_DEPTH_PREDICTION_FW,
				DragonflyConfig.PATH_TO_CHROMIUM,
				DragonflyConfig.WEBSERVER_PORT,
				DragonflyConfig.WEBSERVER_SSL_SUPPORTED,
				DragonflyConfig.WEBSERVER_AUTHENTICATION_REQUIRED,
				DragonflyConfig.CAM_MODE,
				DragonflyConfig.CAM_SOURCE,
				DragonflyConfig.CAM_IMAGE_WIDTH,
				DragonflyConfig.CAM_IMAGE_HEIGHT,
				DragonflyConfig.CAM_CALIBRATION_FILE,
				DragonflyConfig.CAM_PREVIEW_OPTION,
				DragonflyConfig.CAM_FOV,
				DragonflyConfig.MAP_CALIBRATION_METHOD,
				DragonflyConfig.WEBSERVER_WEBSOCKETS_ENABLED,
				DragonflyConfig.POSITION_UPLOAD_INTERVAL,
				DragonflyConfig.POSITION_UPLOAD_STORE,
				DragonflyConfig.VIDEO_RECORDING_ENABLED,
				DragonflyConfig.POSITION_LOG_ENABLED,
				DragonflyConfig.MAP_FUSION_ENABLED,
				DragonflyConfig.MAP_SYNC_ENABLED,
				DragonflyConfig.SITE_USERNAME,
				DragonflyConfig.SITE_PASSWORD,
				DragonflyConfig.SITE_ID,
				DragonflyConfig.START_POSITIONING_ON_INIT,
				DragonflyConfig.DEFAULT_MAP,
				DragonflyConfig.UPDATE_DEFAULT_MAP_ON_CHANGE,
				DragonflyConfig.RESET_MAP_ON_LOST_THRESHOLD,
				DragonflyConfig.DRIVING_MODE,
				errors
		);

		dragonfly = new Dragonfly(cameraConfig);
		// Authentication happens before the license check below.
		dragonfly.authenticate(DragonflyConfig.SITE_USERNAME, DragonflyConfig.SITE_PASSWORD, DragonflyConfig.SITE_ID);

		// When unlicensed, the SDK is not initialised and no scheduler or shutdown hook is set up.
		// dragonfly is still non-null, so the delegating methods still reach it.
		if (!dragonfly.isLicensed()){
			DragonflySdkUtils.defaultLogger.error(DragonflyConfig.APP_NAME + ": Systemfiles invalid or not found. Check installation please.");
		} else {
			initializeSdk(cameraConfig);

			if (DragonflyConfig.AUDIBLE_STATUS_ENABLED) {
				scheduler = Executors.newScheduledThreadPool(1);
				AudibleStatusRunnable audibleStatusRunnable = new AudibleStatusRunnable(this);
				// The status task runs on one thread, immediately and then once per second.
				scheduler.scheduleAtFixedRate(audibleStatusRunnable, 0, 1, TimeUnit.SECONDS);
			}

			// The hook is added only on the licensed path, so an unlicensed run gets no cleanup at
			// JVM exit from here.
			Runtime.getRuntime().addShutdownHook(new CleanupThread(this));
		}
	}

	public String startPositioning() {
		return dragonfly.startCamera();
	}

	public void stopPositioning() {
		dragonfly.stop();
	}

	public void clearOrigins() {
		dragonfly.clearOrigins();
	}

	public void setOrigins(double[] origins) {
		dragonfly.setOrigins(origins);
	}

	public boolean applyConfig(ConfigRequestResponse config) {
		return DragonflyConfig.saveConfig(config);
	}

	public ConfigRequestResponse getConfig() {
		return DragonflyConfig.readConfigResponse();
	}

	public boolean scheduleExit() {
		// Returns true at once. The exit task runs on a Timer thread 1000 ms later.
		new Timer().schedule(new ExitTimerTask(this), 1000);
		return true;
	}

	public boolean scheduleRelaunch() {
		// Builds the path to the running JRE's launcher, e.g. <java.home>/bin/java.
		String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
		File currentJar = null;
		try {
			/* is it a jar file? */
			currentJar = new File(DragonflyApp.class.getProtectionDomain().getCodeSource().getLocation().toURI());

			// When running from a classes directory rather than a jar, relaunching is refused and
			// false is returned.
			if (!currentJar.getName().endsWith(".jar")) {
				return false;
			}

		} catch (Exception e) {
			DragonflySdkUtils.defaultLogger.error(DragonflyConfig.APP_NAME + ": Could not determine JAR file " + e.getMessage());
			// A missing code source or a bad URI ends up here and also yields false.
			return false;
		}

		new Timer().schedule(new RestartTimerTask(this, java, currentJar), 1000); // wait 1 sec
		return true;
	}

	public void setLocalizationOnlyMode(boolean localizationOnly) {
		dragonfly.setLocalizationOnlyMode(localizationOnly);
	}

	public MapController getMapController() {
		return dragonfly.getMapController();
	}

	public Dragonfly getDragonfly() {
		return dragonfly;
	}

	public int getMapCalibrationMethod() {
		return(dragonfly.getMapCalibrationMethod());
	}

	public float[] getMapPoints() {
		return(dragonfly.getMapPoints());
	}

	public DragonflyStatus getStatus() {
		return(dragonfly.getStatus());
	}

	public byte[] takeSnapshot(boolean fullResolution) {
		return dragonfly.takeSnapshot(fullResolution);
	}

	public HashMap<String, Boolean> getFeatures() {
		return dragonfly.getFeatures();
	}

	public HashMap<String, String> getErrors() {
		return errors;
	}

	public VersionInfo getVersionInfo() {
		return dragonfly.getLatestVersionInfo();
	}

	/**
	 * With start false, this stops a running demo. With start true, it parses the levelId path
	 * parameter, validates the body against the schema, deserialises it, stops any running demo
	 * and starts a new one.
	 */
	public Object handleDemoRequest(Request request, Response response, boolean start) {
		CarDemoConfigurationRequest demoConfigurationRequest = null;
		int levelId = 0;
		ErrorResponse error = null;

		if (!start) {
			// Stop demo
			if (!demoRunning) {
				return new SuccessResponse();
			}

			dragonfly.stopDemo();
			demoRunning = false;
			return new SuccessResponse();
		} else {
			try {
				levelId = Integer.parseInt(request.params("levelId"));
			} catch (Exception e) {
				// A missing or non-numeric levelId is answered with an error before the body is
				// looked at.
				return new ErrorResponse(response, "Could not parse levelId from request");
			}

			// Start demo
			error = DragonflySdkUtils.validateJson(response, request.body(), "car_demo_configuration_request_schema", true);

			if (error != null) {
				return error;
			}

			try {
				// If Gson fails, demoConfigurationRequest stays null and is still passed to
				// startDemo.
				demoConfigurationRequest = gson.fromJson(request.body(), CarDemoConfigurationRequest.class);
			} catch (Exception e) {
				// Ignore
			}

			// A running demo is always stopped first. If the new start then fails, demoRunning
			// stays false.
			if (demoRunning) {
				dragonfly.stopDemo();
				demoRunning = false;
			}

			if (dragonfly.startDemo(levelId, demoConfigurationRequest)) {
				demoRunning = true;
				return new SuccessResponse();
			}

			return new ErrorResponse(response, "Could not start demo, check log of Java app.");
		}
	}

	private void initializeSdk(CameraConfig cameraConfig) {
		// The listener receives this app and the same config used to build the SDK.
		dragonfly.initialize(cameraConfig, new SdkInitListener(this, cameraConfig));
	}

	/**
	 * Release resource
	 */
	public void stopDragonfly() {
		dragonfly.release();
	}

	/**
	 * Constructor
	 */
	public DragonflyApp() {

		// Installed first, so uncaught exceptions from threads started later in construction are
		// logged.
		Thread.setDefaultUncaughtExceptionHandler(new ExceptionLogger());

		DragonflySdkUtils.defaultLogger.info(String.format(Locale.US, DragonflyConfig.APP_NAME + ": Starting Dragonfly2 v.%s ('%s' at '%s'), port: %d, secure: %b, auth: %b, log: %s, JMX: %b (%d, %d)",
							DragonflySdkUtils.version,
							DragonflyConfig.SITE_USERNAME,
							DragonflyConfig.SITE_ID,
							DragonflyConfig.WEBSERVER_PORT,
							DragonflyConfig.WEBSERVER_SSL_SUPPORTED,
							DragonflyConfig.WEBSERVER_AUTHENTICATION_REQUIRED,
							DragonflyConfig.LOG_LEVEL,
							DragonflyConfig.JMX_REMOTE_MONITORING_ENABLED,
							DragonflyConfig.JMX_RMI_REGISTRY_PORT,
							DragonflyConfig.JMX_RMI_SERVER_PORT
				));

		if (DragonflyConfig.JMX_REMOTE_MONITORING_ENABLED) {
			startJmx();
		}

		// The SDK starts before the web server is created. The web server is created even when the
		// license check failed.
		startDragonfly();
		webServer = new WebServer(this);
	}

    private static void launchWebApp() {
        DragonflySdkUtils.defaultLogger.trace(DragonflyConfig.APP_NAME + ": Attempting to launch web application at " + "localhost:" + DragonflyConfig.WEBSERVER_PORT);
        java.util.Timer t = new java.util.Timer();
        // The launch task runs once on a Timer thread after 3000 ms.
        t.schedule(new LaunchWebAppTask(), 3000); // wait for 3 seconds
    }

	/**
	 * The main method.
	 */
	public static void main(String[] args) {
		DragonflySdkUtils.initDefaultLogger();

		boolean running = false;
		boolean firstRun = true;
		int code = -1;

		while (!running) {
			// A negative code means the configuration could not be used. The dialog is then shown,
			// and the loop loads the configuration again.
			code = DragonflyConfig.loadConfig();

			if (code >= 0) {
				// The log level from the configuration is applied only after a successful load.
				DragonflySdkUtils.defaultLogger.setLevel(DragonflyConfig.LOG_LEVEL);
				running = true;
				continue;
			}

			// Marks that the dialog was shown at least once.
			firstRun = false;

			// The stored password is decrypted before it pre-fills the dialog.
			new ConfigDialog(code == 1,
					DragonflyConfig.SITE_ID,
					DragonflyConfig.SITE_USERNAME,
					DragonflySdkUtils.decrypt(DragonflyConfig.SITE_PASSWORD));
		}

		// Create position logger
		if (DragonflyConfig.POSITION_LOG_ENABLED) {
			DragonflySdkUtils.initPositionLogger();
		}

		// launch web application once the configuration dialog has been used
		if (code == 0 && !firstRun) {
            // The web app is opened only when the dialog was used and the final load returned
            // exactly 0.
            launchWebApp();
		}

		new DragonflyApp();
	}
}
