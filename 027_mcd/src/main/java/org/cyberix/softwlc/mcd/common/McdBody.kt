/*
 * Builds a JSON session record with snake_case field names from an McdMessage: identifiers are
 * copied, dates pass through toEpochSecond, and the event time, hotspot id and consent flag are
 * derived. toString yields the JSON, and two checks report whether the fields needed for a create
 * or an update are set.
 */
package org.cyberix.softwlc.mcd.common

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import kotlinx.serialization.encodeToString

@Serializable
data class McdBody(
    @SerialName("session_id") val sessionId: String? = null,
    @SerialName("phone") val phone: String? = null,
    @SerialName("mac_address_user") val macAddress: String? = null,
) {
    @SerialName("session_start")
    var sessionStart: Long? = null
    @SerialName("session_stop")
    var sessionStop: Long? = null
    @SerialName("session_time")
    var sessionTime: Long? = null
    @SerialName("hotspot_identifier")
    var hotspotId: String? = null
    @SerialName("event_ts")
    var eventTs: Long? = null
    @SerialName("personal_data_processing_confirm")
    var personalDataProcessingConfirm: Boolean? = null
    @SerialName("ts")
    var ts: Long? = null


    override fun toString(): String {
        return Json.encodeToString(this)
    }

    constructor (mcdMessage: McdMessage) : this(
        sessionId = mcdMessage.session,
        phone = mcdMessage.name,
        macAddress = mcdMessage.mac,
    ) {
        sessionStart = mcdMessage.startDate?.toEpochSecond()
        sessionStop = mcdMessage.stopDate?.toEpochSecond()
        sessionTime = mcdMessage.acctSessionTime
        // Event time mirrors the start, so both are null or set together.
        eventTs = sessionStart
        // Hotspot id is the first 17 characters of the called station id; shorter values give no id
        hotspotId = if (mcdMessage.calledStationId.length >= 17)
            mcdMessage.calledStationId.substring(0, 17) else null
        // Any advertising value other than 1 gives false, never null, so this field never fails
        // validateCreate.
        personalDataProcessingConfirm = mcdMessage.advertising == 1
    }

    fun validateCreate(): Boolean {
        return sessionId != null && eventTs != null && phone != null &&
                personalDataProcessingConfirm != null && hotspotId != null &&
                sessionStart != null
    }

    /**
     * Unlike creation, an update needs the stop and duration but not the phone, consent or hotspot
     * id.
     */
    fun validateUpdate(): Boolean {
        return sessionId != null && eventTs != null && sessionTime != null &&
                sessionStop != null && sessionStart != null
    }


}
