/*
 * Timer task that carries the java command and jar file used for a relaunch. When it fires, it
 * starts a new thread running RestartRunnable, which reads those two fields.
 */
package com.pellenor.dragonfly2;

import java.io.File;
import java.util.TimerTask;

class RestartTimerTask extends TimerTask {
    final String javaCommand;
    final File jarFile;
    final DragonflyApp app;

    RestartTimerTask(DragonflyApp dragonflyApp, String javaCommand, File jarFile) {
        app = dragonflyApp;
        this.javaCommand = javaCommand;
        this.jarFile = jarFile;
    }

    @Override
    public void run() {
        new Thread(new RestartRunnable(this)).start();
    }
}
