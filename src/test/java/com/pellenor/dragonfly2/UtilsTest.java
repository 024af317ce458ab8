/*
 * Each test drives a route through TestApp.call or TestApp.json, so all tests share one program
 * started by TestApp, along with its properties file, its data/config directory and its JSON
 * store. The config tests rewrite cam_fov in that shared file. The terminate test is the
 * exception: it starts a second JVM in its own directory and port, so the shared program keeps
 * running.
 */
package com.pellenor.dragonfly2;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;

import java.io.File;
import java.io.FileWriter;
import java.lang.reflect.Field;
import java.net.URI;
import java.net.http.HttpRequest;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.TimeUnit;
import java.net.http.HttpResponse;

import javax.sound.sampled.AudioSystem;

import org.junit.jupiter.api.Test;

/**
 * The smaller utils routes: JSON store, errors, config, the web page, restart and terminate, and
 * the audible status.
 */
class UtilsTest {
    /**
     * The store path ends in the site id and a key, so the tests here all work on one stored
     * value.
     */
    static final String STORE = "/api/v1/utils/scribble/" + TestApp.SITE + "/notes";

    @Test
    void jsonStoreKeepsReadsAndDeletesAValue() throws Exception {
        assertEquals("success", TestApp.json("PUT", STORE, "{\"floor\": 3}").getAsJsonObject().get("status").getAsString());
        assertEquals(3, TestApp.json("GET", STORE, null).getAsJsonObject().get("floor").getAsInt());
        assertEquals("success", TestApp.json("DELETE", STORE, null).getAsJsonObject().get("status").getAsString());
        // Once the value is deleted, a read without a default is refused with 400.
        assertEquals(400, TestApp.call("GET", STORE, null).statusCode());
        // When a default query parameter is given, it is returned in place of the missing value as
        // a JSON string, which is why the expected body includes the quotes.
        assertEquals("\"none\"", TestApp.call("GET", STORE + "?default=none", null).body());
    }

    @Test
    void errorsNameTheMisconfiguredSetting() throws Exception {
        JsonObject errors = TestApp.json("GET", "/api/v1/utils/errors", null).getAsJsonObject();
        // TestApp writes CAM_SOURCE=rtsp:camera, and the errors map, keyed by setting name,
        // reports this setting as misconfigured.
        assertTrue(errors.get("CAM_SOURCE").getAsString().contains("Misconfigured CAM_SOURCE"));
    }

    @Test
    void configIsWrittenAndReadBackAndABadBodyIsRefused() throws Exception {
        JsonObject config = TestApp.json("GET", "/api/v1/utils/config", null).getAsJsonObject();
        // The full config read above is sent back with one field changed, so the PUT carries every
        // setting.
        config.addProperty("cam_fov", 33.5);
        JsonObject saved = TestApp.json("PUT", "/api/v1/utils/config", config.toString()).getAsJsonObject();
        assertEquals(33.5, saved.get("cam_fov").getAsDouble(), 1e-6);
        assertEquals(TestApp.SITE, saved.get("site_id").getAsString());

        // Sending a string where the schema expects a number is refused with 400, and nothing is
        // saved.
        HttpResponse<String> bad = TestApp.call("PUT", "/api/v1/utils/config", "{\"cam_fov\": \"wide\"}");
        assertEquals(400, bad.statusCode());
        assertTrue(bad.body().contains("cam_fov"), "the schema's message names the field");
    }

    @Test
    void savingOneSettingKeepsTheOthers() throws Exception {
        // The body holds cam_fov alone. The checks below show that site_id and the port that
        // TestApp wrote remain, so a partial PUT merges into the stored settings rather than
        // replacing them.
        JsonObject saved = TestApp.json("PUT", "/api/v1/utils/config", "{\"cam_fov\": 40}").getAsJsonObject();
        assertEquals(40, saved.get("cam_fov").getAsDouble(), 1e-6);
        assertEquals(TestApp.SITE, saved.get("site_id").getAsString());
        assertEquals(TestApp.port, saved.get("webserver_port").getAsInt());
        // The properties file that TestApp writes has no WEBSERVER_WEBSOCKETS_ENABLED entry, so it
        // is expected to stay at its default of true.
        assertTrue(DragonflyConfig.WEBSERVER_WEBSOCKETS_ENABLED, "a setting the file does not hold keeps its default");
    }

    @Test
    void encryptGivesTheStoredPasswordAndCalibrationFilesAreListed() throws Exception {
        java.util.Properties stored = new java.util.Properties();
        try (java.io.FileReader r = new java.io.FileReader(DragonflyConfig.PROPERTIES_FILE)) {
            stored.load(r);
        }
        // TestApp stored DragonflySdkUtils.encrypt(PASSWORD) as SITE_PASSWORD, so this holds only
        // if the encrypt route gives the same output for the same input.
        assertEquals(stored.getProperty("SITE_PASSWORD"), TestApp.call("GET", "/api/v1/utils/encrypt?value=" + TestApp.PASSWORD, null).body());

        for (String name : new String[] { "cam_left.json", "cam_right.json" })
            new FileWriter("data/config/" + name).close();
        // Whitespace is stripped so that only the names and their order are compared, not the JSON
        // layout; the expected value lists exactly these two files.
        assertEquals("[\"cam_left.json\",\"cam_right.json\"]", TestApp.call("GET", "/api/v1/utils/calibrationfiles", null).body().replaceAll("\\s", ""));
    }

