package org.cyberix.softwlc.papaya.openid.client.authorization.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Запрос на вызов процесса доставки OTP-сообщения.
 *
 * @property otpSession Структура, необходимая для вызова процесса доставки сообщения с OTP,
 * полученная на этапе создания внешней сессии.
 */
@Serializable
data class SIAuthorizeOtpNotifyRequest(
    @SerialName("otp_session")
    val otpSession: OtpSession
)
