package org.cyberix.softwlc.ott.vendorca

import java.io.ByteArrayInputStream
import java.io.File
import java.net.ServerSocket
import java.net.Socket
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.nio.file.Files
import java.security.cert.X509Certificate
import java.util.zip.GZIPInputStream
import org.cyberix.softwlc.ott.pkiutils.getSingleKeyEntry
import org.cyberix.softwlc.ott.pkiutils.loadCertificate
import org.cyberix.softwlc.ott.pkiutils.loadKeyStore
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.MethodOrderer
import org.junit.jupiter.api.Order
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.TestInstance
import org.junit.jupiter.api.TestMethodOrder
import org.kamranzafar.jtar.TarInputStream

@TestInstance(TestInstance.Lifecycle.PER_CLASS)
@TestMethodOrder(MethodOrderer.OrderAnnotation::class)
class VendorCaTest {
    private val dir = Files.createTempDirectory("vendorca").toFile()
    private val registryFile = File(dir, "providers.json")
    private val port = ServerSocket(0).use { it.localPort }
    private val http = HttpClient.newBuilder().version(HttpClient.Version.HTTP_1_1).build()

    @BeforeAll
    fun start() {
        // The CA key store: one RSA key entry with a self-signed CA certificate
        val keytool = File(System.getProperty("java.home"), "bin/keytool").path
        val rc = ProcessBuilder(keytool, "-genkeypair", "-alias", "ca", "-keyalg", "RSA", "-keysize", "2048",
            "-dname", "CN=Test CA", "-ext", "bc:c", "-storetype", "PKCS12", "-keystore", "ca.p12",
            "-storepass", "secret", "-keypass", "secret").directory(dir).inheritIO().start().waitFor()
        assertEquals(0, rc)
        File(dir, "application.conf").writeText("""
            server.port = $port
            ca.keyStore.password = "secret"
            registry { type = "simple-file", simple-file.path = "${registryFile.path}" }
        """.trimIndent())
        Thread { main(arrayOf("--config-dir", dir.path)) }.apply { isDaemon = true }.start()
        repeat(100) { if (runCatching { Socket("127.0.0.1", port).close() }.isSuccess) return; Thread.sleep(100) }
    }

    @AfterAll
    fun cleanUp() {
        dir.deleteRecursively()
    }

    private fun get(query: String): HttpResponse<ByteArray> = http.send(
        HttpRequest.newBuilder(URI("http://127.0.0.1:$port/ott/ca/$query")).build(),
        HttpResponse.BodyHandlers.ofByteArray())

    private fun X509Certificate.dn() = subjectX500Principal.name

    @Test
    @Order(1)
    fun generateServerRegistersProviderAndIssuesPkcs12() {
        val rsp = get("generateServer?keyStorePassword=pw&providerId=Acme&host=sa.acme.test:9443")
        assertEquals(200, rsp.statusCode())
        assertEquals("attachment; filename=\"ott_server_acme.p12\"", rsp.headers().firstValue("Content-Disposition").get())
        val (cert, _) = ByteArrayInputStream(rsp.body()).loadKeyStore("pw").getSingleKeyEntry("pw")
        assertEquals("O=acme,CN=sa.acme.test", cert.dn())
        assertEquals(listOf("1.3.6.1.5.5.7.3.1"), cert.extendedKeyUsage)
        assertEquals("""{"host":"https://sa.acme.test:9443","id":"acme"}""", registryFile.readText().trim())

        assertEquals(409, get("generateServer?keyStorePassword=pw&providerId=CyBeRiX&host=h").statusCode())
        assertEquals(400, get("generateServer?keyStorePassword=pw&providerId=acme").statusCode())
    }

    @Test
    @Order(2)
    fun generateDeviceBundlesCertKeyCaAndSaHost() {
        fun bundle(query: String): Map<String, ByteArray> {
            val rsp = get("generateDevice?$query")
            assertEquals(200, rsp.statusCode())
            val tar = TarInputStream(GZIPInputStream(ByteArrayInputStream(rsp.body())))
            return generateSequence { tar.nextEntry }.associate { it.name to tar.readBytes() }
        }
        val files = bundle("mac=00:1a:2b:3c:4d:5e&providerId=ACME")
        assertEquals(setOf("cert.pem", "key.pem", "ca.pem", "sa-host.txt"), files.keys)
        val cert = loadCertificate(ByteArrayInputStream(files.getValue("cert.pem")))
        val ca = loadCertificate(ByteArrayInputStream(files.getValue("ca.pem")))
        cert.verify(ca.publicKey)
        assertEquals("O=acme,CN=00:1A:2B:3C:4D:5E", cert.dn())
        assertEquals(listOf("1.3.6.1.5.5.7.3.2"), cert.extendedKeyUsage)
        assertEquals(0x001a2b3c4d5eL, cert.serialNumber.shiftRight(80).toLong())
        assertTrue(String(files.getValue("key.pem")).startsWith("-----BEGIN RSA PRIVATE KEY-----"))
        assertEquals("https://sa.acme.test:9443\n", String(files.getValue("sa-host.txt")))

        assertEquals("\n", String(bundle("mac=00:1A:2B:3C:4D:5E&providerId=acme&silent=1").getValue("sa-host.txt")))
        assertEquals("O=cyberix,CN=00:1A:2B:3C:4D:5F",
            loadCertificate(ByteArrayInputStream(bundle("mac=00:1A:2B:3C:4D:5F&providerId=").getValue("cert.pem"))).dn())
        assertEquals(400, get("generateDevice?mac=00-1A-2B-3C-4D-5E&providerId=").statusCode())
        assertEquals(400, get("generateDevice?mac=00:1A:2B:3C:4D:5E&providerId=nobody").statusCode())
    }
}
