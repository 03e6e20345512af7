/*
 * Turns failed Feign responses from the authorization service into exceptions. It takes the method
 * name out of methodKey and uses it to pick how the body is parsed. For "authorize", the JSON
 * error becomes a ResponseStatusException. For "otpAuthorize", it becomes an OtpAuthException that
 * carries the error code and the remaining attempts. A missing or blank body, any other method, or
 * a body that fails JSON decoding falls back to a ResponseStatusException with the response's HTTP
 * status.
 */
package org.cyberix.softwlc.papaya.openid.client.authorization.feign

import feign.Response
import feign.codec.ErrorDecoder
import java.nio.charset.StandardCharsets
import kotlinx.serialization.SerializationException
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.Json
import org.cyberix.softwlc.papaya.openid.client.authorization.dto.SIAuthorizeErrorResponse
import org.cyberix.softwlc.papaya.openid.client.authorization.dto.SIAuthorizeIdgwOtpErrorResponse
import org.cyberix.softwlc.papaya.openid.client.authorization.dto.exceptions.OtpAuthException
import org.cyberix.softwlc.papaya.utils.extensions.FeignResponseExtension.httpStatus
import org.springframework.web.server.ResponseStatusException

/**
 * Обработка ошибки сервиса авторизации
 */
class OpenIdAuthClientErrorDecoder : ErrorDecoder {

    private val authMethodName = "authorize"
    private val otpAuthMethodName = "otpAuthorize"

    /**
     * Обработчик ошибок при авторизации
     */
    override fun decode(methodKey: String, response: Response): Exception {
        // With no body there is nothing to parse, so the status and reason phrase are used as they
        // are.
        response.body() ?: return ResponseStatusException(response.httpStatus(), response.reason())

        //methodKey = "{controller}#{method}(request args)", пример: "AuthApi#authorize(AuthenticationRequest)"
        val methodName = methodKey.substringAfter("#").substringBefore("(")

        return try {
            when (methodName) {
                authMethodName -> response.getAuthException()
                otpAuthMethodName -> response.getOtpAuthException()
                else -> ResponseStatusException(response.httpStatus(), response.reason())
            }
        } catch (e: SerializationException) {
            // A SerializationException thrown by decodeFromString in either helper lands here, and
            // its message replaces the reason phrase.
            ResponseStatusException(response.httpStatus(), e.localizedMessage)
        }
    }

    private fun Response.getAuthException(): Exception {
        val httpStatus = this.httpStatus()

        val reader = this.body().asReader(StandardCharsets.UTF_8)
        val body = reader.readText()
        if (body.isBlank()) {
            return ResponseStatusException(httpStatus, this.reason())
        }
        val error = Json.decodeFromString<SIAuthorizeErrorResponse>(body)

        // The error and its description are joined with a colon, for example "invalid_request:bad
        // scope".
        return ResponseStatusException(httpStatus, error.error + ":" + error.errorDescription)
    }

    private fun Response.getOtpAuthException(): Exception {
        val httpStatus = this.httpStatus()

        val reader = this.body().asReader(StandardCharsets.UTF_8)
        val body = reader.readText()
        if (body.isBlank()) {
            return ResponseStatusException(httpStatus, this.reason())
        }
        val error = Json.decodeFromString<SIAuthorizeIdgwOtpErrorResponse>(body)
        val code: String = error.error.code
        val message: String = ":${error.error.message}"
        // Example: code "E1", message "bad" and 2 attempts give "E1:bad: remaining attempts: 2".
        // With no attempt count, the result is "E1:bad: " with a trailing space.
        val attempts: String = error.remainingCountOfAttempt.let { if (it != null) "remaining attempts: $it" else "" }
        val errorMessage = code + message + ": " + attempts

        return OtpAuthException(errorMessage, code, httpStatus)
    }
}
