package com.pellenor.dragonfly2.sdk;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

/**
 * The poll thread starts as soon as the object is built; stop() only clears the running flag.
 */
public class SoftwareUpdateChecker {
    Long lastCheckTime;
    /**
     * Check interval of 300000 ms, which is five minutes.
     */
    Long checkIntervalMillis = 300000L;
    ApiClient updater;
    Gson gson = new GsonBuilder().setPrettyPrinting().create();
    SoftwareUpdateChecker$VersionInfo versionInfo = null;
    boolean running = false;

    public SoftwareUpdateChecker(Dragonfly drf, SdkState sdkState) {
        updater = new ApiClient(sdkState);
        // Zero makes the first check due at once.
        lastCheckTime = 0l;
        running = true;
        Thread pollThread = new Thread(new VersionPoller(this));
        pollThread.start();
    }

    public SoftwareUpdateChecker$VersionInfo getVersionInfo() {
        return versionInfo;
    }

    public void stop() {
        running = false;
    }

}
