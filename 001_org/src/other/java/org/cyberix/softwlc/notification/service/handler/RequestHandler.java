package org.cyberix.softwlc.notification.service.handler;

import org.cyberix.softwlc.notification.api.Request;
import org.cyberix.softwlc.notification.api.Response;
import org.cyberix.softwlc.notification.exception.NgwException;
import org.cyberix.softwlc.notification.service.object.RequestContext;

/**
 * Интерфейс для обработчиков запросов.
 *
 * @param <RQ> тип запроса
 * @param <RS> тип ответа
 */
public interface RequestHandler<RQ extends Request<RS>, RS extends Response> {
    /**
     * Метод должен содержать реализацию синхронной (с ожиданием готовности
     * результата, либо с возвращением ошибки) или асинхронной (с немедленным
     * возвратом) обработки.
     *
     * @param request запрос на обработку
     */
    void processRequest(RequestContext<RQ, RS> request) throws NgwException;

    /**
     * Вызывается в случае отмены запроса.<br>
     * По умолчанию ничего не делаем.
     *
     * @param request запрос на обработку
     */
    default void cancel(RequestContext<RQ, RS> request) {
        //NOP
    }
}
