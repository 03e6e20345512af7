/*
 * Names session lifecycle events, each carrying the text that opens its debug log message.
 */
package org.cyberix.softwlc.pcrf.kafka

enum class KafkaSessionEvent(val eventMessage: String) {
    SESSION_CLOSED("Session closed"),
    SESSION_STOPPED("Session stopped"),
    SESSION_EXPIRED("Session expired"),
    SESSION_ADDED("Session added"),
    SESSION_UPDATED("Session updated")
}
