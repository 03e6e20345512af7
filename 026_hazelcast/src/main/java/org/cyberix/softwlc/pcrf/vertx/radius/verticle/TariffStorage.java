package org.cyberix.softwlc.pcrf.vertx.radius.verticle;

import io.vertx.core.AsyncResult;
import io.vertx.core.Handler;
import io.vertx.core.json.JsonObject;

/**
 * Интерфейс обращения к MySQL
 */
public interface TariffStorage {

    /**
     * Запрос к БД
     * @param login
     * @param domain
     * @param handler
     */
    void getTariff(String login, String domain, Handler<AsyncResult<JsonObject>> handler);

    /**
     * Состояние пользователя
     * @param login
     * @param domain
     * @param handler
     */
    void getUserState(String login, String domain, Handler<AsyncResult<Integer>> handler);

    /**
     * Получение аттрибутов тарифа
     * @param login
     * @param domain
     * @param handler
     */
    void getTariffWithAttributes(String login, String domain, Handler<AsyncResult<TariffWithAttributes>> handler);
}
