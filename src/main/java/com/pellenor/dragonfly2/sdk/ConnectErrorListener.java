/*
 * Reports a socket connect error to the signaling callback's onError, prefixed with
 * EVENT_CONNECT_ERROR and the event's first argument.
 */
package com.pellenor.dragonfly2.sdk;

import io.socket.emitter.Emitter;

class ConnectErrorListener implements Emitter.Listener {

    final SignalingClient signaling;

    ConnectErrorListener(SignalingClient signaling) {
        this.signaling = signaling;
    }

    @Override
    public void call(Object... args) {
        signaling.listener.onError("EVENT_CONNECT_ERROR " + args[0]);
    }
}
