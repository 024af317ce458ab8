package com.pellenor.dragonfly2.sdk;

import io.socket.emitter.Emitter;

// ===========================================================================
// Connection Listener
// ===========================================================================

class ConnectedListener implements Emitter.Listener {

	final SignalingClient session;

	/**
	 * Every socket event this listener receives reports completion to the session's listener; the
	 * event arguments are ignored.
	 */
	ConnectedListener(SignalingClient dragonfly) {
		this.session = dragonfly;
	}

	public void call(Object... args) {
		session.listener.onCompleted();
	}
}
