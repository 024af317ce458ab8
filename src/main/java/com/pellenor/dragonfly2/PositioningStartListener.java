/*
 * Completion callback for the default-map load in PositioningStartTask; positioning starts through
 * the task owner's app only when the load reports success.
 */
package com.pellenor.dragonfly2;

import com.pellenor.dragonfly2.sdk.CompletionCallback;

class PositioningStartListener implements CompletionCallback {
    final PositioningStartTask task;

    PositioningStartListener(PositioningStartTask task) {
        this.task = task;
    }

    @Override
    public void onSuccess() {
        task.owner.app.startPositioning();
    }

    @Override
    public void onError(String errorMessage) {
    }
}
