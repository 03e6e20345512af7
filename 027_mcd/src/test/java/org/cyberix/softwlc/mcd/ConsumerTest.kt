/*
 * Runs the consumer against an embedded Kafka broker and an McdStub server, feeds it eight
 * records, and checks which sessions reach the stub and what they carry. The msg helper yields a
 * record that passes the filters, and each record below changes one field so that it is dropped.
 */
package org.cyberix.softwlc.mcd

import java.time.OffsetDateTime
import org.apache.kafka.clients.producer.KafkaProducer
import org.apache.kafka.clients.producer.ProducerRecord
import org.apache.kafka.common.serialization.StringSerializer
import org.cyberix.softwlc.mcd.common.McdMessage
import org.cyberix.softwlc.mcd.stub.McdStub
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.springframework.kafka.test.EmbeddedKafkaKraftBroker

class ConsumerTest {

    /**
     * Ten minutes back, so a session closed at the current time lasts at least 600 seconds.
     */
    private val start = OffsetDateTime.now().minusMinutes(10)

    private fun msg(session: String, acctStatus: Int?, domain: String = "hotel.root", advertising: Int? = 1,
                    calledStationId: String = "01-02-03-04-05-06:guest") =
        McdMessage(session = session, acctStatus = acctStatus, name = "7900$session", domain = domain,
            mac = "0A-0B-0C-0D-0E-0F", calledStationId = calledStationId, advertising = advertising, startDate = start)

    @Test
    fun `puts the filtered sessions of the topic to the MCD API`() {
        val broker = EmbeddedKafkaKraftBroker(1, 1, "mcd").apply { afterPropertiesSet() }
        McdStub.start(0, "secret").use { stub ->
            try {
                // Set before main runs below, so the consumer is pointed at the broker and the
                // stub.
                System.setProperty("kafka.bootstrap.servers", broker.brokersAsString)
                // The records are written before the consumer joins, so it must start from the
                // earliest offset to see them.
                System.setProperty("kafka.auto.offset.reset", "earliest")
                System.setProperty("mcd.baseUrl", "http://127.0.0.1:${stub.port}")
                System.setProperty("mcd.appToken", "secret")
                // The unparseable first record must not stop the consumer from handling the
                // records after it.
                val records = listOf(
                    "not json",
                    msg("s1", 1).toJson(),
                    msg("s2", 3, domain = "root").toJson(),
                    msg("dropped-advertising", 1, advertising = 0).toJson(),
                    msg("dropped-alien", 1, domain = "other").toJson(),
                    msg("dropped-no-status", null).toJson(),
                    msg("dropped-no-hotspot", 1, calledStationId = "short").toJson(),
                    msg("s3", 2).toJson(),
                )
                // Closing the producer waits for pending sends, so all eight records are on the
                // topic before main starts.
                KafkaProducer(mapOf<String, Any>("bootstrap.servers" to broker.brokersAsString),
                    StringSerializer(), StringSerializer()).use { producer ->
                    records.forEach { producer.send(ProducerRecord("mcd", "mcd", it)) }
                }
                // A daemon thread, as main keeps consuming and must not hold the JVM open after
                // the test.
                Thread {
                    Class.forName("org.cyberix.softwlc.mcd.ConsumerKtKt").getMethod("main", Array<String>::class.java)
                        .invoke(null, arrayOf<String>())
                }.apply { isDaemon = true }.start()

                val deadline = System.currentTimeMillis() + 60_000
                // Stops waiting at three sessions or after 60 seconds; a timeout shows up as a
                // failed key set below.
                while (stub.sessions.size < 3 && System.currentTimeMillis() < deadline) Thread.sleep(100)
                assertEquals(setOf("s1", "s2", "s3"), stub.sessions.keys)
                val s1 = stub.sessions.getValue("s1")
                assertEquals("7900s1", s1["phone"].asText())
                // Only the part of 01-02-03-04-05-06:guest before the colon is sent.
                assertEquals("01-02-03-04-05-06", s1["hotspot_identifier"].asText())
                assertEquals(start.toEpochSecond(), s1["session_start"].asLong())
                assertTrue(s1["personal_data_processing_confirm"].asBoolean())
                // a STOP without its own stop time is closed now
                val s3 = stub.sessions.getValue("s3")
                assertEquals(s3["session_stop"].asLong() - start.toEpochSecond(), s3["session_time"].asLong())
                assertTrue(s3["session_time"].asLong() >= 600)
            } finally {
                broker.destroy()
            }
        }
    }
}
