package com.pellenor.dragonfly2.sdk;

import io.socket.emitter.Emitter;

// ===========================================================================
// Disconnect Listener
// ===========================================================================

class DisconnectListener implements Emitter.Listener {

	final SignalingClient session;

	/**
	 * Every socket event this listener receives reports the close to the session's listener; the
	 * event arguments are ignored.
	 */
	DisconnectListener(SignalingClient signaling) {
		this.session = signaling;
	}

	public void call(Object... args) {
		// session.listener must be set by the time an event arrives, or this throws.
		session.listener.onClosed();
	}
}
