/*
 * Carries just a request id, serialized under the JSON key auth_req_id.
 */
package org.cyberix.softwlc.papaya.portal.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class SmsAuthenticationRequest(
    @SerialName("auth_req_id") val authReqId: String
)
