/*
 * Runs the load producer's main against an embedded broker, then reads partition 0 of topic mcd
 * back with McdDeserializer and checks the record count and the first message.
 */
package org.cyberix.softwlc.mcd

import java.time.Duration
import org.apache.kafka.clients.consumer.KafkaConsumer
import org.apache.kafka.common.TopicPartition
import org.apache.kafka.common.serialization.StringDeserializer
import org.cyberix.softwlc.mcd.common.McdCounters
import org.cyberix.softwlc.mcd.common.McdMessage
import org.cyberix.softwlc.mcd.utils.McdDeserializer
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import org.springframework.kafka.test.EmbeddedKafkaKraftBroker

class ProducerTest {

    @Test
    fun `writes its load messages to the topic`() {
        val broker = EmbeddedKafkaKraftBroker(1, 1, "mcd").apply { afterPropertiesSet() }
        try {
            // main runs synchronously on this thread; the checks below assume its records are on
            // the topic once it returns.
            System.setProperty("kafka.bootstrap.servers", broker.brokersAsString)
            // the start class, as README names it
            Class.forName("org.cyberix.softwlc.mcd.ProducerKtKt").getMethod("main", Array<String>::class.java)
                .invoke(null, arrayOf<String>())

            val partition = TopicPartition("mcd", 0)
            val props = mapOf<String, Any>("bootstrap.servers" to broker.brokersAsString)
            KafkaConsumer(props, StringDeserializer(), McdDeserializer()).use { consumer ->
                consumer.assign(listOf(partition))
                consumer.seekToBeginning(listOf(partition))
                // Offsets on the single partition of a new topic start at 0, so an end offset of
                // 1,000,000 means one million records.
                assertEquals(1_000_000L, consumer.endOffsets(listOf(partition))[partition])
                val first = consumer.poll(Duration.ofSeconds(10)).first()
                assertEquals("mcd", first.key())
                val message: McdMessage = first.value()
                assertEquals("0" to "user0", message.session to message.name)
                // Positional, in McdCounters order: inputoctets 10, outputoctets 20, then the drop
                // and loss counts 2 to 6.
                assertEquals(McdCounters(10, 20, 2, 3, 4, 5, 6), message.counters)
            }
        } finally {
            broker.destroy()
        }
    }
}
