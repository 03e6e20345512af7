/*
 * Stands in for the Kafka handler when Kafka is turned off. Every event is answered at once with
 * the disabledKafka error code and the configured topic, and nothing is sent to Kafka.
 */
package org.cyberix.softwlc.pcrf.vertx.radius.verticle.kafka

import io.vertx.core.json.JsonObject
import io.vertx.reactivex.core.eventbus.Message
import org.apache.logging.log4j.LogManager
import org.apache.logging.log4j.Logger
import org.cyberix.softwlc.hazelcast.radius.PcrfJsonTools
import org.cyberix.softwlc.pcrf.common.pcrf.PcrfErrorCode

/**
 * Обработка событий кафки когда кафка оключена
 */
class NopeHandler(private val topic: String) : KafkaHandler {
    private val logger: Logger = LogManager.getLogger(McdKafkaHandler::class.java)

    override fun handle(event: Message<JsonObject>) {
        logger.debug("Kafka disabled")
        event.reply(PcrfJsonTools.toJsonObject(PcrfErrorCode.disabledKafka, topic))
    }
}
