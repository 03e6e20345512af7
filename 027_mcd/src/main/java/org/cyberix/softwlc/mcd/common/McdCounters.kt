package org.cyberix.softwlc.mcd.common

import kotlinx.serialization.Serializable

/** RADIUS session counters, as the PCRF writes them into McdMessage */
@Serializable
data class McdCounters(
    val inputoctets: Long = 0,
    val outputoctets: Long = 0,
    val inputpacketsdrop: Long = 0,
    val outputpacketsdrop: Long = 0,
    val inputbytesdrop: Long = 0,
    val outputbytesdrop: Long = 0,
    val outputpacketlost: Long = 0
)
