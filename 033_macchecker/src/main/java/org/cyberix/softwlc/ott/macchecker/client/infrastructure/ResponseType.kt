/*
 * Kind tag that each ApiInfrastructureResponse subclass sets in its constructor.
 */
package org.cyberix.softwlc.ott.macchecker.client.infrastructure

enum class ResponseType {
    Success, Informational, Redirection, ClientError, ServerError
}
