/*
 * Reports a socket exception event to the signaling callback's onError, prefixed with EXCEPTION
 * and the event's first argument.
 */
package com.pellenor.dragonfly2.sdk;

import io.socket.emitter.Emitter;

class ExceptionEventListener implements Emitter.Listener {

    final SignalingClient signaling;

    ExceptionEventListener(SignalingClient signaling) {
        this.signaling = signaling;
    }

    @Override
    public void call(Object... args) {
        signaling.listener.onError("EXCEPTION " + args[0]);
    }
}
