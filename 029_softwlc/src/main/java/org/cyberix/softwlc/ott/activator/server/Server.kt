package org.cyberix.softwlc.ott.activator.server

import io.ktor.server.application.ApplicationCallPipeline
import io.ktor.server.application.call
import io.ktor.server.application.install
import io.ktor.server.engine.applicationEngineEnvironment
import io.ktor.server.http.content.files
import io.ktor.server.http.content.resources
import io.ktor.server.http.content.static
import io.ktor.server.metrics.micrometer.MicrometerMetrics
import io.ktor.server.plugins.cachingheaders.CachingHeaders
import io.ktor.server.plugins.compression.Compression
import io.ktor.server.response.respond
import io.ktor.server.routing.Route
import io.ktor.server.routing.RouteSelector
import io.ktor.server.routing.RouteSelectorEvaluation
import io.ktor.server.routing.RoutingResolveContext
import io.ktor.server.routing.get
import io.ktor.server.routing.route
import io.ktor.server.routing.routing
import kotlinx.coroutines.coroutineScope
import org.slf4j.Logger
import org.slf4j.LoggerFactory

@Suppress("MagicNumber")
internal class Server {

    private fun environment(caching: Boolean) = applicationEngineEnvironment {
        val logger: Logger = LoggerFactory.getLogger("${Server::class.qualifiedName}.ktor_app")
        log = logger
        module {
            install(MicrometerMetrics) {}

            install(ServletClientCertificate())

            // Without caching, neither caching headers nor response compression are installed.
            if (caching) {
                install(CachingHeaders) {
                }

                install(Compression) {
                }
            }

            routing {
                route("/ott/register") {
                    registerRoute()
                }

                route("/ott/report") {
                    reportRoute()
                }

                routeTimeout(this) {
                    // The firmware directory is searched before the classpath "test" resources, so
                    // a file on disk wins over a resource with the same name.
                    static("/ott/upgrade") {
                        files("/var/lib/cyberix-wifi-sa/firmware")
                        resources("test")
                    }
                }

                routeTimeout(this) {
                    // This serves GET /health.
                    route("/") {
                        get("health") {
                            call.respond("OK")
                        }
                    }
                }
            }
        }
    }

    private fun Route.registerRoute() {
    }

    private fun Route.reportRoute() {
    }

    private fun routeTimeout(route: Route, configuration: Route.() -> Unit) {
        // Transparent selector: always matches without consuming a path segment
        val routeWithTimeout = route.createChild(object : RouteSelector() {
            override fun evaluate(
                context: RoutingResolveContext,
                segmentIndex: Int
            ) =
                RouteSelectorEvaluation.Constant
        })
        // Wrapping proceed() in coroutineScope means this interceptor returns only after the
        // handler and any coroutines it starts inside that scope have finished.
        routeWithTimeout.intercept(ApplicationCallPipeline.Call) {
            coroutineScope {
                proceed()
            }
        }
        // Routes declared in the block become children of the transparent route, so they keep
        // their own paths but pass through the interceptor above.
        routeWithTimeout.configuration()
    }
}
