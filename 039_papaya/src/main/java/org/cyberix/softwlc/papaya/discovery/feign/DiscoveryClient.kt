/*
 * Declares the HTTP client for the discovery service, whose base URL comes from the discovery.url
 * property and whose encoding, decoding and error handling come from DiscoveryFeignConfiguration.
 * Each call POSTs a DiscoveryRequest as JSON with an Authorization header and returns the decoded
 * DiscoveryResponse.
 */
package org.cyberix.softwlc.papaya.discovery.feign

import org.cyberix.softwlc.papaya.discovery.dto.DiscoveryRequest
import org.cyberix.softwlc.papaya.discovery.dto.DiscoveryResponse
import org.springframework.cache.annotation.Cacheable
import org.springframework.cloud.openfeign.FeignClient
import org.springframework.http.MediaType
import org.springframework.web.bind.annotation.RequestBody
import org.springframework.web.bind.annotation.RequestHeader
import org.springframework.web.bind.annotation.RequestMapping
import org.springframework.web.bind.annotation.RequestMethod

@FeignClient(
    name = "discovery",
    url = "\${discovery.url}",
    configuration = [DiscoveryFeignConfiguration::class]
)
fun interface DiscoveryClient {
    /**
     * Results are cached in "discovery" by phone number only, so a second call for the same number
     * returns the cached response whatever token is passed.
     */
    @RequestMapping(method = [RequestMethod.POST], consumes = [MediaType.APPLICATION_JSON_VALUE])
    @Cacheable(cacheNames = ["discovery"], key = "#request.phoneNumber")
    fun performDiscovery(
        @RequestHeader("Authorization") token: String,
        @RequestBody request: DiscoveryRequest,
    ): DiscoveryResponse
}
