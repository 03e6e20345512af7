package org.cyberix.radius.nbi.tools;

/**
 * Keeps the error that ended a thread, so the thread that started it can rethrow it.
 */
public class CyberixUncaughtHandler implements Thread.UncaughtExceptionHandler {
    private volatile Throwable error;

    @Override
    public void uncaughtException(Thread thread, Throwable error) {
        this.error = error;
    }

    public Throwable getError() {
        return error;
    }
}
