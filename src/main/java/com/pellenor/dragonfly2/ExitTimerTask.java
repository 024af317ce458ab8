/*
 * Timer task that, when it fires, starts a fresh thread running ExitRunnable, which ends the JVM.
 */
package com.pellenor.dragonfly2;

import java.util.TimerTask;

class ExitTimerTask extends TimerTask {
    final DragonflyApp app;

    ExitTimerTask(DragonflyApp dragonflyApp) {
        app = dragonflyApp;
    }

    @Override
    public void run() {
        new Thread(new ExitRunnable(this)).start();
    }
}
