/*
 * Runnable that asks the native layer to save the map under a name and reports the boolean result
 * through the callback.
 */
package com.pellenor.dragonfly2.sdk;

class MapSaveTask implements Runnable {
    final Dragonfly dragonfly;
    private String mapName;
    private CompletionCallback callback;

    MapSaveTask(Dragonfly dragonfly, String mapName, CompletionCallback callback) {
        this.dragonfly = dragonfly;
        this.mapName = mapName;
        this.callback = callback;
    }

    @Override
    public void run() {
        // Any false result is reported as no computed map, whatever the native cause.
        if (dragonfly.nSaveMap(mapName))
            callback.onSuccess();
        else
            callback.onError("The system has not computed a map yet.");
    }
}
