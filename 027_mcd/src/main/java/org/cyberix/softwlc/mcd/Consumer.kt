/*
 * Reads messages from a Kafka topic, drops those rejected by four Utils predicates, and passes the
 * rest to McdService in chunks. The topic, chunk size and poll period come from AppConfigHolder.
 * Kafka settings are copied from KafkaConfigHolder into a mutable map, where the deserializers are
 * forced and missing defaults are filled in. start blocks its thread: inside runBlocking it polls,
 * filters, chunks and hands off records, then calls itself again.
 */
package org.cyberix.softwlc.mcd

import java.time.Duration
import kotlinx.coroutines.runBlocking
import org.apache.kafka.clients.consumer.ConsumerConfig
import org.apache.kafka.clients.consumer.KafkaConsumer
import org.apache.kafka.common.serialization.StringDeserializer
import org.apache.logging.log4j.kotlin.Logging
import org.cyberix.softwlc.mcd.common.McdMessage
import org.cyberix.softwlc.mcd.service.McdService
import org.cyberix.softwlc.mcd.utils.AppConfigHolder
import org.cyberix.softwlc.mcd.utils.KafkaConfigHolder
import org.cyberix.softwlc.mcd.utils.McdDeserializer
import org.cyberix.softwlc.mcd.utils.Utils

class Consumer : Logging {
    init {
        logger.error("Northwind Service Config: ${AppConfigHolder.config}")
        logger.error("Kafka Consumer Config: ${KafkaConfigHolder.config}")
    }

    private val topic = Utils.getStringOrDefault(AppConfigHolder.config, "kafkaTopic", "mcd")
    /**
     * Copies each configured entry's unwrapped value into a HashMap so that the init block below
     * can override keys or add new ones.
     */
    private val config = KafkaConfigHolder.config.entrySet().fold(hashMapOf<String, Any>()) { acc, t -> acc.apply { put(t.key, t.value.unwrapped()) } }

    /**
     * Runs after config exists because Kotlin executes initializers in declaration order. The
     * deserializer classes are always overwritten, but putIfAbsent keeps any broker, group or
     * offset-reset value already configured.
     */
    init {
        config[ConsumerConfig.KEY_DESERIALIZER_CLASS_CONFIG] = StringDeserializer::class.java.canonicalName
        config[ConsumerConfig.VALUE_DESERIALIZER_CLASS_CONFIG] = McdDeserializer::class.java.canonicalName
        config.putIfAbsent(ConsumerConfig.BOOTSTRAP_SERVERS_CONFIG, "localhost:9092")
        config.putIfAbsent(ConsumerConfig.GROUP_ID_CONFIG, "mcd")
        config.putIfAbsent(ConsumerConfig.AUTO_OFFSET_RESET_CONFIG, "latest")
    }

    /**
     * Each default is passed with a predicate that accepts only 10 or more messages per chunk
     * here, and 300 ms or more per poll on the next line.
     */
    internal val chunkSize = Utils.getIntOrDefault(AppConfigHolder.config, "chunkSize", 100) { it >= 10 }
    internal val pollPeriod = Utils.getLongOrDefault(AppConfigHolder.config, "pollPeriodMs", 1000) { it >= 300 }

    fun start() = KafkaConsumer<String, McdMessage>(config).use { consumer ->
        consumer.subscribe(listOf(topic))
        logger.error("Northwind gateway started on topic $topic")
        runBlocking {
            // Polls forever, passing the filtered messages to the service in chunks
            tailrec suspend fun poll() {
                val records = consumer.poll(Duration.ofMillis(pollPeriod))
                records.asSequence()
                    .map { record -> record.value() }
                    .filterNotNull()
                    .filter { msg -> Utils.advertisingPredicate(msg).apply { if (!this) logger.debug("Not advertising, drop $msg") } }
                    .filter { msg -> Utils.acctStatusPredicate(msg).apply { if (!this) logger.debug("No acct status, drop $msg") } }
                    .filter { msg -> Utils.domainPredicate(msg).apply { if (!this) logger.debug("No domain, drop $msg") } }
                    .filter { msg -> Utils.domainFilterPredicate(msg).apply { if (!this) logger.debug("Alien domain, drop $msg") } }
                    .chunked(chunkSize)
                    .fold(0L) { acc, msgs -> acc + msgs.size.also { McdService.proceedEvents(msgs) } }
                    .apply { logger.debug("Processed $this messages") }

                // tailrec turns this self-call into a loop, so endless polling does not grow the
                // stack.
                poll()
            }
            poll()
        }
    }
}
