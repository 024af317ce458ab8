/*
 * Builds the local URL of the embedded web server from DragonflyConfig and passes it to the
 * desktop browser through java.awt.Desktop. A failed launch is logged and not rethrown.
 */
package com.pellenor.dragonfly2;

import com.pellenor.dragonfly2.sdk.DragonflySdkUtils;

import java.awt.Desktop;
import java.net.URI;

/**
 * Opens the web application in the desktop browser; without a browser it only logs.
 */
class LaunchWebAppJob implements Runnable {
    final LaunchWebAppTask task;

    LaunchWebAppJob(LaunchWebAppTask task) {
        this.task = task;
    }

    @Override
    public void run() {
        String url = (DragonflyConfig.WEBSERVER_SSL_SUPPORTED ? "https" : "http") + "://localhost:" + DragonflyConfig.WEBSERVER_PORT + "/";
        try {
            // Both checks are needed because a desktop can exist without the BROWSE action, and
            // getDesktop throws where no desktop is supported.
            if (Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.BROWSE)) {
                Desktop.getDesktop().browse(new URI(url));
            } else {
                DragonflySdkUtils.defaultLogger.info(DragonflyConfig.APP_NAME + ": No desktop browser, open " + url);
            }
        } catch (Exception e) {
            // Catching Exception also covers URISyntaxException, IOException and the runtime
            // exceptions of Desktop, so a failed launch ends in this log line only.
            DragonflySdkUtils.defaultLogger.error(DragonflyConfig.APP_NAME + ": Could not launch web application at " + url + ": " + e.toString());
        }
    }
}
