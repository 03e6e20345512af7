/*
 * request passes the reified type's class to execute. execute builds the URI, sends a blocking
 * request with the timeout from ServerConfig and sorts the status into Success, ClientError or
 * ServerError. The HttpClient and one JAXB context per target class sit in the companion, shared
 * by all instances.
 */
package org.cyberix.softwlc.ott.macchecker.client.infrastructure

import java.io.StringReader
import java.net.URI
import java.net.URLEncoder
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.nio.charset.StandardCharsets
import java.time.Duration
import java.util.concurrent.ConcurrentHashMap
import javax.xml.bind.JAXBContext
import org.cyberix.softwlc.ott.macchecker.ServerConfig

/**
 * HTTP client of the EMS northbound API, whose replies are XML read with JAXB.
 */
open class ApiClient(val baseUrl: String) {
    companion object {
        private val client: HttpClient = HttpClient.newBuilder().followRedirects(HttpClient.Redirect.NORMAL).build()
        /**
         * Contexts are cached per class, while a new unmarshaller is made for each call.
         */
        private val contexts = ConcurrentHashMap<Class<*>, JAXBContext>()
    }

    protected inline fun <reified T> request(requestConfig: RequestConfig): ApiInfrastructureResponse<T?> =
        execute(requestConfig, T::class.java)

    /**
     * PublishedApi lets the public inline request call this internal function.
     */
    @PublishedApi
    internal fun <T> execute(requestConfig: RequestConfig, type: Class<T>): ApiInfrastructureResponse<T?> {
        // Each value of a parameter becomes its own pair: mac mapped to [a, b] gives mac=a&mac=b.
        val query = requestConfig.query.flatMap { (name, values) -> values.map { "${encode(name)}=${encode(it)}" } }
        val uri = URI(baseUrl + requestConfig.path + if (query.isEmpty()) "" else query.joinToString("&", "?"))
        val request = HttpRequest.newBuilder(uri)
            .method(requestConfig.method.name, HttpRequest.BodyPublishers.noBody())
            .timeout(Duration.ofSeconds(ServerConfig.getInstance().requestTimeout.toLong()))
            .header("Accept", "application/xml")
            .apply { requestConfig.headers.forEach { (name, value) -> header(name, value) } }
            .build()
        val response = client.send(request, HttpResponse.BodyHandlers.ofString())
        val body = response.body()
        // Statuses outside 2xx and 4xx, such as a 3xx that was not followed, become ServerError
        // with no message.
        return when (response.statusCode()) {
            in 200..299 -> Success(if (body.isBlank()) null else unmarshal(body, type), response.statusCode())
            in 400..499 -> ClientError(body, response.statusCode())
            else -> ServerError(null, body, response.statusCode())
        }
    }

    private fun <T> unmarshal(xml: String, type: Class<T>): T {
        val context = contexts.computeIfAbsent(type) { JAXBContext.newInstance(it) }
        // cast throws if the XML root maps to another class.
        return type.cast(context.createUnmarshaller().unmarshal(StringReader(xml)))
    }

    private fun encode(value: String) = URLEncoder.encode(value, StandardCharsets.UTF_8)
}
