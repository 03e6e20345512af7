package org.cyberix.softwlc.notification.exception;

/**
 * Input that the gateway rejects; its HTTP API answers it with 400.
 */
public class IllegalInputException extends RuntimeException {

    public IllegalInputException(String message) {
        super(message);
    }
}
