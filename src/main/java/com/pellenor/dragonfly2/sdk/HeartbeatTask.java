/*
 * Every 20 minutes checks the stored token, ending the process when the check returns false, then
 * re-authenticates with the saved credentials while a site ID is set.
 */
package com.pellenor.dragonfly2.sdk;

class HeartbeatTask implements Runnable {

    final AuthController authController;

    HeartbeatTask(AuthController authController) {
        this.authController = authController;
    }

    @Override
    public void run() {
        while (true) {
            try {
                // 20 × 60 × 1000 = 1,200,000 ms; an interrupt during the sleep is the only exit
                // from the loop.
                Thread.sleep(20 * 60 * 1000L);
            } catch (InterruptedException e) {
                return;
            }
            // Exceptions from the token check are swallowed, so the re-authentication below still
            // runs.
            try {
                if (!authController.tokenManager.checkToken(authController.siteId, authController.username, authController.password)) {
                    // close app
                    System.exit(0);
                }
            } catch (Exception ex) {}

            // Skipped when siteId is null or empty.
            if (authController.siteId != null && !authController.siteId.equals("")) {
                authController.network.authenticate(authController.username,
                        authController.password,
                        authController.siteId,
                        new ResponseHandler(this));
            }
        }
    }
}