    @Test
    void unhandledRequestsLeadToThePage() throws Exception {
        HttpResponse<String> r = TestApp.call("GET", "/nowhere", null);
        // An unmatched path is answered with a 302 redirect to index.html instead of a 404.
        assertEquals(302, r.statusCode());
        assertTrue(r.headers().firstValue("Location").orElse("").endsWith("/index.html"));
        assertTrue(TestApp.call("GET", "/", null).body().contains("/api/v1/utils/status"));
    }

    @Test
    void restartIsRefusedOutsideAJar() throws Exception {
        // The tests run from class directories, not from a jar, so the restart route refuses with
        // 400.
        HttpResponse<String> r = TestApp.call("PUT", "/api/v1/utils/restart", null);
        assertEquals(400, r.statusCode());
        assertTrue(r.body().contains("not launched as JAR"));
    }

    @Test
    void terminateEndsTheProgram() throws Exception {
        TestApp.start();
        // A separate working directory gives the second program its own data/config and logs, so
        // terminating it does not touch the shared program's files.
        File dir = new File("terminate-run");
        new File(dir, "data/config").mkdirs();
        Path lib = dir.toPath().resolve("system");
        // createSymbolicLink fails if the link already exists, so the existence check lets the
        // directory be reused by later runs.
        if (!Files.exists(lib))
            Files.createSymbolicLink(lib, new File("system").getAbsoluteFile().toPath());
        // A fresh port keeps the second program's web server apart from the shared one on
        // TestApp.port.
        int port = TestApp.freePort();
        try (FileWriter w = new FileWriter(new File(dir, "data/config/dragonfly2.properties"))) {
            w.write("SITE_ID=" + TestApp.SITE + "\nSITE_USERNAME=" + TestApp.LOGIN + "\nSITE_PASSWORD=" + TestApp.PASSWORD
                    + "\nWEBSERVER_PORT=" + port + "\nAUDIBLE_STATUS_ENABLED=false\nVPS_SERVER_URL=" + TestApp.siteUrl + "\n");
        }
        // A child JVM runs DragonflyApp's main with this test's class path in headless mode; its
        // output goes to program.log inside the run directory.
        Process program = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-Djava.awt.headless=true",
                "-cp", System.getProperty("java.class.path"), DragonflyApp.class.getName())
                .directory(dir).redirectErrorStream(true).redirectOutput(new File(dir, "program.log")).start();
        try {
            HttpRequest terminate = HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + port + "/api/v1/utils/terminate"))
                    .PUT(HttpRequest.BodyPublishers.noBody()).build();
            String answer = null;
            // Until the child listens, each send throws IOException. The loop retries up to 100
            // times at 200 ms intervals, which allows about 20 seconds.
            for (int i = 0; i < 100 && answer == null; i++) {
                try {
                    answer = TestApp.http.send(terminate, HttpResponse.BodyHandlers.ofString()).body();
                } catch (java.io.IOException notYetListening) {
                    TestApp.sleep(200);
                }
            }
            assertTrue(answer.contains("success"));
            assertTrue(program.waitFor(10, TimeUnit.SECONDS), "the program ended");
            // The child must end within 10 seconds and exit with status 0 once terminate has
            // answered.
            assertEquals(0, program.exitValue());
        } finally {
            // Runs whether or not the asserts pass, so the child JVM cannot outlive the test; it
            // has no effect on a process that has already ended.
            program.destroyForcibly();
        }
    }

    @Test
    void audibleStatusPlaysThroughEverySound() throws Exception {
        TestApp.start();
        for (String array : new String[] { "markerSounds", "stateSounds" }) {
            // The sound names are read from static array fields through reflection. setAccessible
            // lets the read succeed whatever the fields' access modifier is, and get(null) works
            // because the fields are static.
            Field f = com.pellenor.dragonfly2.sdk.Dragonfly.class.getDeclaredField(array);
            f.setAccessible(true);
            // Every listed name must resolve to a resource under /audio that AudioSystem can
            // decode; an unsupported format makes getAudioInputStream throw.
            for (String name : (String[]) f.get(null))
                AudioSystem.getAudioInputStream(DragonflyApp.class.getResource("/audio/" + name)).close();
        }
        // Runs the audible status once on the test thread, so any exception it throws fails the
        // test.
        new AudibleStatusRunnable(TestApp.app).run();
    }
}
