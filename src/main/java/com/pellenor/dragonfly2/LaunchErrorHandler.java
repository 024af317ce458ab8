/*
 * Consumer that WebServer registers with Spark's initExceptionHandler: the launch failure it
 * receives is cast to Exception, logged with the application name, and the process exits with
 * status -1.
 */
package com.pellenor.dragonfly2;

import com.pellenor.dragonfly2.sdk.DragonflySdkUtils;

import java.util.function.Consumer;

class LaunchErrorHandler implements Consumer {
    final WebServer server;

    LaunchErrorHandler(WebServer server) {
        this.server = server;
    }

    public void handleLaunchError(Exception throwable) {
        DragonflySdkUtils.defaultLogger.error(DragonflyConfig.APP_NAME + ": Launch of local webserver failed with error: " + throwable.toString());
        System.exit(-1);
    }

    @Override
    public void accept(Object o) {
        handleLaunchError((Exception) o);
    }
}
