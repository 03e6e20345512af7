/*
 * Library-wide checked exception that carries a StatusCode next to the message. Constructors
 * without a code use StatusCode.FAILED. Those that take a cause append ", cause: " and the cause's
 * toString to the message.
 */
package org.cyberix.softwlc.notification.exception;

import org.apache.commons.lang3.StringUtils;
import org.cyberix.softwlc.notification.StatusCode;

/**
 * Класс обобщающий все ошибки библиотеки
 */
public class NgwException extends Exception {

    /**
     * Код ошибки сервиса
     */
    private StatusCode code;

    public NgwException(String message, Throwable cause) {
        super(message + ", cause: " + cause, cause);
        code = StatusCode.FAILED;
    }

    public NgwException(StatusCode code, Object... mess) {
        // StringUtils.join concatenates the parts without a separator and treats null parts as
        // empty, e.g. ("limit ", 5) gives "limit 5".
        super(StringUtils.join(mess));
        this.code = code;
    }

    public NgwException(StatusCode code, Throwable cause, Object... mess) {
        super(StringUtils.join(mess) + ", cause: " + cause, cause);
        this.code = code;
    }

    public NgwException(StatusCode code, Throwable cause) {
        // cause must be non-null, since its message is read here.
        super(cause.getMessage(), cause);
        this.code = code;
    }

    public NgwException(Throwable cause) {
        this(StatusCode.FAILED, cause);
    }

    public NgwException(String message) {
        super(message);
        code = StatusCode.FAILED;
    }

    public StatusCode getCode() {
        return code;
    }

    public void setCode(StatusCode code) {
        this.code = code;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "{" + code + ": '" + getMessage() + "'}";
    }
}
