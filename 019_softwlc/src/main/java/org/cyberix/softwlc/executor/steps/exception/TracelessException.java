/*
 * Unchecked exception that carries only a message, with no cause and no recorded stack trace.
 */
package org.cyberix.softwlc.executor.steps.exception;

/*
 * Исключение без трассировки стека
 */
public class TracelessException extends RuntimeException {
    public TracelessException(String message) {
        // The flags keep suppression enabled and make the stack trace non-writable, so no trace is
        // captured when the exception is thrown.
        super(message, null, true, false);
    }
}
