/*
 * execute sends the constant's name as the HTTP method, with no body.
 */
package org.cyberix.softwlc.ott.macchecker.client.infrastructure

enum class RequestMethod {
    GET, DELETE, HEAD, OPTIONS, PATCH, POST, PUT
}
