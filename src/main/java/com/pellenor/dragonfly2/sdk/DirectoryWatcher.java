package com.pellenor.dragonfly2.sdk;

import static com.pellenor.dragonfly2.sdk.DragonflySdkUtils.defaultLogger;

import java.io.IOException;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardWatchEventKinds;
import java.nio.file.WatchEvent;
import java.nio.file.WatchKey;
import java.nio.file.WatchService;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * Watches a directory tree and passes each create, delete and modify event to the listener on a
 * thread of its own.
 */
public class DirectoryWatcher {
    private final WatchService watchService;
    private final Map<WatchKey,Path> watchKeys;
    private final FileEventListener listener;
    private final String[] filterExtensions;

    /**
     * All directories present at construction are registered before the thread starts.
     * IOExceptions are rethrown unchecked.
     */
    DirectoryWatcher(Path dir, String[] filterExtensions, FileEventListener listener) {
        try {
            this.watchService = FileSystems.getDefault().newWatchService();
            this.watchKeys = new HashMap<>();
            this.listener = listener;
            this.filterExtensions = filterExtensions;

            registerTree(dir);
            // A daemon thread, so the watcher does not keep the JVM alive.
            Thread thread = new Thread(new WatcherRunnable(this));
            thread.setDaemon(true);
            thread.start();
        } catch (IOException e) {
            throw sneakyThrow(e);
        }
    }

    /**
     * The key-to-path map is filled here but is not read when events are handled.
     */
    final void registerDirectory(Path dir) {
        try {
            WatchKey watchKey = dir.register(
                watchService,
                StandardWatchEventKinds.ENTRY_CREATE,
                StandardWatchEventKinds.ENTRY_DELETE,
                StandardWatchEventKinds.ENTRY_MODIFY);

            watchKeys.put(watchKey, dir);
        } catch (IOException e) {
            throw sneakyThrow(e);
        }
    }

    private void registerTree(Path start) {
        try {
            Files.walkFileTree(start, new DirectoryVisitor(this));
        } catch (IOException e) {
            throw sneakyThrow(e);
        }
    }

    /**
     * Runs until take() throws, for example on interrupt or when the service is closed. Keys are
     * reset so they go on delivering events. Subdirectories created later are not registered, and
     * the reported path is relative to the directory it was seen in. Only names that end with one
     * of the filter extensions are passed on, and overflows (events lost, no name: "null").
     */
    public void processEvents() {
        try {
            WatchKey watchKey;
            while ((watchKey = watchService.take()) != null) {
                for (WatchEvent<?> event: watchKey.pollEvents()) {
                    String name = String.valueOf(event.context());
                    if (event.kind() == StandardWatchEventKinds.OVERFLOW || filterExtensions == null
                            || Arrays.stream(filterExtensions).anyMatch(name::endsWith))
                        listener.onFileEvent(event.kind(), name);
                }
                watchKey.reset();
            }
        } catch (Exception e) {
            defaultLogger.error("Dragonfly2SDK: Exception " + e);
        }
    }

    // Rethrows a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
