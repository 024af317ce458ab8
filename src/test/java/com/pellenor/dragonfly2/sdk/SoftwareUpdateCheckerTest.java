/*
 * Writes the program's own version into site-data/version.json so the site's newest version equals
 * the running one, then checks that after 1.5 s the checker offers no version info; the file's
 * earlier content is written back even when the assert fails.
 */
package com.pellenor.dragonfly2.sdk;

import static org.junit.jupiter.api.Assertions.assertNull;

import com.pellenor.dragonfly2.TestApp;

import java.io.FileWriter;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;

class SoftwareUpdateCheckerTest {

    @Test
    void aServerVersionThatIsNotNewerIsNotOffered() throws Exception {
        TestApp.start();
        Path file = Path.of("site-data/version.json");
        String newer = Files.readString(file);
        try (FileWriter w = new FileWriter(file.toFile())) {
            w.write("{\"version\": \"" + DragonflySdkUtils.version + "\"}");
        }
        SoftwareUpdateChecker checker = new SoftwareUpdateChecker(null, new SdkState());
        try {
            TestApp.sleep(1500);
            assertNull(checker.getVersionInfo());
        } finally {
            checker.stop();
            Files.writeString(file, newer);
        }
    }
}
