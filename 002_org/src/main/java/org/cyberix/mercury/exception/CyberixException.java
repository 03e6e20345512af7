/*
 * Runtime exception that carries a StatusCode beside its message; withCode builds the message from
 * the code's default text and the given arguments, then stores that code on the new instance.
 */
package org.cyberix.mercury.exception;

import org.cyberix.mercury.enums.StatusCode;

public class CyberixException extends RuntimeException
{
    /**
     * Stays FAILED unless setCode or withCode replaces it.
     */
    private StatusCode code = StatusCode.FAILED;

    public CyberixException(String message) {
        super(message);
    }

    public StatusCode getCode() {
        return code;
    }

    public void setCode(StatusCode code) {
        this.code = code;
    }

    public static CyberixException withCode(StatusCode code, Object... args) {
        String message = code.getDefaultMessage(args);
        CyberixException exception = new CyberixException(message);
        exception.setCode(code);
        return exception;
    }

    @Override
    public String getMessage() {
        return super.getMessage();
    }
}
