/*
 * Sends a fixed number of generated test messages to a Kafka topic, doing all the work in the
 * constructor. Kafka settings are copied from KafkaConfigHolder, as in Consumer, with the key and
 * value serializers forced. McdSerializer is first tried on one message and the outcome is logged.
 * Each record has the key "mcd" and a message that differs by its index and current timestamps.
 * The producer is flushed before use closes it.
 */
package org.cyberix.softwlc.mcd

import java.time.OffsetDateTime
import org.apache.kafka.clients.producer.KafkaProducer
import org.apache.kafka.clients.producer.ProducerConfig
import org.apache.kafka.clients.producer.ProducerRecord
import org.apache.kafka.clients.producer.RecordMetadata
import org.apache.kafka.common.serialization.StringSerializer
import org.apache.logging.log4j.kotlin.Logging
import org.cyberix.softwlc.mcd.common.McdCounters
import org.cyberix.softwlc.mcd.common.McdMessage
import org.cyberix.softwlc.mcd.utils.AppConfigHolder
import org.cyberix.softwlc.mcd.utils.KafkaConfigHolder
import org.cyberix.softwlc.mcd.utils.McdSerializer
import org.cyberix.softwlc.mcd.utils.Utils

class Producer : Logging {
    // Test message with fixed field values
    private fun buildMsg(i: Int) = McdMessage(
        "1.2.3.4",
        "1",
        "$i",
        1,
        1,
        0,
        0,
        0,
        60,
        "user$i",
        "mcd.root",
        "01-02-03-04-05-06",
        "01-02-03-04-05-77:EXAMPLE",
        "EXAMPLE",
        "1",
        "",
        "root",
        "1.2.3.4",
        "",
        "CONNECT 11Mbps 802.11b",
        "CONNECT 11Mbps 802.11b",
        McdCounters(10, 20, 2, 3, 4, 5, 6),
        1,
        OffsetDateTime.now(),
        OffsetDateTime.now()
    )

    init {
        logger.error("Kafka Producer Config: ${KafkaConfigHolder.config}")
        val config = KafkaConfigHolder.config.entrySet().fold(hashMapOf<String, Any>()) { acc, t -> acc.apply { put(t.key, t.value.unwrapped()) } }
        config[ProducerConfig.KEY_SERIALIZER_CLASS_CONFIG] = StringSerializer::class.java.canonicalName
        config[ProducerConfig.VALUE_SERIALIZER_CLASS_CONFIG] = McdSerializer::class.java.canonicalName

        buildMsg(777).apply {
            // A null result from serialize is logged as failed, and sending goes ahead either way.
            McdSerializer().serialize("topic", this).also { logger.error("Test serialized ${if (it != null) "complete" else "failed"}") }
        }

        // Invoked as each asynchronous send completes; it logs when metadata is absent and prints
        // any exception.
        fun callback(metadata: RecordMetadata?, e: Exception?) {
            if (metadata == null) logger.error("No metadata")
            e?.printStackTrace()
        }

        val topic = Utils.getStringOrDefault(AppConfigHolder.config, "kafkaTopic", "mcd")
        val numMessages = 1000000
        logger.error("Kafka producer started on topic $topic to generate $numMessages messages")
        KafkaProducer<String, McdMessage>(config).use { producer ->
            for (i in 0 until numMessages) {
                // Every record has the same key, so the default partitioner places them all in one
                // partition.
                producer.send(ProducerRecord(topic, "mcd", buildMsg(i)), ::callback)
                // Prints progress for indexes 0, 1000, 2000 and so on.
                if (i % 1000 == 0) println("Step $i")
            }
            // flush blocks until the buffered records are sent, before use closes the producer.
            producer.flush()
            println("$numMessages messages were produced to topic $topic")
        }
    }
}
