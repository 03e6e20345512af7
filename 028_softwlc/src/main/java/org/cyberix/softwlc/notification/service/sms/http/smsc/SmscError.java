package org.cyberix.softwlc.notification.service.sms.http.smsc;

import java.util.Map;

import org.cyberix.softwlc.notification.EnumUtils;

/**
 * Each constant maps the magnitude of a negative second response field to a readable message.
 */
public enum SmscError {
    PARAM_ERROR(1, "Invalid request parameters"),//в запросе отсутствуют все необходимые параметры
    LOGIN_INVALID(2, "Login or password are not valid"),//неверный логин пользователя
    BILLING_ERROR(3, "Not enough money"),//недостаточно средств на счете Клиента
    IP_LOCKED(4, "IP address is blocked"),
    DATE_INVALID(5, "Incorrect date format"), // неверный формат даты параметра „time“
    MESSAGE_FORBIDDEN(6, "Message may contain offensive or obscene words or messages number exceeded or the sender id is not valid"),//в теле сообщения присутствуют недопустимые слова или превышено максимальное количество сообщений или использован запрещенный смс-адрес отправителя
    PHONE_INVALID(7, "Invalid phone number format"),// неверный формат номера
    DELIVERY_FAILED(8, "Unable to deliver the message"),//отправка невозможна
    DUPLICATE_ERROR(9, "Too many messages with the same content were sent");//достигнут лимит повторов одного и того же сообщения на один номер

    private final int index;
    private final String text;

    /**
     * Indices must stay unique so that each error code resolves to a single constant.
     */
    private static final Map<Integer, SmscError> ALL = EnumUtils.collectToMap(SmscError.values(), SmscError::getIndex);

    /**
     * Any index not listed, including 0, throws IllegalArgumentException.
     */
    public static SmscError fromIndex(int index) {
        SmscError status = ALL.get(index);
        if (status == null)
            throw new IllegalArgumentException("Unknown index supplied: " + index);
        return status;
    }

    public int getIndex() {
        return index;
    }

    public String getText() {
        return text;
    }

    SmscError(int index, String text) {
        this.index = index;
        this.text = text;
    }
}
