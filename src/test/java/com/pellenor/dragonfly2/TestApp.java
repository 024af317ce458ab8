package com.pellenor.dragonfly2;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.pellenor.dragonfly2.sdk.DragonflySdkUtils;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.concurrent.TimeUnit;

import spark.Spark;

/**
 * Starts the site-server stand-in and the program once per test JVM, as DragonflyApp.main does
 * after the configuration is loaded, in the working directory target/test-run (where the native
 * stand-ins are built). The program signs in at start, which leaves the token positioning needs.
 */
public final class TestApp {
    /**
     * These values go both into the properties file and into the site server's arguments, so
     * sign-in matches.
     */
    public static final String SITE = "site1", LOGIN = "alice", PASSWORD = "secret", DEFAULT_MAP = "onstart";
    /** The map that positioning ran on when it started on init, after Dragonfly.initialize. */
    public static String mapStartedOnInit;
    public static DragonflyApp app;
    public static int port, sitePort;
    public static String siteUrl;
    static Process siteServer;
    public static DatagramSocket car;
    static boolean carDemoStarted;
    public static final HttpClient http = HttpClient.newHttpClient();
    static final Gson gson = new Gson();

    /**
     * Runs once per JVM: after the first call app is non-null and the body is skipped. The site
     * server is started before the properties file is written, because VPS_SERVER_URL needs its
     * port. The config is loaded before DragonflyApp is built.
     */
    public static synchronized DragonflyApp start() throws IOException {
        if (app == null) {
            DragonflySdkUtils.initDefaultLogger();
            port = freePort();
            new File("site-data").mkdirs();
            try (FileWriter w = new FileWriter("site-data/version.json")) {
                // The updateinfo test expects this version.
                w.write("{\"version\": \"99.0.0\", \"patch_url_linux\": \"linux.zip\", \"patch_url_macos\": \"macos.zip\"}");
            }
            siteUrl = "http://127.0.0.1:" + startSiteServer() + "/api/v1";
            new File("data/config").mkdirs();
            try (FileWriter w = new FileWriter(DragonflyConfig.PROPERTIES_FILE)) {
                // The password is stored encrypted; UtilsTest compares the encrypt route's answer
                // with this value.
                w.write("SITE_ID=" + SITE + "\nSITE_USERNAME=" + LOGIN + "\nSITE_PASSWORD=" + DragonflySdkUtils.encrypt(PASSWORD)
                        + "\nWEBSERVER_PORT=" + port + "\nAUDIBLE_STATUS_ENABLED=false\nLOG_LEVEL=6\nPOSITION_UPLOAD_INTERVAL=1000\nCAM_SOURCE=rtsp:camera\n"
                        + "VPS_SERVER_URL=" + siteUrl + "\nJMX_REMOTE_MONITORING_ENABLED=true\nJMX_RMI_REGISTRY_PORT=" + freePort()
                        + "\nJMX_RMI_SERVER_PORT=" + freePort() + "\nPOSITION_LOG_ENABLED=true\n"
                        + "DRIVING_MODE=true\nSTART_POSITIONING_ONINIT=true\nDEFAULT_MAP=" + DEFAULT_MAP + "\n");
            }
            // The return value of loadConfig is not checked here.
            DragonflyConfig.loadConfig();
            DragonflySdkUtils.defaultLogger.setLevel(DragonflyConfig.LOG_LEVEL);
            DragonflySdkUtils.initPositionLogger();
            app = new DragonflyApp();
            Spark.awaitInitialization();
            // The token file appears once sign-in at start succeeds. The wait lasts up to 100 ×
            // 100 ms = 10 s, and the start does not fail if the file never appears.
            File token = new File("data/config/dragonfly2.token");
            for (int i = 0; i < 100 && !token.exists(); i++)
                sleep(100);
        }
        return app;
    }

