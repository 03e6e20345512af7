package org.cyberix.softwlc.notification.exception;

import org.apache.commons.lang3.StringUtils;
import org.cyberix.softwlc.notification.ErrorCode;

/**
 * Класс обобщающий все ошибки библиотеки
 */
public class NgwException extends Exception {

    /**
     * Код ошибки сервиса
     */
    private ErrorCode code;

    public NgwException(String message, Throwable cause) {
        // The cause is added to the message text as well as kept as the cause.
        super(message + ", cause: " + cause, cause);
        code = ErrorCode.FAILED;
    }

    public NgwException(ErrorCode code, Object... mess) {
        // The parts are joined with no separator, so callers must add their own spaces.
        super(StringUtils.join(mess));
        this.code = code;
    }

    public NgwException(ErrorCode code, Throwable cause, Object... mess) {
        super(StringUtils.join(mess) + ", cause: " + cause, cause);
        this.code = code;
    }

    public NgwException(ErrorCode code, Throwable cause) {
        // The message is the cause's own message and may be null.
        super(cause.getMessage(), cause);
        this.code = code;
    }

    public NgwException(Throwable cause) {
        this(ErrorCode.FAILED, cause);
    }

    public NgwException(String message) {
        super(message);
        code = ErrorCode.FAILED;
    }

    public ErrorCode getCode() {
        return code;
    }

    public void setCode(ErrorCode code) {
        this.code = code;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "{" + code + ": '" + getMessage() + "'}";
    }
}
