package com.pellenor.dragonfly2;

/**
 * Audible status: plays the state sound, and then, through AudibleStatusCallback, the marker sound.
 */
class AudibleStatusRunnable implements Runnable {
    final DragonflyApp app;

    AudibleStatusRunnable(DragonflyApp dragonflyApp) {
        app = dragonflyApp;
    }

    @Override
    public void run() {
        // The marker sound follows only if the state sound reports success.
        app.dragonfly.playStateSound(app.dragonfly.getState(), new AudibleStatusCallback(this));
    }
}
