/*
 * Models a serializable response that pairs an integer result code with a ResultData value.
 */
package org.cyberix.softwlc.papaya.openid.client.authorization.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * SerialName pins the JSON keys, so renaming these properties does not change the wire format.
 */
@Serializable
data class SIAuthorizeIdgwOtpResponse(
    @SerialName("resultCode")
    val resultCode: Int,
    @SerialName("resultData")
    val resultData: ResultData
)
