/*
 * Tests how ApiClient handles a server that misbehaves. Before each test, a JDK HttpServer starts
 * on a free loopback port with three contexts: one cuts its body short, one refuses with a body,
 * and one refuses without a body. Each call's result is passed through a callback into a
 * CompletableFuture, and the test waits up to 10 seconds for it. After an error, the client's
 * connection pool is inspected to confirm that the failed call's connection was returned to the
 * pool as idle.
 */
package com.pellenor.dragonfly2.sdk;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.google.gson.JsonObject;
import com.pellenor.dragonfly2.TestApp;
import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * The site server calls of ApiClient against a server that fails: a body cut short, error
 * statuses with and without a body.
 */
class ApiClientTest {

    HttpServer server;
    String url;
    /**
     * JUnit creates a new test instance for each test method by default, so each test gets its own
     * client, and the idle count in its pool starts with no earlier connections.
     */
    final ApiClient client = new ApiClient(new SdkState());

    @BeforeEach
    void startServer() throws Exception {
        // Port 0 lets the system pick a free port; url reads the chosen port back after start.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/cut", exchange -> {
            // The headers promise 100 bytes but only one is written before close, so the client
            // sees a truncated body.
            exchange.sendResponseHeaders(200, 100);
            exchange.getResponseBody().write('{');
            exchange.close();
        });
        server.createContext("/refused", exchange -> {
            byte[] body = "bad map".getBytes();
            // GET is refused with 404 and any other method with 400, both with the text bad map as
            // the body. This lets one context serve both the request test and the upload test.
            exchange.sendResponseHeaders(exchange.getRequestMethod().equals("GET") ? 404 : 400, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.createContext("/empty", exchange -> {
            // A length of -1 means the response has no body at all.
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
        });
        server.start();
        url = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @AfterEach
    void stopServer() {
        server.stop(0);
    }

    /**
     * Turns the success and error callbacks into one string, success or error: followed by the
     * message, so each test compares a single value.
     */
    static CompletionCallback completion(CompletableFuture<String> result) {
        return new CompletionCallback() {
            public void onSuccess() { result.complete("success"); }
            public void onError(String error) { result.complete("error: " + error); }
        };
    }

    /** Waits until the failed call's connection is back in the pool, idle. */
    void assertConnectionReleased() {
        // Waits up to 50 times 100 ms for the connection to become idle, because it is released
        // after the callback has already fired.
        for (int i = 0; i < 50 && client.client.connectionPool().idleConnectionCount() == 0; i++)
            TestApp.sleep(100);
        // Exactly one idle connection shows that the error path closed the response and returned
        // its connection to the pool rather than holding it.
        assertEquals(1, client.client.connectionPool().idleConnectionCount(), "connection released");
    }

    @Test
    void aBodyCutShortIsAnError() throws Exception {
        CompletableFuture<String> response = new CompletableFuture<>();
        // The response callback receives a JSON envelope even on failure; here its status must be
        // error.
        client.sendRequest("GET", url + "/cut", "", null, null, response::complete);
        JsonObject envelope = client.gson.fromJson(response.get(10, TimeUnit.SECONDS), JsonObject.class);
        assertEquals("error", envelope.get("status").getAsString());
    }

    @Test
    void refusedCallsReportTheServersReasonAndFreeTheirConnection() throws Exception {
        CompletableFuture<String> response = new CompletableFuture<>();
        client.sendRequest("GET", url + "/refused", "", null, null, response::complete);
        // The envelope's code member carries the HTTP status that the server sent.
        assertEquals(404, client.gson.fromJson(response.get(10, TimeUnit.SECONDS), JsonObject.class).get("code").getAsInt());
        assertConnectionReleased();

        CompletableFuture<String> upload = new CompletableFuture<>();
        client.uploadFiles("POST", url + "/refused", "{}", null, "u", "p", completion(upload));
        // For the upload, the refusal's body text is passed to onError as the message.
        assertEquals("error: bad map", upload.get(10, TimeUnit.SECONDS));
        assertConnectionReleased();
    }

    @Test
    void aDownloadRefusedWithoutBodyIsAnError() throws Exception {
        CompletableFuture<String> download = new CompletableFuture<>();
        client.downloadAsync("GET", "u", "p", url + "/empty", "map.osm", Files.createTempDirectory("download").toString(), completion(download));
        // With no body to read, the error message is empty, which leaves only the error: prefix.
        assertEquals("error: ", download.get(10, TimeUnit.SECONDS));
    }
}
