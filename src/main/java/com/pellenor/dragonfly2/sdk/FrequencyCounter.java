package com.pellenor.dragonfly2.sdk;

import java.util.Timer;

/**
 * Counts events and turns them into events per second once every second through FrequencySampler.
 */
class FrequencyCounter {
    /** The current frequency */
    double frequency;

    /** The count since the last sample */
    long count;

    /** The time of the last sample in milliseconds */
    long lastSampleTime;

    private Timer timer = null;

    private long lastReportTime = 0;

    /**
   * Constructor
   */
    FrequencyCounter() {
        frequency = 0.0;
        count = 0;
        lastSampleTime = 0;
    }

    /**
     * Increments the count
     */
    public synchronized void increment() {
        count++;
    }

    /**
     * Starts the periodic sampling thread
     */
    public synchronized void start() {
        frequency = 0.0;
        count = 0;
        lastSampleTime = 0;
        stop();
        timer = new Timer();
        timer.schedule(new FrequencySampler(this), 0, 1000);
    }

    /**
     * Stops the periodic sampling thread
     */
    public synchronized void stop() {
        if (timer != null) {
            timer.cancel();
            timer.purge();
        }
        frequency = 0;
    }

    /**
     * Returns the rounded frequency at most once every 5 seconds and null between reports; the
     * first call always reports.
     */
    public synchronized Double getFrequencyIfDue() {
        long nowTime = System.currentTimeMillis();

        if (nowTime - 5000 >= lastReportTime) {
            lastReportTime = nowTime;
            return getFrequency();
        }

        return null;
    }

    /**
     * Gets the current frequency
     * @return the current frequency
     */
    public synchronized Double getFrequency() {
        // Rounded to a whole number, for example 29.6 becomes 30.0.
        return (double) Math.round(frequency);
    }

}
