/*
 * Reports a socket error event to the signaling callback's onError, prefixed with EVENT_ERROR and
 * the event's first argument.
 */
package com.pellenor.dragonfly2.sdk;

import io.socket.emitter.Emitter;

class ErrorEventListener implements Emitter.Listener {

    final SignalingClient signaling;

    ErrorEventListener(SignalingClient signaling) {
        this.signaling = signaling;
    }

    @Override
    public void call(Object... args) {
        signaling.listener.onError("EVENT_ERROR " + args[0]);
    }
}
