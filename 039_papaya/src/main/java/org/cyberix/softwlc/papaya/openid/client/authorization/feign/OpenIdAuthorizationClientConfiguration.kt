/*
 * Supplies the error decoder, encoder and decoder beans for the authorization Feign client. The
 * encoder and decoder share one converter set built on demand, which uses kotlinx JSON that
 * ignores unknown keys. FormEncoder wraps SpringEncoder, so form bodies are form-encoded and other
 * bodies go through the JSON converter.
 */
package org.cyberix.softwlc.papaya.openid.client.authorization.feign

import feign.form.FormEncoder
import kotlinx.serialization.json.Json
import org.springframework.beans.factory.ObjectFactory
import org.springframework.boot.autoconfigure.http.HttpMessageConverters
import org.springframework.cloud.openfeign.support.SpringDecoder
import org.springframework.cloud.openfeign.support.SpringEncoder
import org.springframework.context.annotation.Bean
import org.springframework.http.converter.json.KotlinSerializationJsonHttpMessageConverter

class OpenIdAuthorizationClientConfiguration {

    private val messageConverters: ObjectFactory<HttpMessageConverters> = ObjectFactory {
        HttpMessageConverters(
            KotlinSerializationJsonHttpMessageConverter(Json { ignoreUnknownKeys = true })
        )
    }

    @Bean
    fun errorDecoder() = OpenIdAuthClientErrorDecoder()

    @Bean
    fun feignEncoder() = FormEncoder(SpringEncoder(messageConverters))

    @Bean
    fun feignDecoder() = SpringDecoder(messageConverters)
}
