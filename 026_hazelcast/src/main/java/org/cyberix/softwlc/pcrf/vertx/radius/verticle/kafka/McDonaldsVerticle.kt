/*
 * Registers one event bus consumer for the "mcdonalds.veticle" address at verticle start, choosing
 * between a Kafka-backed handler and a NopeHandler from the "kafka" config section. Startup
 * completes only once that consumer's registration finishes.
 */
package org.cyberix.softwlc.pcrf.vertx.radius.verticle.kafka

import io.vertx.core.Promise
import io.vertx.reactivex.core.AbstractVerticle
import org.apache.logging.log4j.LogManager
import org.apache.logging.log4j.Logger
import org.cyberix.softwlc.pcrf.common.PcrfConst
import org.cyberix.softwlc.pcrf.vertx.metrics.KafkaMetrics

class McDonaldsVerticle(
    val metrics: KafkaMetrics
) : AbstractVerticle() {

    /**
     * Assigned in start, so any use before start throws.
     */
    private lateinit var logger: Logger

    override fun start(startPromise: Promise<Void>?) {
        logger = LogManager.getLogger(McDonaldsVerticle::class.java)

        // Falls back to PcrfConst.KAFKA_DEFAULT when the deployment config has no "kafka" object.
        val kafkaConfig = config().getJsonObject("kafka", PcrfConst.KAFKA_DEFAULT)

        // When mcd.enabled is missing or false, the NopeHandler is registered, so messages on the
        // address are still consumed.
        val mcdEnabled = kafkaConfig.getBoolean("mcd.enabled", false)
        val handler: KafkaHandler = if (mcdEnabled) {
            McdKafkaHandler(vertx, kafkaConfig, metrics)
        } else {
            // Without a "topic" key, the NopeHandler gets "mcd".
            NopeHandler(kafkaConfig.getString("topic", "mcd"))
        }

        vertx
            .eventBus()
            .consumer("mcdonalds.veticle", handler)
            .rxCompletionHandler().subscribe({
                // Logged at error level even though startup succeeded.
                logger.error("Started. Version: {${javaClass.`package`.implementationVersion}}")
                // A null promise is skipped; a registration failure is passed to fail instead.
                startPromise?.complete()
            }, { err ->
                startPromise?.fail(err)
            })
    }
}
