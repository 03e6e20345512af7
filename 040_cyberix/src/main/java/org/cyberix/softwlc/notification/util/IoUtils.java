package org.cyberix.softwlc.notification.util;

/**
 * General io utils.
 */
public final class IoUtils {

    /**
     * Closes a closeable. It never raises an exception.
     *
     * @param target closeable
     */
    public static void closeSilently(AutoCloseable target) {
        try {
            // Any exception from close is swallowed; a null target throws NullPointerException,
            // which is caught and swallowed too.
            target.close();
        } catch (Exception e) {
            // pass
        }
    }

    private IoUtils() {
        throw new UnsupportedOperationException();
    }

}
