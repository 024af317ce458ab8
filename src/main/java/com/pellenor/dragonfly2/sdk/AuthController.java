/*
 * Checks credentials first against a locally stored token and then with the server whenever a site
 * id is given. It can also run a named background thread around a HeartbeatTask. authenticate
 * stores the credentials in fields before any check, and both AuthCallback and HeartbeatTask are
 * handed this controller.
 */
package com.pellenor.dragonfly2.sdk;

class AuthController {

    TokenManager tokenManager;
    ApiClient network;

    String username;
    String password;
    String siteId;

    AuthController(TokenManager tokenManager, ApiClient network) {
        this.tokenManager = tokenManager;
        this.network = network;
    }

    void authenticate(String username, String password, String siteId, CompletionCallback callback) {
        this.username = username;
        this.password = password;
        this.siteId = siteId;

        boolean authenticatedLocally = false;

        // Local check
        try {
            // A thrown exception counts as a failed local check, so the server request below still
            // runs.
            authenticatedLocally = tokenManager.checkToken(siteId, username, password);
        }
        catch ( Exception ex ) {
            // Ignored
        }

        // A local success reports to the callback at once, and the server request still follows
        // when a site id is set, with authenticatedLocally passed on to AuthCallback.
        if ( authenticatedLocally ) {
            callback.onSuccess();
        }

        if (!DragonflySdkUtils.isNullOrEmpty(siteId)) {
            network.authenticate(username, password, siteId, new AuthCallback(this, authenticatedLocally, callback, siteId, username, password));
    } else {
            callback.onError("No Site ID provided.");
        }
    }

    private Thread authThread = null;
    void startAuthThread() {
        HeartbeatTask authRunnable = new HeartbeatTask(this);
        authThread = new Thread(authRunnable);
        authThread.setName("AuthenticationControlThread");
        authThread.start();
    }

    void stopAuthThread() {
        if ( authThread != null ) {
            // Interrupting only signals the thread; the field keeps its reference until a later
            // start replaces it.
            authThread.interrupt();
        }
    }
}
