/*
 * Unchecked exception with only a message, no cause and no stack trace.
 */
package org.cyberix.softwlc.apb.exceptions;

public class AlreadySubscribedException extends RuntimeException {

    public AlreadySubscribedException(String errorMessage) {
        super(errorMessage, null, false, false);
    }
}
