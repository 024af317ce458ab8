package com.pellenor.dragonfly2;

import com.pellenor.dragonfly2.sdk.OperationCallback;

/**
 * Starts the SDK after initialization succeeds. Errors are ignored, so nothing starts on failure.
 */
class AppStartCallback implements OperationCallback {
    final AppStartRunnable startRunnable;

    AppStartCallback(AppStartRunnable appStartRunnable) {
        startRunnable = appStartRunnable;
    }

    @Override // com.pellenor.dragonfly2.sdk.OperationCallback
    public void onSuccess() {
        int stateValue = startRunnable.app.dragonfly.getState().getValue();
        startRunnable.app.dragonfly.start(stateValue, startRunnable.app.dragonfly.getSettings());
    }

    @Override // com.pellenor.dragonfly2.sdk.OperationCallback
    public void onError(String str) {
    }
}
