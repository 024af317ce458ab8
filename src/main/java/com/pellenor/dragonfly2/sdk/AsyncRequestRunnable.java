/*
 * Carries one download's arguments onto a background thread and runs ApiClient.downloadFile there
 * with them.
 */
package com.pellenor.dragonfly2.sdk;

import java.io.IOException;

class AsyncRequestRunnable implements Runnable {

    private String method;
    private String name;
    private String password;
    private String url;
    private String filename;
    private String folderPath;
    private CompletionCallback callback;
    final ApiClient client;
    
    AsyncRequestRunnable(ApiClient client, String method, String name, String password, String url, String filename, String folderPath, CompletionCallback callback) {
        this.client = client;
        this.method = method;
        this.name = name;
        this.password = password;
        this.url = url;
        this.filename = filename;
        this.folderPath = folderPath;
        this.callback = callback;
    }

    @Override
    public void run() {
        try {
            // An IOException from connecting, reading or writing reaches the callback as onError
            // with its message. Other exceptions are not caught here and end the thread.
            client.downloadFile(method, name, password, url, filename, folderPath, callback);
        } catch (IOException e) {
            callback.onError(e.getMessage());
        }
    }
}
