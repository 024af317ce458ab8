package com.pellenor.dragonfly2;

import com.pellenor.dragonfly2.sdk.CompletionCallback;

/**
 * Announces the marker count once the state sound has played. Errors are ignored.
 */
class AudibleStatusCallback implements CompletionCallback {
    final AudibleStatusRunnable statusRunnable;

    AudibleStatusCallback(AudibleStatusRunnable audibleStatusRunnable) {
        statusRunnable = audibleStatusRunnable;
    }

    @Override // com.pellenor.dragonfly2.sdk.CompletionCallback
    public void onSuccess() {
        // The state is read again here, after the state sound finished, so it may differ from the
        // state that sound announced.
        int stateValue = statusRunnable.app.dragonfly.getState();
        statusRunnable.app.dragonfly.playMarkerSound(statusRunnable.app.dragonfly.getMapController().getMarkerCount(), stateValue);
    }

    @Override // com.pellenor.dragonfly2.sdk.CompletionCallback
    public void onError(String error) {
    }
}
