/*
 * Checked-exception variant of a consumer, with a helper that rethrows failures unchecked.
 */
package org.cyberix.softwlc.executor.configuration;

public interface Consumer<T> {
    void accept(T t) throws Exception;

    static <T> void acceptWithRawException(T t, Consumer<T> method) {
        try {
            method.accept(t);
        } catch (Exception e) {
            // Wraps any checked or unchecked exception so callers need no throws clause; the
            // original stays as the cause.
            throw new IllegalStateException(e);
        }
    }
}
