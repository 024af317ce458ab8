/*
 * Logs an uncaught exception's text and then each stack frame as its own error entry, as a
 * thread's uncaught-exception handler.
 */
package com.pellenor.dragonfly2.sdk;

public class ExceptionLogger implements Thread.UncaughtExceptionHandler {

 @Override
    public void uncaughtException(Thread t, Throwable e) {
        DragonflySdkUtils.defaultLogger.error("Unhandled exception caught: " + e.toString());
        if (e.getStackTrace() != null) {
            DragonflySdkUtils.defaultLogger.error("Stacktrace follows:");
            for (StackTraceElement stack : e.getStackTrace()) {
                DragonflySdkUtils.defaultLogger.error(stack);
            }
        }
    }
}
