package com.pellenor.dragonfly2;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.pellenor.dragonfly2.sdk.DragonflySdkUtils;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;

import spark.Spark;

/**
 * Starts the program once per test JVM, as DragonflyApp.main does after the configuration is
 * loaded, in the working directory target/test-run (where the native stand-ins are built).
 */
final class TestApp {
    static final String SITE = "site1", LOGIN = "alice", PASSWORD = "secret";
    static DragonflyApp app;
    static int port;
    static final HttpClient http = HttpClient.newHttpClient();
    static final Gson gson = new Gson();

    static synchronized DragonflyApp start() throws IOException {
        if (app == null) {
            DragonflySdkUtils.initDefaultLogger();
            port = freePort();
            new File("data/config").mkdirs();
            try (FileWriter w = new FileWriter(DragonflyConfig.PROPERTIES_FILE)) {
                w.write("SITE_ID=" + SITE + "\nSITE_USERNAME=" + LOGIN + "\nSITE_PASSWORD=" + DragonflySdkUtils.encrypt(PASSWORD)
                        + "\nWEBSERVER_PORT=" + port + "\nAUDIBLE_STATUS_ENABLED=false\nLOG_LEVEL=4\n"
                        + "VPS_SERVER_URL=http://127.0.0.1:" + freePort() + "/api/v1\n");
            }
            DragonflyConfig.loadConfig();
            app = new DragonflyApp();
            Spark.awaitInitialization();
        }
        return app;
    }

    static int freePort() throws IOException {
        try (ServerSocket s = new ServerSocket(0)) {
            return s.getLocalPort();
        }
    }

    static HttpResponse<String> call(String method, String path, String body) throws Exception {
        start();
        HttpRequest request = HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + port + path))
                .method(method, body == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(body))
                .build();
        return http.send(request, HttpResponse.BodyHandlers.ofString());
    }

    static JsonElement json(String method, String path, String body) throws Exception {
        return gson.fromJson(call(method, path, body).body(), JsonElement.class);
    }
}
