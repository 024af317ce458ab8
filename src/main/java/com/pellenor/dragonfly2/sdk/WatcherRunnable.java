/*
 * Thread body that runs DirectoryWatcher.processEvents, which loops until the watch service fails.
 */
package com.pellenor.dragonfly2.sdk;

class WatcherRunnable implements Runnable {
    final DirectoryWatcher watcher;

    WatcherRunnable(DirectoryWatcher watcher) {
        this.watcher = watcher;
    }

    @Override
    public void run() {
        watcher.processEvents();
    }
}
