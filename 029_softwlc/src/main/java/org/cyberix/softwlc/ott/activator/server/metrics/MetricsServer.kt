/*
 * Serves the Micrometer registry's scrape output as the response to GET /metrics/meter from an
 * embedded Ktor server on Jetty. The constructor builds the engine and gives Jetty one plain HTTP
 * connector on the configured port; start and stop then run and shut it down.
 */
package org.cyberix.softwlc.ott.activator.server.metrics

import io.ktor.server.application.call
import io.ktor.server.engine.applicationEngineEnvironment
import io.ktor.server.engine.embeddedServer
import io.ktor.server.engine.stop
import io.ktor.server.jetty.Jetty
import io.ktor.server.jetty.JettyApplicationEngine
import io.ktor.server.response.respond
import io.ktor.server.routing.get
import io.ktor.server.routing.route
import io.ktor.server.routing.routing
import java.util.concurrent.TimeUnit
import org.eclipse.jetty.server.Connector
import org.eclipse.jetty.server.HttpConnectionFactory
import org.eclipse.jetty.server.Server
import org.eclipse.jetty.server.ServerConnector
import org.cyberix.softwlc.ott.activator.appMicrometerRegistry

class MetricsServer(private val config: MetricsConfig) {
    private val appEngine : JettyApplicationEngine
    private val httpConnector: ServerConnector

    init {
        val environment = applicationEngineEnvironment {
            module {
                routing {
                    route("/metrics") {
                        get("meter") {
                            call.respond(appMicrometerRegistry.scrape())
                        }
                    }
                }
            }
        }

        // The lines below read this right after embeddedServer returns, so they rely on
        // configureServer having already run.
        lateinit var jettyServer: Server

        // Capture the underlying Jetty server so its connectors can be set up manually
        appEngine = embeddedServer(Jetty, environment) {
            configureServer = {
                jettyServer = this

            }
        }

        httpConnector = ServerConnector(jettyServer, HttpConnectionFactory()).apply {
            port = config.port
        }
        // Assigning the array replaces existing connectors, so only httpConnector listens.
        jettyServer.connectors = arrayOf<Connector>(httpConnector)
    }

    fun start() {
        // false makes start return without blocking the caller.
        appEngine.start(false)
    }

    fun stop() {
        // Waits a 1-second grace period, forcing shutdown after 5 seconds.
        appEngine.stop(1L, 5L, TimeUnit.SECONDS)
    }
}
