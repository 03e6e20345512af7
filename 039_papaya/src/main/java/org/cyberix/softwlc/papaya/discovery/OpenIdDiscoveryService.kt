/*
 * Performs an OpenID discovery call for a phone number through DiscoveryClient and turns the reply
 * into a Result. performDiscovery chains sendDiscoveryRequest with processDiscoveryResponseResult
 * using ResultComposeExtension's composeSuspend. sendDiscoveryRequest runs the client call on the
 * injected dispatcher, catches exceptions and updates the request and response counters.
 * processDiscoveryResponseResult turns a missing body or a missing openid-configuration link into
 * an INTERNAL_SERVER_ERROR failure.
 */
package org.cyberix.softwlc.papaya.discovery

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import org.apache.logging.log4j.LogManager
import org.apache.logging.log4j.Logger
import org.cyberix.softwlc.papaya.discovery.configuration.DiscoveryConfiguration
import org.cyberix.softwlc.papaya.discovery.dto.DiscoveryRequest
import org.cyberix.softwlc.papaya.discovery.dto.DiscoveryResponse
import org.cyberix.softwlc.papaya.discovery.dto.DiscoveryResponseBody
import org.cyberix.softwlc.papaya.discovery.dto.DiscoveryToken
import org.cyberix.softwlc.papaya.discovery.feign.DiscoveryClient
import org.cyberix.softwlc.papaya.monitoring.CounterMetrics
import org.cyberix.softwlc.papaya.utils.extensions.ResultComposeExtension
import org.springframework.beans.factory.annotation.Autowired
import org.springframework.http.HttpStatus
import org.springframework.stereotype.Service
import org.springframework.web.server.ResponseStatusException

@Service
class OpenIdDiscoveryService(
    private val dispatcher: CoroutineDispatcher = Dispatchers.IO,
    @Autowired private val discoveryClient: DiscoveryClient,
    @Autowired val discoveryConfiguration: DiscoveryConfiguration,
    @Autowired val counterMetrics: CounterMetrics
) {

    private val logger: Logger = LogManager.getLogger(OpenIdDiscoveryService::class.java)

    /**
     * Built once from the configured client id and secret at construction; its string form follows
     * "Basic " in every request.
     */
    val discoveryToken = DiscoveryToken(discoveryConfiguration.clientId, discoveryConfiguration.clientSecret)


    suspend fun performDiscovery(phoneNumber: String): Result<DiscoveryResponseBody> {
        return with(ResultComposeExtension) {
            sendDiscoveryRequest(phoneNumber).composeSuspend(::processDiscoveryResponseResult)
        }
    }

    internal suspend fun sendDiscoveryRequest(phoneNumber: String): Result<DiscoveryResponse>  {
        return withContext(dispatcher) {
            runCatching {

                // Counted before the call, so requests that throw are still counted.
                counterMetrics.incrementDiscoveryRequests()
                val request = DiscoveryRequest(phoneNumber, discoveryConfiguration.redirectUrl)
                discoveryClient.performDiscovery("Basic $discoveryToken", request)
            }.apply {
                exceptionOrNull()?.let {
                    // Only ResponseStatusException failures record a status code; other exceptions
                    // are logged but add no response count.
                    if (it is ResponseStatusException)
                        counterMetrics.incrementDiscoveryResponses(it.status.value().toString())
                    logger.error("Can't perform discovery with specified phone ${phoneNumber}. Details: ${it.message}")
                }
            }.onSuccess {
                // A success is recorded as status 200 whatever the client returned.
                counterMetrics.incrementDiscoveryResponses(HttpStatus.OK.value().toString())
                logger.debug("Successfully answer from discovery for user: $phoneNumber")
            }
        }
    }

    private suspend fun processDiscoveryResponseResult(discoveryResponse: DiscoveryResponse): Result<DiscoveryResponseBody> {
        // A null error message is only returned when response is non-null, which is what the !!
        // below relies on.
        return parseDiscoveryErrors(discoveryResponse)?.let { errorMessage ->
            logger.error("Discovery error: $errorMessage")
            Result.failure(ResponseStatusException(HttpStatus.INTERNAL_SERVER_ERROR, errorMessage))

        } ?: Result.success(discoveryResponse.response!!)
    }

    private fun parseDiscoveryErrors(discoveryResponse: DiscoveryResponse): String? {
        if (discoveryResponse.response == null) {
            return "Empty response body"
        }

        discoveryResponse.response?.run {
            // The return below leaves parseDiscoveryErrors itself, not just the run block, when no
            // link has that rel.
            apis.operatorId.link.find {link -> link.rel == "openid-configuration"}
                ?: return "There is no openid-configuration link in a provider"
        }

        // Null means no error was found.
        return null
    }
}
