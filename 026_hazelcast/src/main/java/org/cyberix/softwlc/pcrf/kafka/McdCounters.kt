/*
 * Holds traffic, drop and loss counters as a serializable record whose string form is its JSON
 * encoding. The secondary constructor builds a record by totalling sessions.
 */
package org.cyberix.softwlc.pcrf.kafka

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import org.cyberix.softwlc.pcrf.hazelcast.user.UserSessionL2

@Serializable
data class McdCounters(
    var inputoctets: Long = 0,
    var outputoctets: Long = 0,
    var inputpacketsdrop: Long = 0,
    var outputpacketsdrop: Long = 0,
    var inputbytesdrop: Long = 0,
    var outputbytesdrop: Long = 0,
    var outputpacketlost: Long = 0
) {
    // Sums the octet counters of all given sessions
    constructor(array: Array<UserSessionL2>) : this() {
        // Only the two octet counters are summed, so the drop and loss counters stay at zero. An
        // empty array gives all zeros.
        for (value in array) {
            inputoctets += value.inputoctets
            outputoctets += value.outputoctets
        }
    }

    override fun toString(): String {
        return Json.encodeToString(McdCounters.serializer(), this)
    }
}
