/*
 * Tests the car demo on the program that TestApp.startCarDemo initialises once per JVM. Car
 * commands are sent as text on a status websocket opened in @BeforeAll. The car is TestApp.car, a
 * UDP socket, and received reads the datagrams it gets. Level fences are JSON files under
 * site-data/levels, which the demo fetches through url_override. State shared across tests
 * includes the static CarDemoControl.running flag, dragonfly.carDemoControl.state and any
 * datagrams still pending. For this reason, stopDemo runs after each test to stop the demo and
 * positioning, resume control and drain the socket, so that the next test counts only its own
 * commands.
 */
package com.pellenor.dragonfly2.sdk;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.pellenor.dragonfly2.TestApp;

import java.io.File;
import java.io.FileWriter;
import java.net.DatagramPacket;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.net.http.WebSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The car demo behind the licence check, started directly: car commands from the status
 * websocket, demo start/stop, the geofence fetch and the worker that pauses the car.
 */
class CarDemoTest {
    static final String DEMO = "/api/v1/utils/demo";
    /**
     * The socket is opened with a listener that does nothing; it is used only for sending
     * commands.
     */
    static WebSocket statusSocket;
    static Dragonfly dragonfly;

    @BeforeAll
    static void startCarDemo() throws Exception {
        TestApp.startCarDemo();
        dragonfly = TestApp.app.getDragonfly();
        statusSocket = TestApp.http.newWebSocketBuilder()
                .buildAsync(URI.create("ws://127.0.0.1:" + TestApp.port + "/websockets/status"), new WebSocket.Listener() { })
                .join();
        new File("site-data/levels").mkdirs();
        // An exclusion zone on level 2 with a corner at the position used below (vertexes are [lng, lat])
        try (FileWriter w = new FileWriter("site-data/levels/2.json")) {
            // The fence is a square about 0.0001 degrees on a side with its south-west corner at
            // longitude 11.5, latitude 48.1, so a position at 48.1, 11.5 lies exactly on the
            // fence.
            w.write("[{\"name\": \"stairs\", \"behavior\": \"exclude\", \"vertexes\": [[[11.5, 48.1], [11.5001, 48.1], [11.5001, 48.1001], [11.5, 48.1001]]]}]");
        }
    }

    @AfterEach
    void stopDemo() throws Exception {
        TestApp.call("PUT", DEMO + "/stop", null);
        TestApp.call("PUT", "/api/v1/positioning/stop", null);
        // Undoes any pauseControl left by a test, so later commands are not swallowed.
        dragonfly.resumeControl();
        // The 200 ms wait lets the stop commands arrive, and received(0) then discards them.
        TestApp.sleep(200);
        received(0);
    }

    static String startDemo(int level, String settings) throws Exception {
        // Settings are added as extra members after url_override. For example, speed 70 gives
        // {"url_override": ".../sites/", "speed": 70}, and empty settings give an object with
        // url_override alone.
        String body = "{\"url_override\": \"" + TestApp.siteUrl + "/sites/\"" + (settings.isEmpty() ? "" : ", " + settings) + "}";
        return TestApp.json("PUT", DEMO + "/start/" + level, body).getAsJsonObject().get("status").getAsString();
    }

    /** The next n datagrams the car received; with n = 0, drops what is pending. */
    static List<String> received(int n) throws Exception {
        List<String> commands = new ArrayList<>();
        byte[] buffer = new byte[256];
        // When draining, a 100 ms silence ends the read. When counting, each datagram gets up to 3
        // seconds, so a list shorter than n means fewer commands arrived.
        TestApp.car.setSoTimeout(n == 0 ? 100 : 3000);
        try {
            while (n == 0 || commands.size() < n) {
                DatagramPacket p = new DatagramPacket(buffer, buffer.length);
                TestApp.car.receive(p);
                // p.getLength limits the string to this datagram, so leftovers from a longer
                // earlier datagram in the shared buffer are not included.
                commands.add(new String(p.getData(), 0, p.getLength()));
            }
        } catch (SocketTimeoutException e) {
            // nothing more
        }
        return commands;
    }

    static List<String> drive(String message, int expected) throws Exception {
        // join makes the send finish before the car's replies are read.
        statusSocket.sendText(message, true).join();
        return received(expected);
    }

    static void positionAt(int level, double lat, double lng) throws Exception {
        // Starts positioning on the given level with its origin at the given latitude and
        // longitude, which the demo's worker then reads as the car's position.
        TestApp.call("PUT", "/api/v1/positioning/start",
                "[{\"levelId\": " + level + ", \"origin_lat\": " + lat + ", \"origin_lng\": " + lng + ", \"origin_alt\": 0, \"rotation\": 0}]");
    }

    @Test
    void websocketCommandsReachTheCarPerCarVersion() throws Exception {
        startDemo(5, "\"car_version\": 1, \"speed\": 70");
        // With version 1, one combined command such as fl becomes a speed setting followed by
        // separate forward and left datagrams.
        assertEquals(Arrays.asList("speed70", "forward", "left"), drive("{\"tag\": \"cc\", \"c\": \"fl\"}", 3));
        startDemo(5, "\"car_version\": 2, \"speed\": 70");
        // With version 2, each side gets its own direction and speed, so fw produces four
        // datagrams.
        assertEquals(Arrays.asList("leftforward", "leftspeed70", "rightforward", "rightspeed70"), drive("{\"tag\": \"cc\", \"c\": \"fw\"}", 4));
        startDemo(5, "\"car_version\": 3");
        // With version 3 and b set to on, a beep datagram comes before the movement.
        assertEquals(Arrays.asList("beep", "backward"), drive("{\"tag\": \"cc\", \"c\": \"bw\", \"b\": \"on\"}", 2));

        dragonfly.pauseControl();
        // Pausing sends stop and then home to the car at once.
        assertEquals(Arrays.asList("stop", "home"), received(2));
        // While paused, a movement command yields nothing within the 3 second wait.
        assertEquals(0, drive("{\"tag\": \"cc\", \"c\": \"fw\"}", 1).size(), "paused: no movement");
        assertEquals(Arrays.asList("stop"), drive("{\"tag\": \"cc\", \"c\": \"s\"}", 1), "stop still passes");
    }

