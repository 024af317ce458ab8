package com.pellenor.dragonfly2.sdk;

/**
 * Whether remote communication is in "open" (disconnected) or "close" (connected) state
 */
enum CircuitState {
    open (0),
    close (1),
    /**
     * half_open shares the value 1 with close.
     */
    half_open (1);

    private int value;
    private CircuitState(int v) {
        value = v;
    }
}
