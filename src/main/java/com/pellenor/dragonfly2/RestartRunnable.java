/*
 * Builds the command from the timer task's fields as the java command, then -jar, then the jar
 * path. It registers a shutdown hook that launches that command and then exits the JVM, which runs
 * the hook.
 */
package com.pellenor.dragonfly2;

import com.pellenor.dragonfly2.sdk.DragonflySdkUtils;

import java.util.ArrayList;

class RestartRunnable implements Runnable {
    final RestartTimerTask timerTask;

    RestartRunnable(RestartTimerTask restartTimerTask) {
        timerTask = restartTimerTask;
    }

    @Override
    public void run() {
        try {
            ArrayList<String> arrayList = new ArrayList<>();
            arrayList.add(timerTask.javaCommand);
            arrayList.add("-jar");
            arrayList.add(timerTask.jarFile.getPath());

            DragonflySdkUtils.defaultLogger.trace("Restart " + arrayList.toString());

            // No working directory or I/O redirection is set, so the new process inherits the
            // builder's defaults.
            ProcessBuilder processBuilder = new ProcessBuilder(arrayList);

            // The new process is launched once this JVM shuts down
            Runtime.getRuntime().addShutdownHook(new RestartProcessThread(this, processBuilder));
        } catch (Exception e) {
            DragonflySdkUtils.defaultLogger.error(DragonflyConfig.APP_NAME + ": Could not initialize restart " + e.getMessage());
        }
        // The exit happens even if building the command failed; in that case no hook was
        // registered, so the app stops without relaunching.
        System.exit(0);
    }
}
