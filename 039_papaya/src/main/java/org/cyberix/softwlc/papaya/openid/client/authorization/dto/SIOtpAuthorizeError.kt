package org.cyberix.softwlc.papaya.openid.client.authorization.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Структура ошибки в случае неуспешной авторизации.
 *
 * @property code Код ошибки.
 * @property message Сообщение об ошибке.
 */
@Serializable
data class SIOtpAuthorizeError(
    @SerialName("code")
    val code: String,
    @SerialName("message")
    val message: String,
)
