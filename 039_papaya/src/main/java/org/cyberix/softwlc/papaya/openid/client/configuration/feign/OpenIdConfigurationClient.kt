/*
 * Fetches the identity provider's configuration document through Feign. The URI argument overrides
 * the placeholder url as the request target, and results are cached by that URI's string form.
 */
package org.cyberix.softwlc.papaya.openid.client.configuration.feign

import java.net.URI
import org.cyberix.softwlc.papaya.openid.client.configuration.dto.ConfigurationResponse
import org.springframework.cache.annotation.Cacheable
import org.springframework.cloud.openfeign.FeignClient
import org.springframework.http.MediaType
import org.springframework.web.bind.annotation.RequestMapping
import org.springframework.web.bind.annotation.RequestMethod

/**
 * Интерфейс REST-client'а для взаимодействия с сервисом конфигурации
 */
@FeignClient(
    "openid-configuration",
    url = "http://localhost-placeholder",
    configuration = [ConfigurationFeignClientConfiguration::class],
)
interface OpenIdConfigurationClient {
    /**
     * Метод отправки запроса на получение авторизационного эндпоинта
     */
    @Cacheable(
        cacheNames = ["openid-configuration"],
        key = "#baseUrl.toString()",
    )
    /**
     * No path is given, so the GET goes to baseUrl itself and callers must pass the full
     * configuration address.
     */
    @RequestMapping(
        method = [RequestMethod.GET],
        produces = [MediaType.APPLICATION_JSON_VALUE],
    )
    /**
     * Failures are thrown through the error decoder, so they are not cached.
     */
    fun findSiAuthorizationEndpoint(baseUrl: URI): ConfigurationResponse
}
