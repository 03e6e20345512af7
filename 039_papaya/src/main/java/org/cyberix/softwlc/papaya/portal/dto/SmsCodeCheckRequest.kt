package org.cyberix.softwlc.papaya.portal.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * SMS check request
 *
 * @param authReqId ID транзакции аутентификации
 * @param smsCode одноразовый пароль в смс, переданный клиентом
 */
@Serializable
data class SmsCodeCheckRequest(
    @SerialName("auth_req_id")
    val authReqId: String,
    val smsCode: String,
)