    /**
     * What the program runs only behind the licence check: Dragonfly.initialize, called here
     * directly (update checker, position uploader, car control over UDP to the socket car, and
     * positioning started on init with DEFAULT_MAP).
     */
    public static synchronized void startCarDemo() throws Exception {
        start();
        if (!carDemoStarted) {
            // Any free loopback port. Its number goes into cardemo.json, so car control sends its
            // UDP packets here. Receives time out after 3 s.
            car = new DatagramSocket(0, InetAddress.getLoopbackAddress());
            car.setSoTimeout(3000);
            new File("data/jsmeta/" + SITE).mkdirs();
            try (FileWriter w = new FileWriter("data/jsmeta/" + SITE + "/cardemo.json")) {
                w.write("{\"udp_server_host\": \"127.0.0.1\", \"udp_server_port\": " + car.getLocalPort() + "}");
            }
            // DEFAULT_MAP, saved as a user would; a second map is the current one until init loads the first
            PositioningTest.start();
            call("POST", "/api/v1/maps", "{\"map_name\": \"" + DEFAULT_MAP + "\", \"description\": \"default\"}");
            call("POST", "/api/v1/maps", "{\"map_name\": \"before_init\", \"description\": \"current\"}");
            PositioningTest.stop();
            // Called directly, bypassing the licence check that precedes it in the program.
            app.dragonfly.initialize(app.dragonfly.getConfig(), new SdkInitListener(app, app.dragonfly.getConfig()));
            carDemoStarted = true;
            // START_POSITIONING_ONINIT: positioning starts a few seconds after the camera init; it is
            // awaited and stopped, so that the tests begin with positioning stopped.
            for (int i = 0; i < 100 && mapStartedOnInit == null; i++, sleep(100)) {
                JsonObject status = PositioningTest.status();
                if (status.get("isStarted").getAsBoolean())
                    mapStartedOnInit = status.get("currentMapName").getAsString();
            }
            PositioningTest.stop();
        }
    }

    /**
     * Runs stubs/site-server with the test's site, login and password; returns its port.
     */
    static int startSiteServer() throws IOException {
        // The site server runs as a single-file Java source with the Gson jar on its classpath.
        // Its path is relative to target/test-run. The shutdown hook ends it when the test JVM
        // exits. The start waits up to 200 × 100 ms = 20 s for its port to accept connections.
        sitePort = freePort();
        String gsonJar = Gson.class.getProtectionDomain().getCodeSource().getLocation().getPath();
        ProcessBuilder pb = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp", gsonJar,
                "../../stubs/site-server/SiteServer.java", "" + sitePort, SITE, LOGIN, PASSWORD, "site-data")
                .redirectErrorStream(true).redirectOutput(new File("site-server.log"));
        siteServer = pb.start();
        Runtime.getRuntime().addShutdownHook(new Thread(siteServer::destroy));
        for (int i = 0; i < 200; i++) {
            try (java.net.Socket s = new java.net.Socket("127.0.0.1", sitePort)) {
                return sitePort;
            } catch (IOException e) {
                sleep(100);
            }
        }
        throw new IOException("site server stand-in did not start");
    }

    /**
     * On interrupt the flag is set again and the sleep ends early.
     */
    public static void sleep(long ms) {
        try {
            TimeUnit.MILLISECONDS.sleep(ms);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    public static int freePort() throws IOException {
        try (ServerSocket s = new ServerSocket(0)) {
            return s.getLocalPort();
        }
    }

    /**
     * Starts the program if needed; a null body sends no body.
     */
    public static HttpResponse<String> call(String method, String path, String body) throws Exception {
        start();
        HttpRequest request = HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + port + path))
                .method(method, body == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(body))
                .build();
        return http.send(request, HttpResponse.BodyHandlers.ofString());
    }

    /**
     * The response body must be JSON, or parsing throws.
     */
    public static JsonElement json(String method, String path, String body) throws Exception {
        return gson.fromJson(call(method, path, body).body(), JsonElement.class);
    }
}
