/*
 * Forwards session events from the event bus to Kafka. handle() reads the session key and value,
 * replies success to the sender at once, then calls processKafkaMessage(). That method runs
 * sendKafkaMessage() inside a circuit breaker, and the producer's send callback completes the
 * breaker's promise. The constructor builds the producer and the breaker from kafkaConfig and
 * feeds breaker state changes and fallbacks into the metrics.
 */
package org.cyberix.softwlc.pcrf.vertx.radius.verticle.kafka

import io.vertx.circuitbreaker.CircuitBreaker
import io.vertx.circuitbreaker.CircuitBreakerOptions
import io.vertx.circuitbreaker.OpenCircuitException
import io.vertx.circuitbreaker.TimeoutException
import io.vertx.core.Future
import io.vertx.core.Promise
import io.vertx.core.json.JsonObject
import io.vertx.kafka.client.producer.KafkaProducer
import io.vertx.kafka.client.producer.KafkaProducerRecord
import io.vertx.kotlin.core.json.get
import io.vertx.reactivex.core.Vertx
import io.vertx.reactivex.core.eventbus.Message
import org.apache.kafka.common.serialization.StringSerializer
import org.apache.logging.log4j.LogManager
import org.apache.logging.log4j.Logger
import org.cyberix.softwlc.hazelcast.radius.PcrfJsonTools
import org.cyberix.softwlc.pcrf.common.pcrf.PcrfErrorCode
import org.cyberix.softwlc.pcrf.hazelcast.user.SessionKey
import org.cyberix.softwlc.pcrf.hazelcast.user.UserSessionValue
import org.cyberix.softwlc.pcrf.kafka.McdMessage
import org.cyberix.softwlc.pcrf.vertx.metrics.KafkaMetrics

/**
 * Обработчик пользовательской сессии кафкой
 */
class McdKafkaHandler( val vertx: Vertx, kafkaConfig: JsonObject, val metrics: KafkaMetrics) : KafkaHandler {
    private val logger: Logger = LogManager.getLogger(McdKafkaHandler::class.java)
    private val producer: KafkaProducer<String, String>
    private val circuitBreaker: CircuitBreaker
    /**
     * Defaults to "mcd" when the config has no "topic" key.
     */
    private val topic = kafkaConfig.getString("topic", "mcd")

