/*
 * Sends a collection of McdBody records as JSON by HTTP PUT to a service's session create or
 * update endpoint, with a token in the X-AUTH-TOKEN header. Both functions build the same request
 * and differ only in path. Each returns the HttpResponse to the caller, which supplies the client,
 * base URL and token.
 */
package org.cyberix.softwlc.mcd.http.client

import io.ktor.client.HttpClient
import io.ktor.client.request.header
import io.ktor.client.request.put
import io.ktor.client.request.url
import io.ktor.client.statement.HttpResponse
import io.ktor.http.ContentType
import io.ktor.http.contentType
import org.cyberix.softwlc.mcd.common.McdBody

object McdApi {
    private const val SESSION_CREATE_PATH = "/session/create"
    private const val SESSION_UPDATE_PATH = "/session/update"
    private const val X_AUTH_TOKEN_HEADER = "X-AUTH-TOKEN"

    suspend fun sessionCreate(
        client: HttpClient,
        baseUrl: String,
        payload: Collection<McdBody>,
        xAuthToken: String
    ): HttpResponse =
        client.put<HttpResponse> {
            // The path is appended to baseUrl as is, so a base URL ending in "/" yields
            // "//session/create".
            url("$baseUrl$SESSION_CREATE_PATH")
            // A plain collection as body relies on the client having a JSON serialization feature
            // installed to encode it.
            body = payload
            contentType(ContentType.Application.Json)
            header(X_AUTH_TOKEN_HEADER, xAuthToken)
        }

    suspend fun sessionUpdate(
        client: HttpClient,
        baseUrl: String,
        payload: Collection<McdBody>,
        xAuthToken: String
    ): HttpResponse =
        client.put<HttpResponse> {
            // The same base URL and path joining as in sessionCreate applies here.
            url("$baseUrl$SESSION_UPDATE_PATH")
            body = payload
            contentType(ContentType.Application.Json)
            header(X_AUTH_TOKEN_HEADER, xAuthToken)
        }
}
