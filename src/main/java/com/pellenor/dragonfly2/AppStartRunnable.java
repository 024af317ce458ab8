package com.pellenor.dragonfly2;

/**
 * Audible status: plays the state sound, and then, through AppStartCallback, the marker sound.
 */
class AppStartRunnable implements Runnable {
    final DragonflyApp app;

    AppStartRunnable(DragonflyApp dragonflyApp) {
        app = dragonflyApp;
    }

    @Override
    public void run() {
        app.dragonfly.playStateSound(app.dragonfly.getState(), new AppStartCallback(this));
    }
}
