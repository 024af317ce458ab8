/*
 * Thread that, when run, calls cleanup on the app it was built with.
 */
package com.pellenor.dragonfly2;

class CleanupThread extends Thread {
    final DragonflyApp app;

    CleanupThread(DragonflyApp dragonflyApp) {
        app = dragonflyApp;
    }

    @Override
    public void run() {
        app.cleanup();
    }
}
