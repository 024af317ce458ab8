/*
 * Runnable that logs a trace message and then ends the JVM with status 0, which also starts any
 * registered shutdown hooks.
 */
package com.pellenor.dragonfly2;

import com.pellenor.dragonfly2.sdk.DragonflySdkUtils;

class ExitRunnable implements Runnable {
    final ExitTimerTask timerTask;

    ExitRunnable(ExitTimerTask exitTimerTask) {
        timerTask = exitTimerTask;
    }

    @Override
    public void run() {
        DragonflySdkUtils.defaultLogger.trace("application terminated!");
        System.exit(0);
    }
}
