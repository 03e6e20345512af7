/*
 * Serves the bundled documentation page and the favicon straight from classpath resources, and
 * sends callers a temporary redirect to the documentation page. Each method is a suspending
 * functional-endpoint handler that never reads the incoming request.
 */
package org.cyberix.softwlc.papaya

import java.net.URI

import org.springframework.beans.factory.annotation.Value
import org.springframework.core.io.Resource
import org.springframework.stereotype.Service
import org.springframework.web.reactive.function.server.ServerRequest
import org.springframework.web.reactive.function.server.ServerResponse
import org.springframework.web.reactive.function.server.ServerResponse.ok
import org.springframework.web.reactive.function.server.ServerResponse.temporaryRedirect
import org.springframework.web.reactive.function.server.bodyValueAndAwait
import org.springframework.web.reactive.function.server.buildAndAwait

@Service
class DocumentationHandler(
    @Value("classpath:/doc/index.html") private val indexFile: Resource,
    @Value("classpath:/favicon.ico") private val favicon: Resource,
    @Value("classpath:/doc/") val resources: Resource
) {
    /**
     * Built once per bean; this relative URI goes into the Location header unchanged, so clients
     * resolve it against the host they called.
     */
    private val redirectToDocumentation = URI.create("/doc/index.html")

    suspend fun index(request: ServerRequest): ServerResponse =
        ok().bodyValueAndAwait(indexFile)

    suspend fun favicon(request: ServerRequest): ServerResponse =
        ok().bodyValueAndAwait(favicon)

    /**
     * Answers 307 with an empty body and the Location set above.
     */
    suspend fun redirectToDoc(request: ServerRequest): ServerResponse =
        temporaryRedirect(redirectToDocumentation).buildAndAwait()
}
