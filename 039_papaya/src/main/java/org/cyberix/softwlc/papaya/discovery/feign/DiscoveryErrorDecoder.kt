/*
 * Turns a non-2xx discovery response into a ResponseStatusException that keeps the response's HTTP
 * status. The exception's reason text comes from the JSON error body when it parses, and from the
 * HTTP reason phrase otherwise.
 */
package org.cyberix.softwlc.papaya.discovery.feign

import feign.Response
import feign.codec.ErrorDecoder
import kotlinx.serialization.SerializationException
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.Json
import org.cyberix.softwlc.papaya.discovery.dto.DiscoveryErrorResponse
import org.cyberix.softwlc.papaya.utils.extensions.FeignResponseExtension.httpStatus
import org.springframework.web.server.ResponseStatusException
import java.nio.charset.StandardCharsets
import kotlin.io.readText

class DiscoveryErrorDecoder : ErrorDecoder {
    override fun decode(methodKey: String, response: Response): Exception {
        val reason = response.body()?.let {
            val jsonString = it.asReader(StandardCharsets.UTF_8).readText()
            // A body that is present but blank falls back to the reason phrase, the same as a
            // missing body.
            if (jsonString.isBlank())
                return@let response.reason()
            try {
                // For example, error "invalid_request" with description "bad number" gives
                // "invalid_request:bad number". A body that is not valid JSON is quoted raw in the
                // reason.
                with(Json.decodeFromString<DiscoveryErrorResponse>(jsonString)) { "$error:$description" }
            } catch (e: SerializationException) {
                "Can't parse discovery response body: $jsonString"
            }
        } ?: response.reason()

        return ResponseStatusException(response.httpStatus(), reason)
    }
}
