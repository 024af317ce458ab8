/*
 * Holds the latest VersionInfo for callers and starts a VersionPoller thread when constructed,
 * handing it this checker. The poller and callers therefore share the running flag, lastCheckTime,
 * the check interval and versionInfo. stop only sets running to false and does not touch the
 * thread itself.
 */
package com.pellenor.dragonfly2.sdk;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.util.Locale;

public class SoftwareUpdateChecker {
    Long lastCheckTime;
    /**
     * 300000 ms is five minutes.
     */
    Long checkIntervalMillis = 300000L;
    ApiClient apiClient;
    Gson gson = new GsonBuilder().setPrettyPrinting().create();
    VersionInfo versionInfo = null;
    boolean running = false;

    public SoftwareUpdateChecker(Dragonfly drf, SdkState sdkState) {
        apiClient = new ApiClient(sdkState);
        lastCheckTime = 0l;
        // Set before the thread starts, so the poller sees true when it begins.
        running = true;
        Thread pollThread = new Thread(new VersionPoller(this));
        pollThread.start();
    }

    public VersionInfo getVersionInfo() {
        return versionInfo;
    }

    public void stop() {
        running = false;
    }

    /**
     * Version info with download links per platform.
     */
    public static class VersionInfo {
        public String version;
        public String patch_url_linux;
        public String patch_url_macos;

        @Override
        public String toString() {
            return String.format(Locale.US, "Version: %s, Linux download: %s, macOS download: %s", this.version,
                    this.patch_url_linux, this.patch_url_macos);
        }
    }

}
