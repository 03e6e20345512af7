package org.cyberix.softwlc.notification.service.handler;

import org.cyberix.softwlc.notification.api.Request;
import org.cyberix.softwlc.notification.api.Response;
import org.cyberix.softwlc.notification.exception.NgwException;
import org.cyberix.softwlc.notification.service.object.RequestContext;
import org.json.JSONObject;

/**
 * Обработчик запросов
 *
 * @param <RQ> request instance
 * @param <RS> response instance
 */
public interface RequestHandler<RQ extends Request<RS>, RS extends Response> {
    /**
     * Обработка запроса
     *
     * @param requestContext контекст запроса
     */
    void processRequest(RequestContext<RQ, RS> requestContext) throws NgwException;

    /**
     * Отмена задачи для управляемых задач.
     * Вызывается для задач, которые не успели запуститься до закрытия пула.
     *
     * @param requestContext контекст запроса
     */
    default void cancel(RequestContext<RQ, RS> requestContext) {
    }

    /**
     * Получить экземпляр класса RQ для JSONObject
     *
     * @param jsonObject json
     * @return request instance
     */
    RQ getInstanceOfRequest(JSONObject jsonObject);
}