    init {
        // Both sections are read as JSON objects, and construction relies on them being present.
        val circuitBreakerConfig: JsonObject = kafkaConfig["circuit.breaker"]
        val producerKafkaConfig: JsonObject = kafkaConfig["producer"]

        val prodConfig = HashMap<String, String>()
        // Every producer value is turned into a string, so a JSON number 100 becomes "100".
        for ((key, value) in producerKafkaConfig) {
            prodConfig[key] = value.toString()
        }
        // putIfAbsent only fills keys the config left out, so a configured value always wins over
        // these defaults.
        prodConfig.putIfAbsent("bootstrap.servers", "localhost:9092")
        prodConfig.putIfAbsent("linger.ms", "100")
        prodConfig.putIfAbsent("acks", "1")
        prodConfig.putIfAbsent("max.block.ms", "30000")
        prodConfig.putIfAbsent("request.timeout.ms", "14000")
        prodConfig.putIfAbsent("delivery.timeout.ms", "30000")
        prodConfig.putIfAbsent("retries", "1")

        // These are set after the copy, so any configured serializer is overwritten and keys and
        // values are always strings.
        prodConfig["key.serializer"] = StringSerializer::class.java.name
        prodConfig["value.serializer"] = StringSerializer::class.java.name
        logger.debug("Producer config: $prodConfig")

        val circuitBreakerOptions = CircuitBreakerOptions()
        // With the defaults, three failures open the circuit, a call that takes over 30000 ms
        // counts as a timeout, and the circuit goes half open after 10000 ms.
        circuitBreakerOptions.setMaxFailures(circuitBreakerConfig.getInteger("max.failures", 3))
        circuitBreakerOptions.setTimeout(circuitBreakerConfig.getLong("timeout.ms", 30000))
        circuitBreakerOptions.setResetTimeout(circuitBreakerConfig.getLong("reset.ms", 10000))
        circuitBreakerOptions.setFallbackOnFailure(true)
        logger.debug("CIRCUIT-BREAKER options: $circuitBreakerConfig")
        circuitBreaker = CircuitBreaker.create("kafka-circuit-breaker", vertx.delegate, circuitBreakerOptions)

        // Because fallbackOnFailure is set, this runs on every failed call as well as when the
        // circuit is open. The kind of exception picks the metric counter, and the exception it
        // returns becomes the call's result.
        circuitBreaker.fallback {
            when (it) {
                is OpenCircuitException -> metrics.fallbackOpen()
                is TimeoutException -> metrics.fallbackTimeout()
                else -> metrics.fallback()
            }
            logger.debug("Circuit breaker fallback with ${it.localizedMessage}")
            it
        }
        circuitBreaker.halfOpenHandler {
            metrics.halfOpen()
            logger.warn("Circuit breaker is half open now")
        }
        circuitBreaker.openHandler {
            metrics.open()
            logger.warn("Circuit breaker is open now")
        }
        circuitBreaker.closeHandler {
            metrics.closed()
            logger.warn("Circuit breaker is closed now")
        }

        producer = KafkaProducer.create(vertx.delegate, prodConfig)
        producer.exceptionHandler {
            logger.error("Kafka send error: ${it.localizedMessage}")
        }
    }

    /**
     * The sender gets a success reply before the Kafka send even starts, so it never learns
     * whether delivery worked. A message without a session key is failed with code 1 instead.
     */
    override fun handle(message: Message<JsonObject>) {
        val eventBody = message.body()
        val key = SessionKey.fromMap(eventBody.map)
        if (key != null) {
            val usv = UserSessionValue()
            usv.setFromJson(eventBody, logger)
            message.reply(PcrfJsonTools.toJsonObject(PcrfErrorCode.success))
            val future = processKafkaMessage(key, usv)
            if (future != null) return
        }
        logger.error("Unknown session key at $eventBody")
        message.fail(1, "Unknown session key")
    }

    /**
     * The returned future completes when the breaker finishes the call, whether through the send
     * result, a timeout or a fallback value.
     */
    fun processKafkaMessage(key: SessionKey, usv: UserSessionValue): Future<Any> {
        val promise = Promise.promise<Any>()
        circuitBreaker.executeAndReport<Any>(promise) { breakerFuture ->
            sendKafkaMessage(key, usv, breakerFuture)
        }
        return promise.future()
    }

    fun sendKafkaMessage(key: SessionKey, usv: UserSessionValue, breakerFuture: Promise<Any>) {
        val message = McdMessage(key, usv)
        val record = KafkaProducerRecord.create<String, String>(topic, message.toJson())
        // The status text is only used in log lines; for example, acctStatus 7 logs as "Unknown
        // 7".
        val status = when(usv.acctStatus) {
            1 -> "start"
            2 -> "stop"
            3 -> "interim"
            else -> "Unknown " + usv.acctStatus
        }
        // The breaker counts whatever completes or fails breakerFuture here, and if this callback
        // never fires, the breaker's timeout ends the call.
        producer.send(record) {
            if (it.succeeded()) {
                metrics.success()
                logger.debug("Sent $status to Kafka $message: ${it.result().toJson()}")
                breakerFuture.complete(it.result().toJson())
            } else {
                metrics.fail()
                logger.error("Error send $status to Kafka: $message", it.cause())
                breakerFuture.fail(it.cause())
            }
        }
    }


    /**
     * Lets callers read whether the breaker is closed, open or half open.
     */
    fun getCircuitBreakerState() = circuitBreaker.state()
}
