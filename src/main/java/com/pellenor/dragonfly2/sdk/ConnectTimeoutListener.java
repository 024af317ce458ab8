/*
 * Reports a socket connect timeout to the signaling callback's onError, prefixed with
 * EVENT_CONNECT_TIMEOUT and the event's first argument.
 */
package com.pellenor.dragonfly2.sdk;

import io.socket.emitter.Emitter;

class ConnectTimeoutListener implements Emitter.Listener {
    final SignalingClient signaling;

    ConnectTimeoutListener(SignalingClient signaling) {
        this.signaling = signaling;
    }

    @Override
    public void call(Object... args) {
        signaling.listener.onError("EVENT_CONNECT_TIMEOUT " + args[0]);
    }
}
