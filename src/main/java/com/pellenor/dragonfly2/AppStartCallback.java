package com.pellenor.dragonfly2;

import com.pellenor.dragonfly2.sdk.CompletionCallback;

/**
 * Announces the marker count once the state sound has played. Errors are ignored.
 */
class AppStartCallback implements CompletionCallback {
    final AppStartRunnable startRunnable;

    AppStartCallback(AppStartRunnable appStartRunnable) {
        startRunnable = appStartRunnable;
    }

    @Override // com.pellenor.dragonfly2.sdk.CompletionCallback
    public void onSuccess() {
        int stateValue = startRunnable.app.dragonfly.getState();
        startRunnable.app.dragonfly.playMarkerSound(startRunnable.app.dragonfly.getMapController().getMarkerCount(), stateValue);
    }

    @Override // com.pellenor.dragonfly2.sdk.CompletionCallback
    public void onError(String str) {
    }
}
