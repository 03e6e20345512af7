/*
 * Supplies the beans for the discovery client: its error decoder, and an encoder and decoder that
 * use kotlinx.serialization for JSON.
 */
package org.cyberix.softwlc.papaya.discovery.feign

import kotlinx.serialization.json.Json
import org.springframework.beans.factory.ObjectFactory
import org.springframework.boot.autoconfigure.http.HttpMessageConverters
import org.springframework.cloud.openfeign.support.SpringDecoder
import org.springframework.cloud.openfeign.support.SpringEncoder
import org.springframework.context.annotation.Bean
import org.springframework.http.converter.json.KotlinSerializationJsonHttpMessageConverter

class DiscoveryFeignConfiguration {

    /**
     * The encoder and decoder share this one factory. ignoreUnknownKeys lets a response with extra
     * fields decode rather than fail.
     */
    private val messageConverters = ObjectFactory {
        HttpMessageConverters(
            KotlinSerializationJsonHttpMessageConverter(Json {
                ignoreUnknownKeys = true
            })
        )
    }

    @Bean
    fun discoveryErrorDecoder(): DiscoveryErrorDecoder = DiscoveryErrorDecoder()

    @Bean
    fun feignEncoder(): SpringEncoder = SpringEncoder(messageConverters)

    @Bean
    fun feignDecoder(): SpringDecoder = SpringDecoder(messageConverters)
}
