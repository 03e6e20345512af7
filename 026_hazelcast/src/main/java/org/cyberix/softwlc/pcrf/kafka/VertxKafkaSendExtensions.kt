/*
 * Sends a session event as a request to an event-bus address when the kafka config enables it, and
 * returns a future that settles with the reply. The enable flag is read once from the config of
 * the first call and cached in shared object state. Later configs are ignored until
 * resetKafkaNotifications clears it. The reactivex overload forwards to the core Vert.x version.
 */
package org.cyberix.softwlc.pcrf.kafka

import io.vertx.core.Future
import io.vertx.core.Promise
import io.vertx.core.Vertx
import io.vertx.core.json.JsonObject
import org.apache.logging.log4j.Logger
import org.cyberix.softwlc.pcrf.common.PcrfConst
import org.cyberix.softwlc.pcrf.hazelcast.user.SessionKey
import org.cyberix.softwlc.pcrf.hazelcast.user.UserSessionValue

object VertxKafkaSendExtensions {
    // 0 - not read from config yet, 1 - notifications enabled, 2 - disabled
    private var needToNotifyKafka: Int = 0

    fun Vertx.notifyKafkaIfEnabled(
        sessionKey: SessionKey,
        userSessionValue: UserSessionValue,
        config: JsonObject,
        event: KafkaSessionEvent,
        logger: Logger
    ): Future<Void> {
        // If the kafka object is missing, PcrfConst.KAFKA_DEFAULT is used, and a missing
        // mcd.enabled key counts as false, which stores 2.
        if (needToNotifyKafka == 0) {
            val kafkaConfig = config.getJsonObject("kafka", PcrfConst.KAFKA_DEFAULT)
            needToNotifyKafka = if (kafkaConfig.getBoolean("mcd.enabled", false)) 1 else 2
        }
        val promise = Promise.promise<Void>()

        if (needToNotifyKafka == 1) {
            logger.debug("${event.eventMessage} $sessionKey@$userSessionValue. Notifying Kafka..")

            val keyJson = JsonObject(sessionKey.toMap())
            val sessionJson = JsonObject(userSessionValue.toMap())

            // Key fields are merged over the session fields, so a key entry replaces any session
            // entry with the same name.
            val cmd = sessionJson.mergeIn(keyJson)
            // A failed reply fails the returned future with its cause, so callers see the error.
            eventBus().request<Void>("mcdonalds.veticle", cmd) { result ->
                if (result.succeeded()) {
                    logger.debug("Notified Kafka for $sessionKey, $userSessionValue")
                    promise.complete()
                } else {
                    logger.error("Can't notify Kafka for $sessionKey, $userSessionValue", result.cause())
                    promise.fail(result.cause())
                }
            }
        } else {
            // When disabled, the future is already completed, so callers can chain on it either
            // way.
            promise.complete()
        }
        return promise.future()
    }

    fun io.vertx.reactivex.core.Vertx.notifyKafkaIfEnabled(
        sessionKey: SessionKey,
        userSessionValue: UserSessionValue,
        config: JsonObject,
        event: KafkaSessionEvent,
        logger: Logger
    ): Future<Void> = delegate.notifyKafkaIfEnabled(sessionKey, userSessionValue, config, event, logger)

    /**
     * The next call reads the config again.
     */
    fun resetKafkaNotifications() {
        needToNotifyKafka = 0
    }
}
