/*
 * start builds everything the services read in a temporary directory: Paul's config with its salt,
 * a PKCS12 server key store signed by a CA made here, the CA in DER, a firmware file with its FFW
 * entry, and the SA config pointing at Paul and the EMS stub. It then runs the SA's and Paul's
 * main and restores the SA's log4j setup. All tests share these running services and the ports
 * chosen once, and they run in their Order numbers. The cert and client helpers let tests present
 * client certificates with subjects they choose.
 */
package org.cyberix.softwlc.ott.activator

import com.fasterxml.jackson.databind.ObjectMapper
import java.io.File
import java.io.IOException
import java.math.BigInteger
import java.net.ServerSocket
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.nio.file.Files
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.KeyStore
import java.security.PrivateKey
import java.security.cert.X509Certificate
import java.util.Date
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManagerFactory
import org.apache.logging.log4j.LogManager
import org.apache.logging.log4j.core.LoggerContext
import org.apache.logging.log4j.core.config.ConfigurationSource
import org.apache.logging.log4j.core.config.xml.XmlConfiguration
import org.bouncycastle.asn1.x500.X500Name
import org.bouncycastle.asn1.x509.BasicConstraints
import org.bouncycastle.asn1.x509.Extension
import org.bouncycastle.asn1.x509.GeneralName
import org.bouncycastle.asn1.x509.GeneralNames
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder
import org.cyberix.softwlc.ems.stub.EmsStubServer
import org.cyberix.softwlc.ott.paul.Generator
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Assumptions.assumeTrue
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.MethodOrderer
import org.junit.jupiter.api.Order
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.TestMethodOrder
import org.junit.jupiter.api.assertThrows

