/*
 * Polls every 100 ms while checker.running and, once checkIntervalMillis has passed since
 * lastCheckTime, sends a GET without credentials to the version endpoint, whose reply
 * VersionResponseHandler handles.
 */
package com.pellenor.dragonfly2.sdk;

class VersionPoller implements Runnable {

    final SoftwareUpdateChecker checker;

    VersionPoller(SoftwareUpdateChecker ck) {
        checker = ck;
    }

    @Override
    public void run() {
        while (checker.running) {

            Long now = System.currentTimeMillis();
            if (now - checker.lastCheckTime >= checker.checkIntervalMillis) {
                // Set before the request, so a slow or failed reply does not cause another request
                // in the same interval.
                checker.lastCheckTime = now;
                checker.apiClient.sendRequest("GET",
                        ApiEndpoints.versionUrl,
                        null,
                        null,
                        null,
                        new VersionResponseHandler(this));
            }

            try {
                Thread.sleep(100);
            } catch (Exception ex) {
            }
        }
    }
}
