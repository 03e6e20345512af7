/*
 * Fetches a generated password for a device, given its MAC and hardware type, over HTTP GET and
 * parses the JSON reply into a SystemGroup. makePaulRequest sends the request to the host and port
 * from the optional "paul" config section and returns the status with the body text.
 * generatePassword parses the body only on a 200 and throws otherwise.
 */
package org.cyberix.softwlc.ott.activator.ems

import com.fasterxml.jackson.module.kotlin.jacksonObjectMapper
import com.typesafe.config.Config
import com.typesafe.config.ConfigException
import io.ktor.client.HttpClient
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.statement.HttpStatement
import io.ktor.client.statement.bodyAsText
import io.ktor.http.HttpMethod
import io.ktor.http.HttpStatusCode
import io.ktor.http.encodedPath
import org.cyberix.softwlc.ott.activator.SystemGroup
import org.slf4j.LoggerFactory

class PaulClient(config: Config, private val httpClient: HttpClient) {
    companion object {
        private val logger = LoggerFactory.getLogger(PaulClient::class.java)
    }

    /**
     * A missing "paul" section or key raises ConfigException.Missing, so the defaults apply; a
     * mistyped value still throws.
     */
    private val paulConfig = try {
        PaulConfig(config.getConfig("paul"))
    } catch (e: ConfigException.Missing) {
        PaulConfig()
    }

    suspend fun generatePassword(mac: String, hwType: String): SystemGroup {
        val resp = makePaulRequest(
            "getpass",
            arrayOf("mac" to mac, "hwtype" to hwType)
        )

        if (resp.first == HttpStatusCode.OK) {
            // Parsing throws if the body does not map onto SystemGroup.
            return jacksonObjectMapper().readValue(resp.second, SystemGroup::class.java)
        } else {
            throw Exception("Password generator returned wrong value")
        }
    }

    private suspend fun makePaulRequest(
        method: String,
        params: Array<Pair<String, String>>
    ): Pair<HttpStatusCode, String> {
        logger.debug("Call $method with params ${params.toList()}")

        val request = HttpRequestBuilder()

        request.url {
            host = paulConfig.host
            port = paulConfig.port
            // The path is used as given, without escaping, so "getpass" yields
            // /ott/passgen/getpass?mac=...&hwtype=...
            encodedPath = "/ott/passgen/$method"
            params.forEach {
                parameters.append(it.first, it.second)
            }
        }

        request.method = HttpMethod.Get

        val response = HttpStatement(request, httpClient).execute()
        // On a non-200 status the body is discarded and replaced by a message that names the
        // status.
        return when (response.status.value) {
            HttpStatusCode.OK.value -> {
                HttpStatusCode.OK to response.bodyAsText()
            }
            else -> {
                logger.error("Password generating error ${response.status}")
                response.status to "SA/Paul Password generating error ${response.status}"
            }
        }
    }
}
