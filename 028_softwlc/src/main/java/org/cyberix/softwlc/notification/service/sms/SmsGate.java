package org.cyberix.softwlc.notification.service.sms;

import java.util.Collections;
import java.util.List;

import org.cyberix.softwlc.notification.GatewayInfo;
import org.cyberix.softwlc.notification.Message;
import org.cyberix.softwlc.notification.StatusCode;
import org.cyberix.softwlc.notification.exception.NgwException;
import org.cyberix.softwlc.notification.service.bean.CodeDetail;

/**
 * Интерфейс для предоставления функций реализации  SMS рассылки.
 */
public interface SmsGate {

    /**
     * Отправка сообщения в зависимости от установленных настроек в соответствие с выбранным альтернативным протоколом.
     *
     * @param msg сигнальное сообщение
     *
     * @return детальная информация об завершении выполнения запроса
     * @throws NgwException если в силу какой-либо ошибки не удалось отправить сообщение
     */
    CodeDetail sendTextSms(Message msg) throws NgwException;

    /**
     * Получение имени шлюза.
     *
     * @return имя шлюза
     */
    String getName();

    /**
     * Получение всевозможной информации о шлюзе.
     *
     * @return данные о шлюзе
     */
    default GatewayInfo getInfo() {
        // Defaults describe a gate that supports only sending and lists no numbers for incoming
        // SMS or calls.
        return new GatewayInfo(getName(), true, false, false, false, Collections.emptyList(), Collections.emptyList());
    }

    /**
     * Получение баланса.
     *
     * @return баланс
     * @throws NgwException Исключение, если соединение с SMS сервисом не установлено или операция не поддерживается данным шлюзом
     */
    default String getBalance() throws NgwException {
        // Gates without balance support report it as a checked NgwException with a status code
        // instead of returning a placeholder value.
        throw new NgwException(
            StatusCode.METHOD_IS_NOT_SUPPORTED_YET,
            new Object[]{"Method getBalance is not supported for this gate."}
        );
    }

    /**
     * Получение списка входящих смс.
     *
     * @return список входящих смс
     * @throws NgwException Исключение, если соединение с SMS сервисом не установлено или операция не поддерживается данным шлюзом
     */
    default List<String> getIncomingSmsNumbersList() throws NgwException {
        // Callers must expect this exception unless the concrete gate overrides the method.
        throw new NgwException(
            StatusCode.METHOD_IS_NOT_SUPPORTED_YET,
            new Object[]{"Method getIncomingSmsNumbersList is not supported for this gate."}
        );
    }

    /**
     * Получение списка входящих звонков.
     *
     * @return список входящих звонков
     * @throws NgwException Исключение, если соединение с SMS сервисом не установлено или операция не поддерживается данным шлюзом
     */
    default List<String> getIncomingCallNumbersList() throws NgwException {
        throw new NgwException(
            StatusCode.METHOD_IS_NOT_SUPPORTED_YET,
            new Object[]{"Method getIncomingCallNumbersList is not supported for this gate."}
        );
    }

    /**
     * Разрушение шлюза, освобождение ресурсов и закрытие соединения.
     */
    default void destroyGate() {
        // Unlike the other defaults, this throws an unchecked exception, so callers that tear
        // gates down must catch it or only call it on gates that override it.
        throw new UnsupportedOperationException("Method destroyGate is not supported for this gate.");
    }
}
