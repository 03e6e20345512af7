/*
 * Serves the signer's public JSON Web Key Set and a request that reloads the signing keys, both
 * through RequestSigner.
 */
package org.cyberix.softwlc.papaya.jwt

import org.springframework.stereotype.Service
import org.springframework.web.reactive.function.server.ServerRequest
import org.springframework.web.reactive.function.server.ServerResponse
import org.springframework.web.reactive.function.server.bodyValueAndAwait
import org.springframework.web.reactive.function.server.buildAndAwait

@Service
class JWKSHandler(val requestSigner: RequestSigner) {
    suspend fun getJWKS(request: ServerRequest): ServerResponse {
        // Writes the public key set as a JSON object map, so private key parts stay out of the
        // body.
        return ServerResponse.ok().bodyValueAndAwait(requestSigner.getPublicJWKS().toJSONObject())
    }

    suspend fun refresh(request: ServerRequest): ServerResponse {
        requestSigner.refreshKeys()
        // Sends an empty 200 only after refreshKeys returns. An exception there goes out instead
        // of a response.
        return ServerResponse.ok().buildAndAwait()
    }
}
