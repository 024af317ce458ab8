/*
 * CompletionCallback whose methods do nothing. It is passed where an asynchronous call requires a
 * callback but its outcome needs no handling.
 */
package com.pellenor.dragonfly2.sdk;

// ===========================================================================
// No-op implementation of a CompletionCallback
// ===========================================================================

class NoOpCompletionCallback implements CompletionCallback {

	final Dragonfly dragonfly;

	NoOpCompletionCallback(Dragonfly dragonfly) {
		this.dragonfly = dragonfly;
	}

	@Override
	public void onSuccess() {
	}

	public void onError(String error) {
	}

}
