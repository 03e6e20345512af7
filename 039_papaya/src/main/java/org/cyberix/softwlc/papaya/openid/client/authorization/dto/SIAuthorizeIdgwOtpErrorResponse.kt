/*
 * Holds a decoded OTP authorization error with a numeric resultCode and a nested
 * SIOtpAuthorizeError.
 */
package org.cyberix.softwlc.papaya.openid.client.authorization.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * remainingCountOfAttempt defaults to null, so JSON without that key still decodes, while
 * resultCode and error stay required.
 */
@Serializable
data class SIAuthorizeIdgwOtpErrorResponse(
    @SerialName("resultCode")
    val resultCode: Int,
    @SerialName("error")
    val error: SIOtpAuthorizeError,
    @SerialName("remainingCountOfAttempt")
    val remainingCountOfAttempt: Int? = null
)
