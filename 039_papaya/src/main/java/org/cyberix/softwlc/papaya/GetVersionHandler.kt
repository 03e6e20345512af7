/*
 * Works out the service version once, when the handler is built, and returns it as the plain
 * response body on every call.
 */
package org.cyberix.softwlc.papaya

import org.springframework.stereotype.Service
import org.springframework.web.reactive.function.server.ServerRequest
import org.springframework.web.reactive.function.server.ServerResponse
import org.springframework.web.reactive.function.server.ServerResponse.ok
import org.springframework.web.reactive.function.server.bodyValueAndAwait

@Service
class GetVersionHandler {
    companion object {
        private const val DOCKER_VERSION_ENV_PARAM_NAME = "IMPLEMENTATION_VERSION"
        private const val DEFAULT_VERSION = "UNKNOWN"
    }

    /**
     * The lookup order is the jar manifest's Implementation-Version, then the environment
     * variable, then UNKNOWN. A missing package or manifest entry gives null and falls through to
     * the next source.
     */
    val version: String = GetVersionHandler::class.java.`package`?.implementationVersion
        ?: System.getenv(DOCKER_VERSION_ENV_PARAM_NAME)
        ?: DEFAULT_VERSION

    suspend fun getVersion(request: ServerRequest): ServerResponse =
        ok().bodyValueAndAwait(version)
}
