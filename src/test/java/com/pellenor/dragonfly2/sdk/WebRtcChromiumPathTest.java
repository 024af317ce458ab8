/*
 * Tests start WebRtcLauncher with a shell script as the browser, which writes its arguments to
 * browser-args.txt, and take the last argument as the page URL. The other tests open WebSockets to
 * /websockets/webrtc on the running test app to check that frame payloads reach a registered
 * MessageCallback and that WebRTCWebsocket.send still reaches a page after another connection of
 * it closes. Both files are written in the working directory and shared by the tests, so
 * fakeBrowser removes the old argument file each time.
 */
package com.pellenor.dragonfly2.sdk;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.pellenor.dragonfly2.TestApp;

import java.io.File;
import java.net.URI;
import java.net.http.WebSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.Test;

/**
 * The Chromium path: the browser command line WebRtcLauncher builds, and the frames the page sends
 * to /websockets/webrtc.
 */
class WebRtcChromiumPathTest {

    /** A browser that writes the arguments it is started with, one per line. */
    static Path fakeBrowser() throws Exception {
        Path script = Path.of("fake-chromium.sh");
        // Each argument goes on its own line, so the last line is the last argument.
        Files.writeString(script, "#!/bin/sh\nfor a in \"$@\"; do echo \"$a\"; done > browser-args.txt\n");
        script.toFile().setExecutable(true);
        // Deleting the old file first keeps a file from an earlier launch from satisfying the wait
        // in launch or the check in the refusal test.
        Files.deleteIfExists(Path.of("browser-args.txt"));
        return script.toAbsolutePath();
    }

    static CameraConfig config(Path browser) {
        // Only the browser path varies between tests; the login, password and site come from
        // TestApp.
        return new CameraConfig(null, null, browser.toString(), 5000, false, false, "mono", "-1", 640, 480, null, 1, 0f, 3,
                true, 0, false, false, false, false, true, TestApp.LOGIN, TestApp.PASSWORD, TestApp.SITE, false, null, false, 0, false,
                new HashMap<>());
    }

    /** The page URL the browser was started with, once it has started. */
    static String launch(String signallingUrl) throws Exception {
        WebRtcLauncher launcher = new WebRtcLauncher(config(fakeBrowser()), null, null);
        assertTrue(launcher.startWebRtc(signallingUrl));
        Path args = Path.of("browser-args.txt");
        // startWebRtc can return before the script has run, so the file is awaited for up to 5 s.
        for (int i = 0; i < 50 && !Files.exists(args); i++)
            TestApp.sleep(100);
        List<String> lines = Files.readAllLines(args);
        launcher.stopWebRtc();
        return lines.get(lines.size() - 1);
    }

    @Test
    void browserOpensTheStreamerPageForEachQueryForm() throws Exception {
        TestApp.start();
        // For a room query the page is opened on the signalling host with mode=1 first, the given
        // parameters kept, default quality 0.75, use-hw-codec=false, the override flag and the
        // local socket URL; only the prefix is compared because the timestamp changes on each run.
        assertTrue(launch("http://127.0.0.1:3000/?room=lab&name=cam&fps=10").startsWith(
                "http://127.0.0.1:3000/?mode=1&room=lab&name=cam&quality=0.75&fps=10&use-hw-codec=false&dfstreamer-mode-override=true"
                        + "&java-socket-url=ws://127.0.0.1:5000/websockets/webrtc&timestamp="));
        // A userid and licensekey pair is accepted in place of a room.
        String licensed = launch("http://127.0.0.1:3000/?userid=u123456789&licensekey=k1");
        assertTrue(licensed.startsWith("http://127.0.0.1:3000/?mode=1&userid=u123456789&licensekey=k1&quality="));
        // With server-url the page is opened on that server, and the signalling URL without its
        // query is passed back in server-url.
        assertTrue(launch("http://127.0.0.1:3000/signal?server-url=https://streamer.test").startsWith(
                "https://streamer.test/?server-url=http://127.0.0.1:3000/signal&quality=0.75"));
    }

