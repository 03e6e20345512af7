/*
 * Builds SYSTEM_ERROR failures, each constructor forming the message its own way; the varargs
 * forms reuse DBException.join, so their arguments run together unseparated.
 */
package org.cyberix.radius.nbi.exception;

import org.cyberix.radius.nbi.object.ErrorCode;

/**
 * Unexpected failure; the response carries {@link ErrorCode#SYSTEM_ERROR}.
 */
public class SystemErrorException extends CyberixException {

    public SystemErrorException(Throwable cause, Object... args) {
        super(ErrorCode.SYSTEM_ERROR, cause, DBException.join(args) + (cause == null ? "" : " " + cause.getMessage()));
    }

    public SystemErrorException(String... args) {
        super(ErrorCode.SYSTEM_ERROR, null, DBException.join(args));
    }

    /**
     * Message and argument are joined by one space, so ("Bad value", null) gives "Bad value null".
     */
    public SystemErrorException(String message, Object arg) {
        super(ErrorCode.SYSTEM_ERROR, null, message + " " + arg);
    }
}
