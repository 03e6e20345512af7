/*
 * JSON payload carrying an authentication request id under auth_req_id and its outcome under
 * status.
 */
package org.cyberix.softwlc.papaya.portal.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class AuthenticationRequest(
    @SerialName("auth_req_id") val authReqId: String,
    @SerialName("status") val authenticationStatus: AuthenticationStatus
)
