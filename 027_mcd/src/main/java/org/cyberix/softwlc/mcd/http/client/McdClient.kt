/*
 * Holds one shared Ktor HTTP client on the CIO engine that decodes JSON with kotlinx
 * serialization, applies three configurable timeouts, and sends its HTTP traffic log to this
 * object's debug logger.
 */
package org.cyberix.softwlc.mcd.http.client

import io.ktor.client.HttpClient
import io.ktor.client.engine.cio.CIO
import io.ktor.client.features.HttpTimeout
import io.ktor.client.features.json.JsonFeature
import io.ktor.client.features.json.serializer.KotlinxSerializer
import io.ktor.client.features.logging.LogLevel
import io.ktor.client.features.logging.Logger
import io.ktor.client.features.logging.Logging as HttpLogging
import org.apache.logging.log4j.kotlin.Logging
import org.cyberix.softwlc.mcd.utils.AppConfigHolder
import org.cyberix.softwlc.mcd.utils.Utils

object McdClient : Logging {

    val mcdClient = HttpClient(CIO) {
        // Non-2xx responses are returned rather than thrown, so callers must check the status
        // themselves.
        expectSuccess = false
        install(JsonFeature) {
            serializer = KotlinxSerializer()
        }
        // Each timeout reads its own config key through Utils.getLongOrDefault, with 5000 ms as
        // the default.
        install(HttpTimeout) {
            requestTimeoutMillis =
                Utils.getLongOrDefault(AppConfigHolder.config, "requestTimeoutMs", 5000L)
            connectTimeoutMillis =
                Utils.getLongOrDefault(AppConfigHolder.config, "connectTimeoutMs", 5000L)
            socketTimeoutMillis =
                Utils.getLongOrDefault(AppConfigHolder.config, "socketTimeoutMs", 5000L)
        }
        install(HttpLogging) {
            logger = object : Logger {
                override fun log(message: String) {
                    McdClient.logger.debug(message)
                }
            }
            // ALL includes headers and bodies.
            level = LogLevel.ALL
        }
    }
}
