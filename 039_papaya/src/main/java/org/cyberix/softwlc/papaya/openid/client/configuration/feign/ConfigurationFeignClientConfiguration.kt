/*
 * Supplies the Feign encoder, decoder and error decoder for the identity-provider configuration
 * client. Both codecs share one converter factory built around a Kotlin serialization JSON
 * converter, so request and response bodies use the same Json settings.
 */
package org.cyberix.softwlc.papaya.openid.client.configuration.feign

import kotlinx.serialization.json.Json
import org.springframework.beans.factory.ObjectFactory
import org.springframework.boot.autoconfigure.http.HttpMessageConverters
import org.springframework.cloud.openfeign.support.SpringDecoder
import org.springframework.cloud.openfeign.support.SpringEncoder
import org.springframework.context.annotation.Bean
import org.springframework.http.converter.HttpMessageConverter
import org.springframework.http.converter.json.KotlinSerializationJsonHttpMessageConverter

/**
 * Класс-конфигурация feign-клиента для конфигурации поставщика идентификации
 */
class ConfigurationFeignClientConfiguration {
    private val messageConverters = ObjectFactory<HttpMessageConverters> {
        HttpMessageConverters(
            KotlinSerializationJsonHttpMessageConverter(
                Json {
                    // Extra fields in the provider's JSON are skipped. Without this, decoding
                    // fails on any key the target type lacks.
                    ignoreUnknownKeys = true
                },
            ),
        )
    }

    @Bean
    fun errorDecoder(): OpenIdConfClientErrorDecoder = OpenIdConfClientErrorDecoder()

    @Bean
    fun feignEncoder() = SpringEncoder(messageConverters)

    @Bean
    fun feignDecoder() = SpringDecoder(messageConverters)
}
