/*
 * Holds a decoded authorization error body; the error and error_description keys must both be
 * present, since neither property has a default.
 */
package org.cyberix.softwlc.papaya.openid.client.authorization.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class SIAuthorizeErrorResponse(
    @SerialName("error")
    val error: String,
    @SerialName("error_description")
    val errorDescription: String
)
