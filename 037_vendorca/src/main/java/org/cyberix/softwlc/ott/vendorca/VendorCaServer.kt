/*
 * Runs an embedded Jetty HTTP server under /ott/ca that issues certificates from a
 * CertificateAuthority and returns them as file downloads. generateServer registers a new provider
 * in the shared ProviderRegistry, issues a server certificate and packs it with its key into a
 * password-protected PKCS#12 store. generateDevice resolves an existing provider (the default one
 * for an empty id), issues a certificate for a MAC address and returns a gzipped tar of PEM files
 * plus a host file. Both handlers log each issuance with the caller's address and respond through
 * FileDataContent. run blocks the caller, while testUp and testDown start without blocking and
 * stop quickly.
 */
package org.cyberix.softwlc.ott.vendorca

import com.typesafe.config.Config
import io.ktor.application.ApplicationCall
import io.ktor.http.ContentType
import io.ktor.http.Headers
import io.ktor.http.HeadersBuilder
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpStatusCode
import io.ktor.http.content.OutgoingContent
import io.ktor.response.respond
import io.ktor.routing.get
import io.ktor.routing.route
import io.ktor.routing.routing
import io.ktor.server.engine.ApplicationEngine
import io.ktor.server.engine.EngineConnectorBuilder
import io.ktor.server.engine.applicationEngineEnvironment
import io.ktor.server.engine.embeddedServer
import io.ktor.server.engine.stop
import io.ktor.server.jetty.Jetty
import java.io.ByteArrayOutputStream
import java.io.OutputStreamWriter
import java.nio.charset.StandardCharsets
import java.security.KeyStore
import java.time.Instant
import java.util.Locale
import java.util.concurrent.TimeUnit
import java.util.zip.GZIPOutputStream
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async
import org.bouncycastle.openssl.jcajce.JcaMiscPEMGenerator
import org.bouncycastle.util.io.pem.PemWriter
import org.cyberix.softwlc.ott.vendorca.provider.Provider
import org.cyberix.softwlc.ott.vendorca.provider.ProviderRegistry
import org.kamranzafar.jtar.TarEntry
import org.kamranzafar.jtar.TarHeader
import org.kamranzafar.jtar.TarOutputStream
import org.slf4j.Logger
import org.slf4j.LoggerFactory

