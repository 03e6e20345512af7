package org.cyberix.softwlc.papaya.openid.client.authorization.feign

import java.net.URI
import org.cyberix.softwlc.papaya.openid.client.authorization.dto.SIAuthorizeIdgwOtpResponse
import org.cyberix.softwlc.papaya.openid.client.authorization.dto.SIAuthorizeResponse
import org.springframework.cloud.openfeign.FeignClient
import org.springframework.http.MediaType
import org.springframework.web.bind.annotation.RequestMapping
import org.springframework.web.bind.annotation.RequestMethod

/**
 * Интерфейс REST-client'а для взаимодействия с сервисом авторизации (IDGW).
 * Запросы уходят на URI из аргумента; method names are matched by OpenIdAuthClientErrorDecoder.
 */
@FeignClient(
    name = "openid-authorization",
    url = "http://localhost-placeholder",
    configuration = [OpenIdAuthorizationClientConfiguration::class],
)
interface OpenIdAuthorizationClient {
    /**
     * Запрос на авторизацию (server initiated), параметры передаются формой
     */
    @RequestMapping(
        method = [RequestMethod.POST],
        consumes = [MediaType.APPLICATION_FORM_URLENCODED_VALUE],
        produces = [MediaType.APPLICATION_JSON_VALUE],
    )
    fun authorize(baseUrl: URI, formParams: Map<String, *>): SIAuthorizeResponse

    /**
     * Отправка OTP-кода на адрес проверки из OTP-сессии
     */
    @RequestMapping(
        method = [RequestMethod.POST],
        consumes = [MediaType.APPLICATION_FORM_URLENCODED_VALUE],
        produces = [MediaType.APPLICATION_JSON_VALUE],
    )
    fun otpAuthorize(otpUrl: URI, formParams: Map<String, *>): SIAuthorizeIdgwOtpResponse
}
