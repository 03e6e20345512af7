/*
 * Results of ApiClient.execute: each subclass fixes its ResponseType and carries the HTTP status,
 * with parsed data on Success and the raw body otherwise.
 */
package org.cyberix.softwlc.ott.macchecker.client.infrastructure

abstract class ApiInfrastructureResponse<T>(val responseType: ResponseType) {
    abstract val statusCode: Int
}

class Success<T>(
    val data: T,
    override val statusCode: Int
) : ApiInfrastructureResponse<T>(ResponseType.Success)

class ClientError<T>(
    val body: Any?,
    override val statusCode: Int
) : ApiInfrastructureResponse<T>(ResponseType.ClientError)

class ServerError<T>(
    val message: String?,
    val body: Any?,
    override val statusCode: Int
) : ApiInfrastructureResponse<T>(ResponseType.ServerError)
