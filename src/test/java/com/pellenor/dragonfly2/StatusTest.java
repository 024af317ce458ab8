/*
 * Tests three views of the running program's status, all against the single instance that TestApp
 * starts per JVM. The REST route must name the site, the version and the device. The status
 * websocket is read by a listener that puts each status object into a queue, which the test polls
 * while PositioningTest runs positioning. The platform MBean server must expose a Statistics bean
 * whose LogLevel attribute starts at the LOG_LEVEL that TestApp writes. Any test that changes
 * shared state, such as the position or the log level, restores it in a finally block, so later
 * tests see the defaults.
 */
package com.pellenor.dragonfly2;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;

import java.lang.management.ManagementFactory;
import java.net.URI;
import java.net.http.WebSocket;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.management.Attribute;
import javax.management.MBeanServer;
import javax.management.ObjectName;

import org.junit.jupiter.api.Test;

class StatusTest {

    @Test
    void statusNamesSiteAndEngineVersion() throws Exception {
        // TestApp.json goes through TestApp.call, which calls start itself, so this test needs no
        // explicit start.
        JsonObject status = TestApp.json("GET", "/api/v1/utils/status", null).getAsJsonObject();
        assertEquals(TestApp.SITE, status.get("siteId").getAsString());
        assertTrue(status.get("version").getAsString().contains("/"), "SDK and engine version");
        assertTrue(status.get("deviceId").getAsString().startsWith("D"));
    }

    @Test
    void statusWebsocketSendsThePositionWhilePositioningRuns() throws Exception {
        TestApp.start();
        BlockingQueue<JsonObject> statuses = new LinkedBlockingQueue<>();
        WebSocket socket = TestApp.http.newWebSocketBuilder()
                .buildAsync(URI.create("ws://127.0.0.1:" + TestApp.port + "/websockets/status"), new WebSocket.Listener() {
                    // A message can arrive in several fragments, so the text builds up here until
                    // the fragment marked last arrives, and the buffer is cleared after each
                    // complete message.
                    final StringBuilder text = new StringBuilder();

                    public CompletionStage<?> onText(WebSocket webSocket, CharSequence data, boolean last) {
                        text.append(data);
                        if (last) {
                            JsonObject message = TestApp.gson.fromJson(text.toString(), JsonObject.class);
                            // Only messages that carry a status member are queued; other message
                            // kinds on the same socket are dropped.
                            if (message.has("status"))
                                statuses.add(message.getAsJsonObject("status"));
                            text.setLength(0);
                        }
                        // The java.net.http WebSocket delivers a further message only after
                        // request is called, so without this line the listener would get nothing
                        // after its first fragment.
                        webSocket.request(1);
                        return null;
                    }
                }).join();
        PositioningTest.start();
        try {
            JsonObject status = statuses.poll(5, TimeUnit.SECONDS);
            // Statuses sent before a position exists have no latitude and are skipped. The loop
            // ends with null once five seconds pass without a message.
            while (status != null && !status.has("latitude"))
                status = statuses.poll(5, TimeUnit.SECONDS);
            assertNotNull(status, "a status with a position");
            assertEquals(48.1, status.get("latitude").getAsDouble(), 1e-9);
            assertEquals(11.5, status.get("longitude").getAsDouble(), 1e-9);
        } finally {
            PositioningTest.stop();
            socket.abort();
        }
    }

    @Test
    void jmxStatisticsBeanReadsAndSetsTheLogLevel() throws Exception {
        TestApp.start();
        MBeanServer server = ManagementFactory.getPlatformMBeanServer();
        ObjectName statistics = new ObjectName("Dragonfly2Java:name=Statistics");
        // The attribute comes back as a Long, and assertEquals compares boxed objects, so the
        // expected value must be the long 6L; an int 6 would not be equal.
        assertEquals(6L, server.getAttribute(statistics, "LogLevel"), "LOG_LEVEL of the properties file");
        try {
            server.setAttribute(statistics, new Attribute("LogLevel", 5L));
            assertEquals(5L, server.getAttribute(statistics, "LogLevel"));
        } finally {
            // Puts back the level that TestApp wrote, so tests that run afterwards log at the
            // configured level.
            server.setAttribute(statistics, new Attribute("LogLevel", 6L));
        }
        assertTrue(((String) server.getAttribute(statistics, "Info")).startsWith("Version "));
    }
}
