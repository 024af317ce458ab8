/*
 * CompletionCallback that ignores both success and error.
 */
package com.pellenor.dragonfly2.sdk;

class NoOpCallback implements CompletionCallback {

	final Dragonfly dragonfly;

	NoOpCallback(Dragonfly dragonfly) {
		this.dragonfly = dragonfly;
	}

	@Override
	public void onSuccess() {
	}

	public void onError(String error) {
	}
}
