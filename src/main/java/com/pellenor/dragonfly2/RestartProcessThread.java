/*
 * Thread that starts the process described by its ProcessBuilder and logs an IOException if the
 * start fails. RestartRunnable registers it as a JVM shutdown hook, so the start runs while the
 * JVM is exiting.
 */
package com.pellenor.dragonfly2;

import com.pellenor.dragonfly2.sdk.DragonflySdkUtils;

import java.io.IOException;

class RestartProcessThread extends Thread {
    final ProcessBuilder processBuilder;
    final RestartRunnable restartRunnable;

    RestartProcessThread(RestartRunnable restartRunnable, ProcessBuilder processBuilder) {
        this.restartRunnable = restartRunnable;
        this.processBuilder = processBuilder;
    }

    @Override
    public void run() {
        try {
            processBuilder.start();
        } catch (IOException e) {
            DragonflySdkUtils.defaultLogger.error(DragonflyConfig.APP_NAME + ": Restart error " + e.toString());
        }
    }
}
