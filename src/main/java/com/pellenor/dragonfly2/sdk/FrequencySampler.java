/*
 * Timer task that turns FrequencyCounter's count since its previous run into events per second,
 * then restarts the count.
 */
package com.pellenor.dragonfly2.sdk;

import java.util.TimerTask;

class FrequencySampler extends TimerTask {
    final FrequencyCounter counter;

    FrequencySampler(FrequencyCounter counter) {
        this.counter = counter;
    }

    @Override
    public synchronized void run() {
        long now = System.currentTimeMillis();
        // On the first run lastSampleTime is 0, so dt spans the whole epoch time and the result is
        // close to zero.
        long dt = now - counter.lastSampleTime;
        counter.lastSampleTime = now;
        // For example, 30 counts over 1000 ms give 30.0.
        counter.frequency = counter.count / (dt / 1000.0);
        counter.count = 0;
    }
}
