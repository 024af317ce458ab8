package com.pellenor.dragonfly2.sdk;

class HeartbeatTask implements Runnable {

    final AuthController registrar;

    HeartbeatTask(AuthController r) {
        registrar = r;
    }

    @Override
    public void run() {
        while (true) {
            try {
                // Waits 20 minutes before each token check, and an interrupt ends the task.
                Thread.sleep(20 * 60 * 1000L);
            } catch (InterruptedException e) {
                return;
            }
            try {
                // A token that fails validation exits the process, while an exception from the
                // check is ignored.
                if (!registrar.tokenManager.checkToken(registrar.siteId, registrar.username, registrar.password)) {
                    // close app
                    System.exit(0);
                }
            } catch (Exception ex) {}

            // Authentication is repeated only when a site id is set.
            if (registrar.siteId != null && !registrar.siteId.equals("")) {
                registrar.network.authenticate(registrar.username,
                        registrar.password,
                        registrar.siteId,
                        new ResponseHandler(this));
            }
        }
    }
}
