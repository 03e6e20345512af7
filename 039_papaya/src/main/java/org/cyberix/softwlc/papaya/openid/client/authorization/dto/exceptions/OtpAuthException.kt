package org.cyberix.softwlc.papaya.openid.client.authorization.dto.exceptions

import org.springframework.http.HttpStatus

/**
 * OTP аутентификация не успешная
 */
class OtpAuthException(override val message: String, val code: String, val status: HttpStatus) :
    RuntimeException(message, null, false, false)
