/*
 * Gives the portal client its own encoder and decoder in place of the application-wide message
 * converters.
 */
package org.cyberix.softwlc.papaya.portal.feign

import kotlinx.serialization.json.Json
import org.springframework.beans.factory.ObjectFactory
import org.springframework.boot.autoconfigure.http.HttpMessageConverters
import org.springframework.cloud.openfeign.support.ResponseEntityDecoder
import org.springframework.cloud.openfeign.support.SpringDecoder
import org.springframework.cloud.openfeign.support.SpringEncoder
import org.springframework.context.annotation.Bean
import org.springframework.http.converter.json.KotlinSerializationJsonHttpMessageConverter

/**
 * Feign encoder and decoder for the portal client, both backed by a kotlinx.serialization JSON converter
 * that ignores unknown keys.
 */
class PortalFeignConfiguration {

    /**
     * Each call builds a new HttpMessageConverters that holds only the kotlinx converter, so this
     * client never uses the context's other converters.
     */
    private val messageConverters = ObjectFactory {
        HttpMessageConverters(
            KotlinSerializationJsonHttpMessageConverter(
                Json { ignoreUnknownKeys = true },
            ),
        )
    }

    @Bean
    fun feignEncoder() = SpringEncoder(messageConverters)

    @Bean
    fun feignDecoder() = ResponseEntityDecoder(
        SpringDecoder(messageConverters)
    )
}
