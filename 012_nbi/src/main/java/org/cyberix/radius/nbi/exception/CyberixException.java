/*
 * Carries an ErrorCode along with the exception; the constructors build the message either by
 * joining the non-null arguments or from the cause, and the localized factories render the code's
 * message text in the locale of the current request.
 */
package org.cyberix.radius.nbi.exception;

import java.util.Locale;

import org.cyberix.radius.nbi.object.ErrorCode;
import org.cyberix.radius.nbi.tools.RequestInfo;

/**
 * Error of a command: an {@link ErrorCode} and the detail text that goes into the response.
 */
public class CyberixException extends Exception {
    private final ErrorCode code;

    public CyberixException(ErrorCode code, Object... args) {
        super(detail(args));
        // A null code falls back to SYSTEM_ERROR, so an exception from this constructor never has
        // a null code.
        this.code = code == null ? ErrorCode.SYSTEM_ERROR : code;
    }

    public CyberixException() {
        this(ErrorCode.SYSTEM_ERROR);
    }

    public CyberixException(String message) {
        this(ErrorCode.SYSTEM_ERROR, message);
    }

    public CyberixException(Throwable cause, Object... args) {
        // Without arguments the cause's message is the detail, or the string "null" when it has
        // none; the code is copied from a CyberixException cause, otherwise SYSTEM_ERROR.
        super(args == null || args.length == 0 ? String.valueOf(cause.getMessage()) : detail(args), cause);
        this.code = cause instanceof CyberixException ? ((CyberixException) cause).getCode() : ErrorCode.SYSTEM_ERROR;
    }

    protected CyberixException(ErrorCode code, Throwable cause, String message) {
        super(message, cause);
        this.code = code;
    }

    /** An exception whose detail is the code's text in the current request's locale. */
    public static CyberixException localized(ErrorCode code, Object... args) {
        return new CyberixException(code, code.getMsg(currentLocale(), args));
    }

    public static CyberixException localized(Throwable cause, ErrorCode code) {
        return new CyberixException(code, cause, code.getMsg(currentLocale(), cause.getMessage()));
    }

    /** As localized(code, args), keeping the cause. */
    public static CyberixException localized(Throwable cause, ErrorCode code, Object... args) {
        return new CyberixException(code, cause, code.getMsg(currentLocale(), args));
    }

    static Locale currentLocale() {
        return RequestInfo.getCurrent().getLocale();
    }

    private static String detail(Object[] args) {
        if (args == null || args.length == 0) {
            return null;
        }
        StringBuilder sb = new StringBuilder();
        for (Object arg : args) {
            // Null arguments are skipped and the rest joined without separators, e.g. ("a", null,
            // 5) gives a5; no arguments give a null message.
            if (arg != null) {
                sb.append(arg);
            }
        }
        return sb.toString();
    }

    public ErrorCode getCode() {
        return code;
    }
}
