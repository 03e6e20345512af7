package org.cyberix.softwlc.pcrf.vertx.radius.verticle.macauth

import io.vertx.core.Promise
import io.vertx.core.json.JsonArray
import io.vertx.core.json.JsonObject
import org.cyberix.softwlc.pcrf.vertx.radius.AuthResult

/**
 * Обработка Radius правил в AAA
 */
interface RadiusRuleInter {
    /**
     * Проверка полей Radius запроса на соответствие профилю тарифа
     */
    fun checkProfileFuture(attrs: List<JsonArray>, request: JsonObject, future: Promise<AuthResult>)
}
