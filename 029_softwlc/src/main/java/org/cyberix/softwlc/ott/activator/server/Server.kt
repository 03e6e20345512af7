/*
 * Runs an embedded Ktor application on Jetty with an optional plain HTTP connector and an optional
 * HTTPS connector. It serves the OTT register and report routes, static firmware files and a
 * health check. The constructor builds the Ktor environment, captures the underlying Jetty server
 * while the engine is created, and then attaches the configured connectors to it. processCall
 * handles an OTT request in four steps: it parses the JSON body through parseRequest, checks the
 * client certificate's common name against the request MAC, runs the endpoint under a timeout, and
 * maps the OttResponse to HTTP content.
 */
package org.cyberix.softwlc.ott.activator.server

import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.module.kotlin.KotlinModule
import com.typesafe.config.ConfigException
import io.ktor.http.BadContentTypeFormatException
import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpStatusCode
import io.ktor.http.content.OutgoingContent
import io.ktor.http.content.TextContent
import io.ktor.server.application.Application
import io.ktor.server.application.ApplicationCall
import io.ktor.server.application.ApplicationCallPipeline
import io.ktor.server.application.call
import io.ktor.server.application.install
import io.ktor.server.engine.applicationEngineEnvironment
import io.ktor.server.engine.embeddedServer
import io.ktor.server.engine.stop
import io.ktor.server.http.content.HttpStatusCodeContent
import io.ktor.server.http.content.files
import io.ktor.server.http.content.resources
import io.ktor.server.http.content.static
import io.ktor.server.jetty.Jetty
import io.ktor.server.jetty.JettyApplicationEngine
import io.ktor.server.metrics.micrometer.MicrometerMetrics
import io.ktor.server.plugins.BadRequestException
import io.ktor.server.plugins.CannotTransformContentToTypeException
import io.ktor.server.plugins.cachingheaders.CachingHeaders
import io.ktor.server.plugins.compression.Compression
import io.ktor.server.plugins.origin
import io.ktor.server.request.contentCharset
import io.ktor.server.request.receiveNullable
import io.ktor.server.response.respond
import io.ktor.server.routing.Route
import io.ktor.server.routing.RouteSelector
import io.ktor.server.routing.RouteSelectorEvaluation
import io.ktor.server.routing.RoutingResolveContext
import io.ktor.server.routing.get
import io.ktor.server.routing.route
import io.ktor.server.routing.routing
import io.ktor.util.reflect.typeInfo
import io.ktor.utils.io.ByteReadChannel
import io.ktor.utils.io.core.readText
import java.security.cert.X509Certificate
import java.util.concurrent.TimeUnit
import kotlin.reflect.KClass
import kotlin.text.Charsets
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.withTimeoutOrNull
import org.cyberix.softwlc.ott.activator.EmptyResponse
import org.cyberix.softwlc.ott.activator.OttJsonResponse
import org.cyberix.softwlc.ott.activator.OttPlaintextResponse
import org.cyberix.softwlc.ott.activator.OttRequest
import org.cyberix.softwlc.ott.activator.OttResponse
import org.cyberix.softwlc.ott.activator.PeerIdentified
import org.cyberix.softwlc.ott.activator.TimeLimited
import org.cyberix.softwlc.ott.activator.report.ApReporter
import org.eclipse.jetty.http.HttpVersion
import org.eclipse.jetty.server.HttpConfiguration
import org.eclipse.jetty.server.HttpConnectionFactory
import org.eclipse.jetty.server.SecureRequestCustomizer
import org.eclipse.jetty.server.ServerConnector
import org.eclipse.jetty.server.SslConnectionFactory
import org.slf4j.Logger
import org.slf4j.LoggerFactory

