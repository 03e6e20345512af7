/*
 * Internal library error: keeps the parent's message-and-cause text but replaces the FAILED code
 * with SYSTEM_ERROR.
 */
package org.cyberix.softwlc.notification.exception;

import org.cyberix.softwlc.notification.StatusCode;

/**
 * Класс обобщающий внутренние ошибки библиотеки
 */
public class NgwInternalException extends NgwException {

    public NgwInternalException(String message, Throwable cause) {
        super(message, cause);
        setCode(StatusCode.SYSTEM_ERROR);
    }
}
