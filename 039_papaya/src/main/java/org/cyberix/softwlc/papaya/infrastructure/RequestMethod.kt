package org.cyberix.softwlc.papaya.infrastructure

/**
 * HTTP methods a RequestConfig can carry.
 */
enum class RequestMethod {
    GET, DELETE, HEAD, OPTIONS, PATCH, POST, PUT
}
