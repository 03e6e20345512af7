/*
 * Models a reply that carries only an HTTP status code and no body; the companion keeps one shared
 * instance for each of four common statuses.
 */
package org.cyberix.softwlc.ott.activator

import io.ktor.http.HttpStatusCode

class EmptyResponse(val code: HttpStatusCode) : OttResponse() {
    companion object {
        val NotAvailable = EmptyResponse(HttpStatusCode.ServiceUnavailable)
        val InternalError = EmptyResponse(HttpStatusCode.InternalServerError)
        val NoContent = EmptyResponse(HttpStatusCode.NoContent)
        val TooManyRequests = EmptyResponse(HttpStatusCode.TooManyRequests)
    }

    override fun toString(): String {
        return "EmptyResponse(code=$code)"
    }
}
