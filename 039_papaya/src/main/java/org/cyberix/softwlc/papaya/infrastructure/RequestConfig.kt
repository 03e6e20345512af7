/*
 * Bundles a request's method, path, headers, query parameters (each name holding several values)
 * and optional body.
 */
package org.cyberix.softwlc.papaya.infrastructure

data class RequestConfig<T>(
    val method: RequestMethod,
    val path: String,
    val headers: MutableMap<String, String> = mutableMapOf(),
    val query: MutableMap<String, MutableList<String>> = mutableMapOf(),
    val body: T? = null
)
