/*
 * Fetches an OpenID configuration document through a Feign client on a coroutine dispatcher (IO by
 * default) and returns it wrapped in a Result instead of throwing. The request counter is
 * incremented just before the client call. On failure, a response code is counted only for
 * ResponseStatusException, and an error is logged. On success, the code 200 is counted and a debug
 * line is logged.
 */
package org.cyberix.softwlc.papaya.openid

import java.net.URI

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import org.apache.logging.log4j.LogManager
import org.apache.logging.log4j.Logger
import org.cyberix.softwlc.papaya.monitoring.CounterMetrics
import org.cyberix.softwlc.papaya.openid.client.configuration.dto.ConfigurationResponse
import org.cyberix.softwlc.papaya.openid.client.configuration.feign.OpenIdConfigurationClient
import org.springframework.beans.factory.annotation.Autowired
import org.springframework.http.HttpStatus
import org.springframework.stereotype.Service
import org.springframework.web.server.ResponseStatusException

@Service
class OpenIdConfigurationService(
    private val dispatcher: CoroutineDispatcher = Dispatchers.IO,
    @Autowired
    private val openIdConfigurationClient: OpenIdConfigurationClient,
    @Autowired
    val counterMetrics: CounterMetrics
) {

    private val logger: Logger =
        LogManager.getLogger(OpenIdConfigurationService::class.java)

    /**
     * A malformed openIdConfUrl makes URI.create throw inside runCatching before also runs, so
     * that call returns a failure with no request count and no response count.
     */
    suspend fun findOpenIdConfiguration(openIdConfUrl: String): Result<ConfigurationResponse> =
        withContext(dispatcher) {
            runCatching {
                openIdConfigurationClient.findSiAuthorizationEndpoint(
                    URI.create(openIdConfUrl)
                        .also {
                            // The counter is incremented once the URI has parsed and before the
                            // client call is made.
                            counterMetrics.incrementConfigurationRequests()
                        })
            }
                .onFailure { e ->
                    when(e) {
                        is ResponseStatusException -> {
                            // Any other exception type is logged without a response count, so the
                            // response totals can fall below the request total.
                            counterMetrics.incrementConfigurationResponses(e.status.value().toString())
                        }
                    }
                    logger.error(
                        "There is an error while performing " +
                                "OpenID configuration request to $openIdConfUrl. " +
                                "Details: ${e.message}"
                    )

                }
                .onSuccess {
                    // No status is read from the response, so every call that does not throw is
                    // recorded as "200".
                    counterMetrics.incrementConfigurationResponses(HttpStatus.OK.value().toString())
                    logger.debug("Configuration is successfully got from $openIdConfUrl")
                }
        }
}
