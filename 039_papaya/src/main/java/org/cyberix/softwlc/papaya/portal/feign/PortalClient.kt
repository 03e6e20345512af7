/*
 * Declares an HTTP client for the portal service, with its base URL taken from the portal.baseUrl
 * property. Each method posts its request object as the body and returns the response text in a
 * ResponseEntity, so the caller reads the status and parses the body itself.
 */
package org.cyberix.softwlc.papaya.portal.feign

import org.cyberix.softwlc.papaya.portal.dto.AuthenticationRequest
import org.cyberix.softwlc.papaya.portal.dto.SmsAuthenticationRequest
import org.springframework.cloud.openfeign.FeignClient
import org.springframework.http.MediaType
import org.springframework.http.ResponseEntity
import org.springframework.web.bind.annotation.RequestBody
import org.springframework.web.bind.annotation.RequestMapping
import org.springframework.web.bind.annotation.RequestMethod

@FeignClient(
    name = "portal",
    url = "\${portal.baseUrl}",
    configuration = [PortalFeignConfiguration::class],
)
interface PortalClient {

    /**
     * consumes sets the sent Content-Type to JSON, and produces sets the Accept header to HTML.
     */
    @RequestMapping(
        value = ["/mobileid/sms/otp/start"],
        method = [RequestMethod.POST],
        consumes = [MediaType.APPLICATION_JSON_VALUE],
        produces = [MediaType.TEXT_HTML_VALUE],
    )
    fun startOtp(@RequestBody request: SmsAuthenticationRequest): ResponseEntity<String>

    @RequestMapping(
        value = ["/mobileid/send/status"],
        method = [RequestMethod.POST],
        consumes = [MediaType.APPLICATION_JSON_VALUE],
        produces = [MediaType.TEXT_HTML_VALUE],
    )
    fun sendStatus(@RequestBody request: AuthenticationRequest): ResponseEntity<String>
}