/**
 * Starts Paul, the EMS stand-in and the SA (HTTP and HTTPS) as the start class does, with key
 * stores made here; the EMS-down case runs last because it stops the stand-in.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation::class)
class ServiceActivatorTest {
    companion object {
        private const val MAC = "AA:BB:CC:00:11:22"
        private val json = ObjectMapper()
        private val http = HttpClient.newHttpClient()
        /**
         * Holds every config and key file written in start. It is also passed as the log
         * directory, and writesReportRowToCsv reads report.csv from it.
         */
        private val dir = Files.createTempDirectory("sa").toFile()
        /**
         * The nanoTime suffix keeps the name unique per run; cleanUp deletes only this file.
         */
        private val firmware = File(FIRMWARE_DIR, "sa-test-${System.nanoTime()}.bin")
        private val caKey = keyPair()
        private val ca = cert("CN=ca,O=provider", caKey, caKey.private, ca = true)
        private lateinit var ems: EmsStubServer
        private var httpPort = 0
        private var httpsPort = 0
        private var metricsPort = 0

        @BeforeAll
        @JvmStatic
        fun start() {
            val paulPort = freePort()
            File(dir, "paul").mkdir()
            // The salt pepper reappears in the password that registersApWithPaulPasswordAndEmsLink
            // expects.
            File(dir, "paul/application.conf").writeText("server { port = $paulPort, metricsPort = ${freePort()}, salt = pepper }")
            ems = EmsStubServer(0, "10.0.0.1").start()

            val serverKey = keyPair()
            KeyStore.getInstance("PKCS12").apply {
                load(null, null)
                // The key entry carries the chain of server certificate then CA, so clients that
                // trust only the CA accept it.
                setKeyEntry("sa", serverKey.private, "secret".toCharArray(),
                    arrayOf(cert("CN=localhost,O=provider", serverKey, caKey.private), ca))
                File(dir, "server.p12").outputStream().use { store(it, "secret".toCharArray()) }
            }
            File(dir, "ca.der").writeBytes(ca.encoded)
            firmware.parentFile.mkdirs()
            firmware.writeText("firmware image")

            httpPort = freePort(); httpsPort = freePort(); metricsPort = freePort()
            // checkMAC = true goes with the 403 that test three expects for a CN holding another
            // MAC. minimumNumberOfCalls = 2 lets the EMS breaker judge its failure rate after two
            // calls, well within the last test's ten.
            File(dir, "application.conf").writeText("""
                service { logLevel = info, gelfLevel = off }
                server {
                  requestTimeout = 10
                  http { enabled = true, port = $httpPort }
                  https { enabled = true, port = $httpsPort, keyStore { path = "$dir/server.p12", password = secret },
                          clients { certificate = "$dir/ca.der", checkMAC = true, fwCheckCrt = false } }
                }
                metrics.port = $metricsPort
                paul { host = "127.0.0.1", port = $paulPort }
                ems { host = "127.0.0.1", port = ${ems.port}, minimumNumberOfCalls = 2 }
            """.trimIndent())
            // Sets the minimum WOP-2ac version to 1.20.0 build 10. Test two's 1.9.3 build 4 falls
            // below it and is sent to the firmware, while its 1.21.0 build 1 is not.
            File(dir, FFW_FILE_NAME).writeText("downgrade = false\n\"WOP-2ac\" { min = \"1.20.0 build 10\", file = \"${firmware.name}\" }")
            main(arrayOf("--config", dir.path, "--log-dir", dir.path))
            org.cyberix.softwlc.ott.paul.Main.main(arrayOf("--config-dir", "$dir/paul"))
            // Both start classes set up the one log4j of this JVM, and Paul's setup stops the SA's
            // configuration: give the SA's back.
            (LogManager.getContext(false) as LoggerContext).let {
                it.setConfiguration(XmlConfiguration(it, ConfigurationSource(javaClass.getResourceAsStream("/log4j2-prod.xml"))))
            }
        }

        @AfterAll
        @JvmStatic
        fun cleanUp() {
            firmware.delete()
        }

        /**
         * Binds port 0 so the system picks a free port, reads that port and closes the socket
         * again.
         */
        private fun freePort() = ServerSocket(0).use { it.localPort }

        private fun keyPair(): KeyPair = KeyPairGenerator.getInstance("EC").apply { initialize(256) }.generateKeyPair()

        /**
         * The issuer name is always CN=ca,O=provider, whatever key signs the certificate, and it
         * is valid from a minute ago to an hour ahead. The CA gets a critical basicConstraints
         * marking it a CA. Other certificates get the DNS name localhost, so HTTPS requests to
         * localhost pass the host name check.
         */
        private fun cert(subject: String, key: KeyPair, issuerKey: PrivateKey, ca: Boolean = false): X509Certificate {
            val builder = JcaX509v3CertificateBuilder(X500Name("CN=ca,O=provider"), BigInteger.valueOf(System.nanoTime()),
                Date(System.currentTimeMillis() - 60_000), Date(System.currentTimeMillis() + 3_600_000), X500Name(subject), key.public)
            if (ca) builder.addExtension(Extension.basicConstraints, true, BasicConstraints(true))
            else builder.addExtension(Extension.subjectAlternativeName, false, GeneralNames(GeneralName(GeneralName.dNSName, "localhost")))
            return JcaX509CertificateConverter().getCertificate(builder.build(JcaContentSignerBuilder("SHA256withECDSA").build(issuerKey)))
        }

        /**
         * Builds a client whose certificate has the given subject and is signed by the CA. The
         * client trusts only the CA, so it accepts the SA's server certificate and presents its
         * own.
         */
        private fun client(subject: String): HttpClient {
            val key = keyPair()
            val keys = KeyStore.getInstance("PKCS12").apply {
                load(null, null)
                setKeyEntry("ap", key.private, "pw".toCharArray(), arrayOf(cert(subject, key, caKey.private), ca))
            }
            val trust = KeyStore.getInstance("PKCS12").apply { load(null, null); setCertificateEntry("ca", ca) }
            val ssl = SSLContext.getInstance("TLS")
            ssl.init(KeyManagerFactory.getInstance("PKIX").apply { init(keys, "pw".toCharArray()) }.keyManagers,
                TrustManagerFactory.getInstance("PKIX").apply { init(trust) }.trustManagers, null)
            return HttpClient.newBuilder().sslContext(ssl).build()
        }

        /**
         * extra is placed before the closing brace, so it must begin with a comma.
         */
        private fun apJson(mac: String = MAC, type: String = "WEP-2ac", sw: String = "1.20.0 build 10", extra: String = "") =
            """{"mac":"$mac","deviceType":"$type","swVersion":"$sw","hwVersion":"1v1","serial":"SN1"$extra}"""

        private fun post(path: String, body: String, client: HttpClient = http, base: String = "http://127.0.0.1:$httpPort") =
            client.send(HttpRequest.newBuilder(URI.create(base + path)).header("Content-Type", "application/json")
                .POST(HttpRequest.BodyPublishers.ofString(body)).build(), HttpResponse.BodyHandlers.ofString())

        private fun get(url: String) = http.send(HttpRequest.newBuilder(URI.create(url)).build(), HttpResponse.BodyHandlers.ofString())
    }

    @Test
    @Order(1)
    fun registersApWithPaulPasswordAndEmsLink() {
        val reply = post("/ott/register/ap", apJson())
        assertEquals(200, reply.statusCode())
        val body = json.readTree(reply.body())
        assertEquals(0, body["code"].asInt())
        // The gateway is the address given to the EMS stub in start.
        assertEquals("10.0.0.1", body["ipsec"]["remote-gateway"].asText())
        assertEquals("aa:bb:cc:00:11:22", body["ipsec"]["xauth-user"].asText())
        assertEquals(24, body["ipsec"]["xauth-password"].asText().length)
        // The expected password is the md5 of the lowercased MAC without colons, plus the md5 of
        // Paul's salt, plus the device type.
        assertEquals(Generator.md5("aabbcc001122" + Generator.md5("pepper") + "WEP-2ac"), body["system"]["password"].asText())
        assertEquals(180, body["ipsec-activator"]["wait-timer"].asInt())

        assertEquals(500, post("/ott/register/ap", apJson(type = "XYZ-1")).statusCode())
        assertEquals(400, post("/ott/register/ap", "{\"mac\":").statusCode())
    }

    @Test
    @Order(2)
    fun sendsOutdatedApToFirmwareDownload() {
        // Skips rather than fails when the firmware file is absent.
        assumeTrue(firmware.exists(), "$FIRMWARE_DIR is not writable")
        val body = json.readTree(post("/ott/register/ap", apJson(type = "WOP-2ac", sw = "1.9.3 build 4")).body())
        // Code 4025 carries the download path in msg and has no system section.
        assertEquals(4025, body["code"].asInt())
        assertEquals("/ott/upgrade/${firmware.name}", body["msg"].asText())
        assertTrue(body["system"].isNull)
        // The SA itself serves the path in msg and returns the file written in start.
        assertEquals("firmware image", get("http://127.0.0.1:$httpPort${body["msg"].asText()}").body())
        assertEquals(0, json.readTree(post("/ott/register/ap", apJson(type = "WOP-2ac", sw = "1.21.0 build 1")).body())["code"].asInt())
    }

    @Test
    @Order(3)
    fun registersOverHttpsOnlyWithMatchingProviderAndMac() {
        val base = "https://localhost:$httpsPort"
        val ok = post("/ott/register/ap", apJson(), client("CN=$MAC,O=provider"), base)
        assertEquals(200, ok.statusCode())
        assertEquals(0, json.readTree(ok.body())["code"].asInt())
        // Same provider but a CN with another MAC: the TLS link succeeds and the SA answers 403.
        assertEquals(403, post("/ott/register/ap", apJson(), client("CN=AA:BB:CC:00:11:33,O=provider"), base).statusCode())
        // A certificate with another O fails before any HTTP status arrives, so send throws an
        // IOException.
        assertThrows<IOException> { post("/ott/register/ap", apJson(), client("CN=$MAC,O=other"), base) }
    }

    @Test
    @Order(4)
    fun writesReportRowToCsv() {
        val reply = post("/ott/report/ap", apJson(extra = ",\"error\":13,\"applyLog\":[\"gre0 down\"]"))
        assertEquals(204, reply.statusCode())
        val rows = File(dir, "report.csv").readLines()
        assertEquals("date;mac;device_type;serial;sw_version;reporter;error_code;error_msg;", rows[0])
        // The date column varies, so only the end of the row is matched; error 13 appears with its
        // message text.
        assertTrue(rows.any { it.endsWith(";$MAC;WEP-2ac;SN1;1.20.0 build 10;AP;13;No GRE tunnels parameters found;") }, rows.toString())
    }

    @Test
    @Order(5)
    fun servesHealthAndMetrics() {
        assertEquals("OK", get("http://127.0.0.1:$httpPort/health").body())
        val metrics = get("http://127.0.0.1:$metricsPort/metrics/meter").body()
        // Expects a Paul request counter and Ktor's server request metric in one output.
        assertTrue(metrics.contains("paul_request_count_total"), metrics)
        assertTrue(metrics.contains("ktor_http_server_requests"), metrics)
    }

    @Test
    @Order(6)
    fun answersUnavailableOnceEmsIsDown() {
        // Runs last by Order because stopping the stub is not undone.
        ems.stop()
        val first = post("/ott/register/ap", apJson())
        // The first call after the stop fails to connect and gets this message.
        assertEquals("SA/EMS connection exception", json.readTree(first.body())["msg"].asText())
        val codes = (1..10).map { post("/ott/register/ap", apJson()).statusCode() }
        // Repeated connection failures open the breaker, so by the last of ten calls the SA
        // answers 503.
        assertEquals(503, codes.last(), codes.toString())
    }
}
