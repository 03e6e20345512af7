/*
 * Holds a phone number and redirect URL, serialized to JSON under the keys MSISDN and
 * Redirect_URL.
 */
package org.cyberix.softwlc.papaya.discovery.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class DiscoveryRequest(
    @SerialName("MSISDN")
    val phoneNumber: String,
    @SerialName("Redirect_URL")
    val redirectUrl: String
)
