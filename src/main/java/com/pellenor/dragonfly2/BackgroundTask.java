package com.pellenor.dragonfly2;

import java.util.TimerTask;

class BackgroundTask extends TimerTask {
    @Override
    public void run() {
        new Thread(new BackgroundJob(this)).start();
    }
}
