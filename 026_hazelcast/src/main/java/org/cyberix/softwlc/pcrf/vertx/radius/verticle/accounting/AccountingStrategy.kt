package org.cyberix.softwlc.pcrf.vertx.radius.verticle.accounting

import io.vertx.core.json.JsonObject
import io.vertx.reactivex.core.eventbus.Message

/**
 * Интерфейс обработки статистики запроса
 */
interface AccountingStrategy {

    /**
     * Обработать запрос
     * @param accounting запрос
     */
    fun handle(accounting: Message<JsonObject>)
}
