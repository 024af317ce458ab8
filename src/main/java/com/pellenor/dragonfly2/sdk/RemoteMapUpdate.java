package com.pellenor.dragonfly2.sdk;

/**
 * Updates remote map status and signals sync-completed on the function that started the sync
 */
class RemoteMapUpdate implements CompletionCallback {

    final MapManager owner;
    final String mapName;

    RemoteMapUpdate(MapManager o, String mapName) {
        owner = o;
        this.mapName = mapName;
    }

    @Override
    public void onSuccess() {
        owner.maps.get(mapName).status = 1;
        owner.saveMapList();
        // The count-down comes last so that a thread waiting on the latch finds the status and the
        // saved list already updated.
        owner.syncLatch.countDown();
    }

    @Override
    public void onError(String err_msg) {
        // The flag is static, so one failed map marks the whole sync as failed, and the latch is
        // still counted down so the waiter is not left blocked.
        MapManager.syncFailed = true;
        DragonflySdkUtils.defaultLogger.error("Update remote map '" + mapName + "' failed: " + err_msg);
        owner.syncLatch.countDown();
    }

}
