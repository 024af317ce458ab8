/*
 * Wraps the CompletionCallback of a map load. On success it first copies the owner's map point,
 * keyframe and marker counts into the owner's saved fields and then forwards; errors are forwarded
 * unchanged.
 */
package com.pellenor.dragonfly2.sdk;

class LoadMapCallback implements CompletionCallback {

    final MapController owner;
    final CompletionCallback delegate;

    LoadMapCallback(MapController owner, CompletionCallback delegate) {
        this.owner = owner;
        this.delegate = delegate;
    }

    // Remember the current map point, keyframe and marker counts before notifying the delegate
    @Override
    public void onSuccess() {
        owner.savedMapPoints = owner.getMapPointCount();
        owner.savedKeyFrames = owner.getKeyFrameCount();
        owner.savedMarkers = owner.getMarkerCount();
        // The counts are stored before the delegate runs, so delegate code already sees them.
        delegate.onSuccess();
    }

    @Override
    public void onError(String error) {
        delegate.onError(error);
    }
}
