/*
 * Accounting strategy for session start messages. It logs the message body at debug level, then
 * replies with the success code through PcrfJsonTools without reading any field.
 */
package org.cyberix.softwlc.pcrf.vertx.radius.verticle.accounting

import io.vertx.core.json.JsonObject
import io.vertx.core.logging.Logger
import io.vertx.core.logging.LoggerFactory
import io.vertx.reactivex.core.eventbus.Message
import org.cyberix.softwlc.hazelcast.radius.PcrfJsonTools
import org.cyberix.softwlc.pcrf.common.pcrf.PcrfErrorCode

/**
 * Обработчик начала сессии
 */
class StartStrategy : AccountingStrategy {
    private val logger : Logger = LoggerFactory.getLogger(StartStrategy::class.java)
    override fun handle(accounting: Message<JsonObject>) {
        logger.debug("Success Start to: {}", accounting.body())
        // This path has no branch, so every start message gets the success reply, even one with an
        // empty body.
        PcrfJsonTools.replyRxOk(accounting, PcrfErrorCode.success)
    }
}