class Server(
    internal val endpoints: Endpoints,
    private val config: ServerConfig,
) {
    /**
     * Used only when an endpoint throws an ordinary exception, to report an internal error for
     * that request.
     */
    private val apReporter = ApReporter()
    /**
     * KotlinModule lets Jackson build Kotlin classes through their constructors; parseRequest and
     * mergeText share this mapper.
     */
    private val mapper: ObjectMapper = ObjectMapper().registerModule(KotlinModule())

    private val appEngine: JettyApplicationEngine
    /**
     * Each connector is null when its section (http or https) is missing from the config.
     */
    private val httpConnector: ServerConnector?
    private val httpsConnector: ServerConnector?

    init {
        val caching = config.contentCaching
        val appEnv = applicationEngineEnvironment {
            log = LoggerFactory.getLogger("${Server::class.qualifiedName}.ktor_app")
            // Captures the outer instance, because inside the environment builder `this` refers to
            // the builder.
            val server = this@Server
            module {
                addRoutes(server, caching)
            }
        }

        // Assigned inside the configureServer callback and read below, so the callback must run
        // during embeddedServer; reading a lateinit before it is assigned throws.
        lateinit var jettyServer: org.eclipse.jetty.server.Server
        appEngine = embeddedServer(
            factory = Jetty,
            environment = appEnv,
            configure = {
                configureServer = {
                    jettyServer = this
                }
            },
        )

        // The HTTPS config is copied from this one, so both connectors leave out the Server and
        // Date headers.
        val jettyHttpConfig = HttpConfiguration()
            // no Server header in responses
            .apply { sendServerVersion = false }
            // no Date header in responses
            .apply { sendDateHeader = false }

        val jettyHttpsConfig = HttpConfiguration(jettyHttpConfig).apply {
            // Jetty's SecureRequestCustomizer exposes TLS session details, such as client
            // certificates, as request attributes.
            addCustomizer(SecureRequestCustomizer())
        }

        httpConnector = config.http?.let { http ->
            ServerConnector(
                /* server = */ jettyServer,
                HttpConnectionFactory(jettyHttpConfig),
            ).apply {
                port = http.port
            }
        }
        // TLS runs over the SSL factory, which hands decrypted bytes to an HTTP/1.1 connection
        // using the HTTPS config.
        httpsConnector = config.https?.let { https ->
            ServerConnector(
                /* server = */ jettyServer,
                SslConnectionFactory(CustomSslContextFactory(https), HttpVersion.HTTP_1_1.asString()),
                HttpConnectionFactory(jettyHttpsConfig),
            ).apply {
                port = https.port
                addBean(TlsHandshakeFailureLogger)
            }
        }

        // Replaces the server's connectors with the configured ones; if neither http nor https is
        // configured, the array is empty and nothing listens.
        jettyServer.connectors = listOfNotNull(httpConnector, httpsConnector).toTypedArray()
    }

    /**
     * A transparent selector matches without consuming a path segment, so child routes resolve as
     * if attached to the parent; it exists only to carry the timeout interceptor.
     */
    private class RouteTimeoutSelector : RouteSelector() {
        override fun evaluate(context: RoutingResolveContext, segmentIndex: Int) = RouteSelectorEvaluation.Transparent
    }

    internal fun Route.routeTimeout(callback: Route.() -> Unit): Route {
        val routeWithTimeout = this.createChild(RouteTimeoutSelector())
        // If the rest of the call runs past outgoingContentTimeoutMillis, withTimeoutOrNull
        // cancels proceed() and returns null instead of throwing.
        routeWithTimeout.intercept(ApplicationCallPipeline.Call) {
            withTimeoutOrNull(config.outgoingContentTimeoutMillis) {
                proceed()
            }
        }
        callback(routeWithTimeout)
        return routeWithTimeout
    }

    /**
     * Reads the bound port from Jetty, which is useful when the configured port lets Jetty choose;
     * it is null when no HTTP connector exists.
     */
    val httpPort: Int?
        get() = httpConnector?.localPort

    val httpsPort: Int?
        get() = httpsConnector?.localPort

    fun start() {
        // Passing false means the call returns at once instead of blocking the calling thread
        // until shutdown.
        appEngine.start(false)
    }

    fun stop() {
        // Allows a 1 second grace period and a 5 second hard timeout.
        appEngine.stop(1, 5, TimeUnit.SECONDS)
    }

    internal suspend fun <RQ: OttRequest> processCall(
        context: ApplicationCall,
        reqClass: KClass<RQ>,
        endpoint: suspend (SecureRequest<out RQ>) -> OttResponse,
    ): OutgoingContent {
        val remoteHost: String = context.request.origin.remoteHost

        // Any parse failure, such as malformed JSON, a bad Content-Type or a missing body, becomes
        // 400 and is logged only at info level.
        val ottRequest: RQ = try {
            parseRequest(context, reqClass)
        } catch (e: Exception) {
            logger.info("Bad request from {}: {}", remoteHost, e.toString())
            return HttpStatusCodeContent(HttpStatusCode.BadRequest)
        }
        // Timing starts after parsing, so the elapsed time covers the certificate check and the
        // endpoint.
        val t = System.currentTimeMillis()

        // Null on plain HTTP or when no client certificate was presented, which skips the MAC
        // check below.
        val clientCertificate: X509Certificate? = context.attributes.getOrNull(ServletClientCertificate.Key)
        val authenticatedAs: X500Name? = clientCertificate?.let { X500Name(it) }

        val secureRequest = SecureRequest(ottRequest, authenticatedAs)

        val https = config.https

        // The MAC check runs when HTTPS is not configured or checkClientMac is on, and only if a
        // certificate name exists and the request carries a MAC; any mismatch with the common name
        // returns 403.
        if ((https == null || https.checkClientMac) && authenticatedAs != null &&
            ottRequest is PeerIdentified && authenticatedAs.commonName != ottRequest.mac.value) {
            logger.warn("Wrong MAC in request from {}: {} (authenticated as {})",
                        remoteHost, ottRequest.mac, authenticatedAs.commonName)
            return HttpStatusCodeContent(HttpStatusCode.Forbidden)
        }

        // The per-request value in seconds wins over the server default; for example, a timeout of
        // 30 becomes 30000 ms below.
        val requestTimeout = (ottRequest as? TimeLimited)?.timeout ?: config.requestTimeout

        val result: OttResponse? = try {
            val length = TimeUnit.SECONDS.toMillis(requestTimeout.toLong())
            withTimeout(length) {
                endpoint(secureRequest)
            }
        } catch (e: TimeoutCancellationException) {
            logger.warn("SA/EMS ${e.message}")
            EmptyResponse.NotAvailable
        } catch (e: Exception) {
            // A missing config entry is logged with only its message, without a stack trace.
            val extendedLogReport = e !is ConfigException.Missing
            if (extendedLogReport)
                logger.error("Failed to process ${reqClass.simpleName}", e)
            else
                logger.error("Failed to process ${reqClass.simpleName}: ${e.message}")
            apReporter.reportSa(
                ottRequest,
                HttpStatusCode.InternalServerError.value,
                "SA internal error"
            )
            EmptyResponse.InternalError
        } catch (e: Throwable) {
            logger.error("Fatal error", e)
            throw e
        } finally {
            val elapsed = System.currentTimeMillis() - t
            logger.debug("Elapsed $elapsed ms")
        }

        // A null endpoint result gives 204, and an EmptyResponse supplies its own status code.
        return when (result) {
            null -> HttpStatusCodeContent(HttpStatusCode.NoContent)
            is EmptyResponse -> HttpStatusCodeContent(result.code)
            is OttJsonResponse -> TextContent(mergeText(result), ContentType.Application.Json, HttpStatusCode.OK)
            is OttPlaintextResponse -> TextContent(result.content, ContentType.Text.Plain, HttpStatusCode.OK)
        }
    }

    /**
     * Serializes the whole response object with the shared mapper.
     */
    private fun mergeText(result: OttJsonResponse): String =
        mapper.writeValueAsString(result)

    internal suspend fun <RQ: OttRequest> parseRequest(
        context: ApplicationCall,
        reqClass: KClass<RQ>,
    ): RQ {
        // Uses UTF-8 when the Content-Type has no charset; a malformed header becomes a
        // BadRequestException, which processCall answers with 400.
        val charset = try {
            context.request.contentCharset() ?: Charsets.UTF_8
        } catch (cause: BadContentTypeFormatException) {
            throw BadRequestException(
                "Illegal Content-Type format: " +context.request.headers[HttpHeaders.ContentType],
                cause,
            )
        }

        val channel = context.receiveNullable<ByteReadChannel>()
            ?: throw CannotTransformContentToTypeException(typeInfo<ByteReadChannel>().kotlinType!!)
        // Reads the entire body into memory before decoding it with the charset chosen above.
        val input = channel.readRemaining()
        return mapper.readValue(input.readText(charset), reqClass.java)
    }

    companion object {
        internal val logger: Logger = LoggerFactory.getLogger(Server::class.java)

        /**
         * Follows the cause chain until a throwable has no cause or names itself; for example, A
         * caused by B with no further cause returns B.
         */
        @Suppress("unused")
        internal val Throwable.rootCause: Throwable
            get() {
                var current: Throwable = this
                while (true) {
                    val cause: Throwable? = current.cause
                    if (cause == null || cause == current) {
                        return current
                    }
                    current = cause
                }
            }
    }
}

/**
 * The application module of [Server]: plugins first, then the routes.
 */
@Suppress("MagicNumber")
internal fun Application.addRoutes(server: Server, caching: Boolean) {
    // Request metrics are collected for every route, including static files and health.
    install(MicrometerMetrics, MicrometerMetricsInstaller)

    // Must be installed before routing, since processCall reads the client certificate attribute
    // this plugin provides.
    install(ServletClientCertificate())

    // The one caching flag turns on both caching headers and response compression.
    if (caching) {
        install(CachingHeaders, CachingHeadersInstaller)

        install(Compression, CompressionInstaller)
    }

    routing {
        route("/ott/register", RegisterApRoute(server))

        route("/ott/report", ReportApRoute(server))

        with(server) {
            // File serving counts toward outgoingContentTimeoutMillis; files come from the
            // firmware directory first, then from classpath resources under "test".
            routeTimeout {
                static("/ott/upgrade") {
                    files("/var/lib/cyberix-wifi-sa/firmware")
                    resources("test")
                }
            }

            // The health check answers GET /health with the text OK, under the same route timeout.
            routeTimeout {
                route("/") {
                    get("health") {
                        call.respond("OK")
                    }
                }
            }
        }
    }
}
