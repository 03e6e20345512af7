package org.cyberix.softwlc.ott.macchecker.client.infrastructure

/**
 * One request: method, path below the base URL, headers and query parameters.
 */
data class RequestConfig(
    val method: RequestMethod,
    val path: String,
    val headers: Map<String, String> = mapOf(),
    val query: Map<String, List<String>> = mapOf()
)
