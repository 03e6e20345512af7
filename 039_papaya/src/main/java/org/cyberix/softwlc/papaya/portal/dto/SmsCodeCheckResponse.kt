package org.cyberix.softwlc.papaya.portal.dto

import kotlinx.serialization.Serializable

/**
 * SMS check response
 *
 * @param smsCodeCheckStatus статус проверки кода
 *
 * @see SmsCodeCheckStatus
 */
@Serializable
data class SmsCodeCheckResponse(
    val smsCodeCheckStatus: SmsCodeCheckStatus,
)