    @Test
    void queryWithoutRoomUserOrServerIsRefused() throws Exception {
        TestApp.start();
        WebRtcLauncher launcher = new WebRtcLauncher(config(fakeBrowser()), null, null);
        // A query with only a name is refused, and the pause gives a wrongly started browser time
        // to write its file.
        assertFalse(launcher.startWebRtc("http://127.0.0.1:3000/?name=cam"));
        TestApp.sleep(300);
        assertFalse(new File("browser-args.txt").exists(), "no browser started");
    }

    @Test
    void pageFramesReachTheListenerAndStatusIsLogged() throws Exception {
        TestApp.start();
        List<String> frames = new CopyOnWriteArrayList<>();
        MessageCallback listener = frames::add;
        WebRTCWebsocket.addWebRTCWebsocketListener(listener);
        WebSocket page = TestApp.http.newWebSocketBuilder()
                .buildAsync(URI.create("ws://127.0.0.1:" + TestApp.port + "/websockets/webrtc"), new WebSocket.Listener() { }).join();
        try {
            // Type 2 is a status whose code and text are logged; type 1 carries a frame as a data
            // URL, of which only the base64 part reaches the listener.
            page.sendText("{\"type\": 2, \"code\": 7, \"data\": \"camera ready\"}", true).join();
            page.sendText("{\"type\": 1, \"data\": \"data:image/jpeg;base64,/9j/4AAQ\"}", true).join();
            // A payload that is not JSON is logged as an error and skipped; the frame after it
            // shows the socket still works.
            page.sendText("not a payload", true).join();
            page.sendText("{\"type\": 1, \"data\": \"data:image/jpeg;base64,/9j/4BBQ\"}", true).join();
            for (int i = 0; i < 50 && frames.size() < 2; i++)
                TestApp.sleep(100);
            assertEquals(List.of("/9j/4AAQ", "/9j/4BBQ"), frames);
            String log = Files.readString(Path.of("data/logs/dragonfly2.log"));
            assertTrue(log.contains("WebRTCWebsocket: Socket message 7 camera ready"));
            assertTrue(log.contains("WebRTCWebsocket: Error while decoding socket payload"));
        } finally {
            page.sendClose(WebSocket.NORMAL_CLOSURE, "done").join();
            WebRTCWebsocket.removeWebRTCWebsocketListener(listener);
        }
    }

    @Test
    void aPageThatReconnectsKeepsGettingMessagesWhenItsOldConnectionCloses() throws Exception {
        TestApp.start();
        URI uri = URI.create("ws://127.0.0.1:" + TestApp.port + "/websockets/webrtc");
        List<String> received = new CopyOnWriteArrayList<>();
        // Two connections to the same endpoint; the test checks that closing the older one does
        // not stop sends to the newer one.
        WebSocket old = TestApp.http.newWebSocketBuilder().buildAsync(uri, new WebSocket.Listener() { }).join();
        WebSocket page = TestApp.http.newWebSocketBuilder().buildAsync(uri, new WebSocket.Listener() {
            public CompletionStage<?> onText(WebSocket webSocket, CharSequence data, boolean last) {
                received.add(data.toString());
                // Asks for the next message; without it the WebSocket delivers no more text to
                // this listener.
                webSocket.request(1);
                return null;
            }
        }).join();
        TestApp.sleep(300);
        old.sendClose(WebSocket.NORMAL_CLOSURE, "reconnected").join();
        TestApp.sleep(500);
        WebRTCWebsocket.send("hangup");
        for (int i = 0; i < 30 && received.isEmpty(); i++)
            TestApp.sleep(100);
        page.sendClose(WebSocket.NORMAL_CLOSURE, "done").join();
        // Exactly one "hangup" is expected, so the closed connection neither got it in place of
        // the page nor caused a duplicate.
        assertEquals(List.of("hangup"), received);
    }
}