class VendorCaServer(
    config: ServerConfig,
    private val ca: CertificateAuthority,
    private val providerRegistry: ProviderRegistry
) {
    companion object {
        /**
         * A logger name of its own lets issuance records be configured apart from other logging.
         */
        private val certLogger: Logger = LoggerFactory.getLogger("org.cyberix.softwlc.ott.vendorca:certificates")

        /**
         * Requires the whole value to be six colon-separated upper-case hex pairs, e.g.
         * "00:1A:2B:3C:4D:5E"; generateDevice upper-cases input first, so lower-case input passes
         * too.
         */
        private val macRegex = "([0-9A-F]{2}:){5}[0-9A-F]{2}".toRegex()
        /**
         * Parsed as octal, giving 420, the Unix mode rw-r--r-- set on every tar entry.
         */
        private val filePermissions = "644".toInt(8)
        private val tgzContentType = ContentType("application", "tar+gzip")
        private val pkcs12ContentType = ContentType("application", "x-pkcs12")
        /**
         * Name of the tar entry that holds the provider address; unlike the other constants it is
         * not private.
         */
        val saHostTxt = "sa-host.txt"
    }

    /**
     * Built at construction but not started until run or testUp is called.
     */
    private val server = embeddedServer(
        Jetty,
        applicationEngineEnvironment {
            this.log = LoggerFactory.getLogger("org.cyberix.softwlc.ott.vendorca:certificates:ktor-app")

            this.connectors.add(
                EngineConnectorBuilder().also {
                    // The only connector, listening on the configured port.
                    it.port = config.port
                }
            )

            module {
                routing {
                    route("/ott/ca") {
                        get("/generateDevice") {
                            generateDevice(context)
                        }
                        get("/generateServer") {
                            generateServer(context)
                        }
                    }
                }
            }
        }
    )

    fun run() {
        // wait=true keeps the calling thread blocked until the engine stops.
        server.start(true)
    }

    // for tests

    fun testUp() {
        // wait=false returns once the engine is started, so a test can then send requests.
        server.start(false);
    }

    fun testDown() {
        // Allows one second of grace period and one second of timeout.
        server.stop(1, 1, TimeUnit.SECONDS);
    }

    // internal

    class FileDataContent(
        private val data: ByteArray,
        filename: String?,
        override val contentType: ContentType
    ) : OutgoingContent.ByteArrayContent() {
        // The engine sets Content-Length and Content-Type itself and refuses them as plain headers.
        override val contentLength: Long get() = data.size.toLong()

        /**
         * Built once on first access; the filename is wrapped in quotes inside the attachment
         * disposition.
         */
        override val headers: Headers by lazy {
            HeadersBuilder().apply {
                append(HttpHeaders.ContentDisposition, "attachment; filename=\"$filename\"")
            }.build()
        }

        override fun bytes(): ByteArray = data
    }

    internal suspend fun generateServer(context: ApplicationCall) {
        // Only absence is refused, so an empty password is accepted.
        val keyStorePassword = context.request.queryParameters["keyStorePassword"]
        if (keyStorePassword == null) {
            context.response.status(HttpStatusCode.BadRequest)
            context.respond("keyStorePassword parameter is not specified")
            return
        }
        val providerId = context.request.queryParameters["providerId"]
        if (providerId == null || providerId.isEmpty()) {
            context.response.status(HttpStatusCode.BadRequest)
            context.respond("providerId parameter is not specified")
            return
        }
        // Only the request value is lower-cased, so any capitalisation of the default provider's
        // id is refused.
        if (providerId.lowercase() == ProviderRegistry.default.id) {
            context.response.status(HttpStatusCode.Conflict)
            context.respond("Identifier $providerId is used by default provider")
            return
        }
        val providerHostname = context.request.queryParameters["host"]
        if (providerHostname == null || providerHostname.isEmpty()) {
            context.response.status(HttpStatusCode.BadRequest)
            context.respond("host parameter is not specified")
            return
        }

        val provider = Provider(providerId, providerHostname)
        // Registering makes this id resolvable by later generateDevice calls.
        providerRegistry.register(provider)
        val (cert, key) = ca.issueServerCertificate(provider.id, provider.hostname)

        // The peer address of this connection.
        val clientIp = context.request.local.remoteHost
        certLogger.info("Issued certificate for '${provider.id}' server ${provider.address} to $clientIp")

        // load(null, null) initialises an empty store, which must happen before setKeyEntry; the
        // same password protects the key entry and the stored file.
        val pkcs12Bytes = ByteArrayOutputStream().apply {
            val keystore = KeyStore.getInstance("pkcs12")
            val password = keyStorePassword.toCharArray()
            keystore.load(null, null)
            keystore.setKeyEntry(provider.id, key, password, arrayOf(cert))
            keystore.store(this, password)
        }.toByteArray()

        context.respond(
            FileDataContent(
                pkcs12Bytes,
                "ott_server_${provider.id}.p12",
                pkcs12ContentType
            )
        )
    }

    internal suspend fun generateDevice(context: ApplicationCall) {
        // The root locale keeps the upper-casing independent of the server's locale before the
        // regex check.
        val mac = context.request.queryParameters["mac"]?.uppercase(Locale.ROOT)
        if (mac == null || !macRegex.matches(mac)) {
            context.response.status(HttpStatusCode.BadRequest)
            context.respond("mac parameter is not specified or invalid")
            return
        }

        val providerId = context.request.queryParameters["providerId"]
        if (providerId == null) {
            context.response.status(HttpStatusCode.BadRequest)
            context.respond("providerId parameter is not specified")
            return
        }

        // The lookup uses the lower-cased id; a null result from find leads to the 400 response
        // below.
        val provider = when (providerId) {
            // If $providerId query parameter is empty then it refers to the default provider
            "" -> ProviderRegistry.default
            // Otherwise try to find provider by identifier in the registry
            else -> providerRegistry.find(providerId.toLowerCase())
        }
        if (provider == null) {
            context.response.status(HttpStatusCode.BadRequest)
            context.respond("Unknown provider: $providerId")
            return
        }

        val silent = context.request.queryParameters["silent"]
        // silent=1 leaves sa-host.txt with only a newline; any other value, or none, writes the
        // provider address.
        val address = if (silent == "1") "" else provider.address

        // Issuance runs in a separate coroutine and the handler suspends until it finishes; an
        // exception thrown there is rethrown by await.
        val (cert, key) = GlobalScope.async {
            ca.issueDeviceCertificate(provider.id, mac)
        }.await()

        val clientIp = context.request.local.remoteHost
        certLogger.info(
            "Issued certificate for '${provider.id}' device $mac to $clientIp. " +
                    "silent=$silent, address=$address."
        )

        // The use block closes the tar and gzip streams, writing the gzip trailer before
        // toByteArray; reading earlier would give a truncated archive.
        val tgzBytes = ByteArrayOutputStream().also { os ->
            TarOutputStream(GZIPOutputStream(os)).use { tos ->
                tos.writeFile("cert.pem", serializePem(cert))
                tos.writeFile("key.pem", serializePem(key))
                tos.writeFile("ca.pem", serializePem(ca.rootCertificate))
                tos.writeFile(saHostTxt, "$address\n".toByteArray(StandardCharsets.UTF_8))
            }
        }.toByteArray()

        // For example, "00:1A:2B:3C:4D:5E" becomes ott_001A2B3C4D5E.tar.gz.
        val filename = "ott_${mac.replace(":", "")}.tar.gz"
        context.respond(FileDataContent(tgzBytes, filename, tgzContentType))
    }

    private fun TarOutputStream.writeFile(name: String, data: ByteArray) {
        // The declared size must match the bytes written next. The modification time is the
        // current time, and false marks the entry as a regular file.
        val header = TarHeader.createHeader(name, data.size.toLong(), Instant.now().epochSecond, false, filePermissions)
        this.putNextEntry(TarEntry(header))
        this.write(data)
    }

    private fun serializePem(pemObject: Any): ByteArray {
        val result = ByteArrayOutputStream()
        // Closing the writer flushes buffered characters into result before the bytes are read.
        PemWriter(OutputStreamWriter(result, StandardCharsets.UTF_8)).use {
            // The generator chooses the PEM block type from the object passed in, such as a
            // certificate or a private key.
            it.writeObject(JcaMiscPEMGenerator(pemObject))
        }
        return result.toByteArray()
    }

    class ServerConfig(
        val port: Int
    ) {
        @Suppress("ConvertSecondaryConstructorToPrimary")
        constructor(config: Config) : this(
            port = config.getInt("port")
        )
    }
}