    @Test
    void demoStartRefusesABadLevelAndABodyTheSchemaRejects() throws Exception {
        // A level segment that is not a number is answered with this message, not with a started
        // demo.
        assertEquals("Could not parse levelId from request",
                TestApp.json("PUT", DEMO + "/start/first", "{}").getAsJsonObject().get("message").getAsString());
        assertEquals(400, TestApp.call("PUT", DEMO + "/start/2", "{\"speed\": \"fast\"}").statusCode());
    }

    @Test
    void failedGeofenceFetchDoesNotStartTheDemo() throws Exception {
        // The route answers success before the fence fetch runs. Since this test writes no fence
        // file for level 6, the fetch fails and the demo is never marked running.
        assertEquals("success", startDemo(6, ""));
        TestApp.sleep(1000);
        assertFalse(CarDemoControl.running);
        // A level whose metadata holds no fence list
        try (FileWriter w = new FileWriter("site-data/levels/7.json")) {
            // fences here is a string, not a list of fences, so the fetch is expected to fail as
            // it did for level 6.
            w.write("{\"fences\": \"none\"}");
        }
        assertEquals("success", startDemo(7, ""));
        TestApp.sleep(1000);
        assertFalse(CarDemoControl.running);
    }

    @Test
    void workerPausesTheCarAtTheFenceAndResumesAwayFromIt() throws Exception {
        // Places the car on the corner of the level 2 fence written in startCarDemo.
        positionAt(2, 48.1, 11.5);
        // A 50 ms check interval gets the worker to notice the fence quickly; movement_lock_time
        // is set to 300 ms.
        assertEquals("success", startDemo(2, "\"position_check_interval\": 50, \"movement_lock_time\": 300"));
        assertEquals(Arrays.asList("stop", "home"), received(2), "paused at the fence");
        assertTrue(CarDemoControl.running);
        // Waits up to 5 seconds, at 100 ms intervals, for the worker's state to reach PAUSED.
        for (int i = 0; i < 50 && dragonfly.carDemoControl.state != CarDemoState.PAUSED; i++)
            TestApp.sleep(100);
        assertEquals(CarDemoState.PAUSED, dragonfly.carDemoControl.state);

        // Moves the position 0.1 degrees of latitude north, about 11 km from the fence, so the
        // worker should leave PAUSED.
        positionAt(2, 48.2, 11.5);
        for (int i = 0; i < 50 && dragonfly.carDemoControl.state == CarDemoState.PAUSED; i++)
            TestApp.sleep(100);
        assertEquals(CarDemoState.READY, dragonfly.carDemoControl.state);
        // No speed was set at start, so the speed command that comes before forward is speed100.
        assertEquals(Arrays.asList("speed100", "forward", "home"), drive("{\"tag\": \"cc\", \"c\": \"fw\"}", 3), "driving again");
    }

    @Test
    void workerPausesTheCarAtTheSameDistanceFromAFenceEastOrNorthOfIt() throws Exception {
        // 0.40 m in degrees of longitude and of latitude at 48.1 N: within the default proximity_on, 0.5 m
        double dLat = Math.toDegrees(0.40 / 6371009), dLng = dLat / Math.cos(Math.toRadians(48.1));
        // [west, south, east, north] of a fence whose west edge (level 3), or south edge (level 4), is 0.40 m from the car
        double[][] fences = { {11.5 + dLng, 48.0999, 11.5001, 48.1001}, {11.4999, 48.1 + dLat, 11.5001, 48.1001} };
        for (int level = 3; level <= 4; level++) {
            // Worked numbers: dLat is 0.40 / 6371009, about 6.28e-8 radians or 3.60e-6 degrees.
            // Dividing by cos(48.1 degrees), about 0.668, gives dLng of about 5.39e-6 degrees.
            // Both offsets come out at the same ground distance from the car.
            double[] f = fences[level - 3];
            try (FileWriter w = new FileWriter("site-data/levels/" + level + ".json")) {
                // Writes the four corners as [lng, lat] pairs in the order west-south, east-south,
                // east-north, west-north.
                w.write("[{\"name\": \"wall\", \"behavior\": \"exclude\", \"vertexes\": [[[" + f[0] + ", " + f[1] + "], [" + f[2] + ", " + f[1]
                        + "], [" + f[2] + ", " + f[3] + "], [" + f[0] + ", " + f[3] + "]]]}]");
            }
            positionAt(level, 48.1, 11.5);
            assertEquals("success", startDemo(level, "\"position_check_interval\": 50"));
            assertEquals(Arrays.asList("stop", "home"), received(2), "paused by the fence of level " + level);
            // @AfterEach runs only once the whole test has ended, so calling stopDemo here stops
            // the demo and drains the socket between the two levels.
            stopDemo();
        }
    }
}
