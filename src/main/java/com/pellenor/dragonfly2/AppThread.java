package com.pellenor.dragonfly2;

/**
 * Thread that only runs app cleanup.
 */
class AppThread extends Thread {
    final DragonflyApp app;

    AppThread(DragonflyApp dragonflyApp) {
        app = dragonflyApp;
    }

    @Override
    public void run() {
        app.cleanup();
    }
}
