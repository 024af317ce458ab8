/*
 * On each timer run, starts a LaunchWebAppJob on a new thread.
 */
package com.pellenor.dragonfly2;

import java.util.TimerTask;

class LaunchWebAppTask extends TimerTask {
    @Override
    public void run() {
        new Thread(new LaunchWebAppJob(this)).start();
    }
}
