package com.pellenor.dragonfly2;

/**
 * Runs SDK initialization, and then, through AppStartCallback, start on success.
 */
class AppStartRunnable implements Runnable {
    final DragonflyApp app;

    AppStartRunnable(DragonflyApp dragonflyApp) {
        app = dragonflyApp;
    }

    @Override
    public void run() {
        app.dragonfly.initialize(app.dragonfly.getSettings(), new AppStartCallback(this));
    }
}
