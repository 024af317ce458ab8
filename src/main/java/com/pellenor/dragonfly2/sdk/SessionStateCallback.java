package com.pellenor.dragonfly2.sdk;

/**
 * Wraps a completion callback to record counts on success.
 */
class SessionStateCallback implements CompletionCallback {

    final MapController session;
    final CompletionCallback delegate;

    SessionStateCallback(MapController session, CompletionCallback delegate) {
        this.session = session;
        this.delegate = delegate;
    }

    // Remember the current map point, keyframe and marker counts before notifying the delegate
    @Override
    public void onSuccess() {
        session.savedMapPoints = session.getMapPointCount();
        session.savedKeyFrames = session.getKeyFrameCount();
        session.savedMarkers = session.getMarkerCount();
        delegate.onSuccess();
    }

    @Override
    public void onError(String error) {
        delegate.onError(error);
    }
}
