/*
 * Runnable that loads a named map file through the native layer, records it as the current map on
 * success and reports the result through the callback.
 */
package com.pellenor.dragonfly2.sdk;

import java.io.File;

class MapLoadTask implements Runnable {
    final Dragonfly dragonfly;
    private String mapName;
    private boolean forceReload;
    private String mapPath;
    private CompletionCallback callback;

    public MapLoadTask(Dragonfly dragonfly, String mapName, boolean forceReload, CompletionCallback callback) {
        this.dragonfly = dragonfly;
        this.mapName = mapName;
        this.forceReload = forceReload;
        // The path is fixed at construction, so name "hall" gives <mapsDirectory>/hall.osm, and a
        // later change of maps directory does not affect this task.
        this.mapPath = dragonfly.mapManager.getMapsDirectory() + File.separator + mapName + ".osm";
        this.callback = callback;
    }

    @Override
    public void run() {
        if (Dragonfly.nLoadMap(mapPath, forceReload)) {
            // The current map changes only when the native load reports success.
            dragonfly.mapManager.setCurrentMap(mapName);
            callback.onSuccess();
        } else
            callback.onError("The system could not load the map. Does it exist?");
    }
}
