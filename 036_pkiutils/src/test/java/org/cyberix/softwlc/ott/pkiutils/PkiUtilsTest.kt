package org.cyberix.softwlc.ott.pkiutils

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertThrows
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.io.File
import java.security.cert.CertificateException

class PkiUtilsTest {
    companion object {
        @TempDir
        @JvmStatic
        lateinit var dir: File

        private fun keytool(vararg args: String) {
            val keytool = File(System.getProperty("java.home"), "bin/keytool").path
            val process = ProcessBuilder(keytool, *args).directory(dir).inheritIO().start()
            assertEquals(0, process.waitFor())
        }

        // A PKCS#12 store with one key entry, and its certificate as PEM and as DER, made by the JDK's keytool.
        @BeforeAll
        @JvmStatic
        fun makeTestData() {
            keytool("-genkeypair", "-alias", "server", "-keyalg", "EC", "-dname", "CN=test-server",
                "-storetype", "pkcs12", "-keystore", "server.p12", "-storepass", "secret")
            keytool("-exportcert", "-rfc", "-alias", "server", "-keystore", "server.p12", "-storepass", "secret", "-file", "server.pem")
            keytool("-exportcert", "-alias", "server", "-keystore", "server.p12", "-storepass", "secret", "-file", "server.der")
        }
    }

    @Test
    fun `keystore loads from file and stream and yields its single key entry`() {
        val fromFile = loadKeyStore(File(dir, "server.p12"), "secret")
        val fromStream = File(dir, "server.p12").inputStream().use { it.loadKeyStore("secret") }
        val (cert, key) = fromFile.getSingleKeyEntry("secret")
        assertEquals("CN=test-server", cert.subjectX500Principal.name)
        assertEquals("EC", key.algorithm)
        assertEquals(cert, getSingleKeyEntry(fromStream, "secret").first)
    }

    @Test
    fun `store without key entry has no single entry`() {
        val trustStore = loadCertificate(File(dir, "server.pem")).toKeyStore()
        assertThrows(NoSuchElementException::class.java) { trustStore.getSingleKeyEntry("secret") }
    }

    @Test
    fun `PEM and DER certificates load and become a trust store`() {
        val pem = loadCertificate(File(dir, "server.pem"))
        assertEquals(pem, File(dir, "server.der").inputStream().use { loadCertificate(it) })
        val trustStore = pem.toKeyStore()
        assertTrue(trustStore.isCertificateEntry(trustStore.getCertificateAlias(pem)))
    }

    @Test
    fun `broken certificate file names its path`() {
        val bad = File(dir, "bad.pem").apply { writeText("not a certificate") }
        val e = assertThrows(CertificateException::class.java) { loadCertificate(bad) }
        assertTrue(e.message!!.contains(bad.absolutePath))
    }
}
