/*
 * Receives the event kind and entry name passed on by DirectoryWatcher.
 */
package com.pellenor.dragonfly2.sdk;

import java.nio.file.WatchEvent;

public interface FileEventListener {
    void onFileEvent(WatchEvent.Kind kind, String path);
}
