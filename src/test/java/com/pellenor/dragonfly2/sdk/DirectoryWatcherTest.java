package com.pellenor.dragonfly2.sdk;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.pellenor.dragonfly2.TestApp;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

/**
 * The watcher of the map folder, whose events start the delta push of a map sync.
 */
class DirectoryWatcherTest {

    @Test
    void changesAreStillReportedAfterMoreThanTheWatcherCouldHold() throws Exception {
        Path maps = Files.createTempDirectory("maps");
        List<String> reported = new CopyOnWriteArrayList<>();
        CountDownLatch first = new CountDownLatch(1), busy = new CountDownLatch(1);
        // After the first event the listener blocks on busy. The watcher's later events pile up
        // behind it.
        new DirectoryWatcher(maps, new String[] {"maplist.json", ".osm"}, (kind, path) -> {
            reported.add(path);
            first.countDown();
            try {
                busy.await();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        });
        Files.createFile(maps.resolve("first.osm"));
        assertTrue(first.await(10, TimeUnit.SECONDS));
        // While the listener is busy, more changes come than the watch key holds: an overflow
        for (int i = 0; i < 600; i++)
            Files.createFile(maps.resolve("map" + i + ".osm"));
        busy.countDown();
        // This gives the watcher time to work through the overflow before the last file is made.
        TestApp.sleep(1000);
        Files.createFile(maps.resolve("last.osm"));
        for (int i = 0; i < 50 && !reported.contains("last.osm"); i++)
            TestApp.sleep(100);
        // Only last.osm has to be reported, because after an overflow the single map files may not
        // be.
        assertTrue(reported.contains("last.osm"));
    }
}
