/*
 * Issues X.509 end-entity certificates signed by a CA certificate and private key read from a key
 * store. The constructor takes the single certificate and key out of the store once. Both issue
 * methods choose a serial number and a key purpose, then call generateCertificateKeyPair. That
 * method makes a fresh RSA key pair, builds the certificate, signs it with the CA key, and returns
 * it together with the new private key. Nothing issued is stored here, so the caller owns the
 * returned private key.
 */
package org.cyberix.softwlc.ott.vendorca

import java.math.BigInteger
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.KeyStore
import java.security.PrivateKey
import java.security.SecureRandom
import java.security.cert.X509Certificate
import java.time.LocalDate
import java.time.ZoneOffset
import java.util.Date
import java.util.Locale
import java.util.Random
import kotlin.system.measureTimeMillis

import org.bouncycastle.asn1.x500.X500NameBuilder
import org.bouncycastle.asn1.x500.style.BCStyle
import org.bouncycastle.asn1.x509.BasicConstraints
import org.bouncycastle.asn1.x509.ExtendedKeyUsage
import org.bouncycastle.asn1.x509.Extension
import org.bouncycastle.asn1.x509.KeyPurposeId
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder
import org.bouncycastle.operator.ContentSigner
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder
import org.cyberix.softwlc.ott.pkiutils.getSingleKeyEntry
import org.slf4j.LoggerFactory

class CertificateAuthority(keyStore: KeyStore, password: String) {
    companion object {
        private val logger = LoggerFactory.getLogger(CertificateAuthority::class.java)

        private const val keyLength = 2048
        private val signerBuilder = JcaContentSignerBuilder("sha256WithRSAEncryption")

        /**
         * Every issued certificate gets this same fixed window, with both bounds at UTC midnight,
         * whatever the time of issue.
         */
        private val notBefore = Date.from(LocalDate.of(1999, 1, 1).atStartOfDay().atZone(ZoneOffset.UTC).toInstant())
        private val notAfter = Date.from(LocalDate.of(2100, 1, 1).atStartOfDay().atZone(ZoneOffset.UTC).toInstant())

        /**
         * Each call makes a new 2048-bit RSA key pair from a new generator; it sits on the
         * companion, so no CA instance is needed.
         */
        fun generateKeyPair(): KeyPair {
            val generator = KeyPairGenerator.getInstance("RSA")
            generator.initialize(keyLength)

            // lateinit lets the measureTimeMillis lambda assign the pair, because that lambda's
            // result is the elapsed time, which is only logged at debug level.
            lateinit var keyPair: KeyPair
            measureTimeMillis {
                keyPair = generator.generateKeyPair()
            }.let { logger.debug("Key pair generated in {} ms", it) }

            return keyPair
        }

        private fun createSigner(privKey: PrivateKey): ContentSigner {
            return signerBuilder.build(privKey)
        }
    }

    val rootCertificate: X509Certificate
    private val caKey: PrivateKey
    /**
     * Supplies the random bits for serial numbers in both issue methods.
     */
    private val secureRandom: Random = SecureRandom()

    init {
        // The certificate becomes the issuer of everything this instance signs, and the key signs
        // it.
        val (cert, key) = keyStore.getSingleKeyEntry(password)
        rootCertificate = cert
        caKey = key
    }

    /**
     * Issue a device certificate.
     */
    fun issueDeviceCertificate(providerId: String, mac: String): Pair<X509Certificate, PrivateKey> {
        // Locale.ROOT keeps the uppercasing independent of the default locale; apart from case,
        // the common name is the MAC as given.
        val commonName = mac.toUpperCase(Locale.ROOT)

        // MAC address in the high bits, random value in the low 80 bits
        val macAddrNum = BigInteger(mac.replace(":", ""), 16)
        // Colons are stripped and the rest is parsed as hex. For example, "01:00:00:00:00:00"
        // gives 2^40, which the shift makes 2^120, plus a random value below 2^80. A 48-bit MAC
        // therefore yields a serial below 2^128. Any other separator makes BigInteger throw
        // NumberFormatException.
        val serialNumber = macAddrNum.shiftLeft(80).add(BigInteger(80, secureRandom))

        return generateCertificateKeyPair(providerId, commonName, serialNumber, CertificateUsage.ClientAuth)
    }

    /**
     * Issue a server certificate.
     */
    fun issueServerCertificate(providerId: String, hostname: String): Pair<X509Certificate, PrivateKey> {
        // The serial is 128 random bits, a value from 0 to 2^128 - 1, with no MAC part.
        return generateCertificateKeyPair(providerId, hostname, BigInteger(128, secureRandom), CertificateUsage.ServerAuth)
    }

    enum class CertificateUsage {
        ClientAuth,
        ServerAuth
    }

    /**
     * The subject carries CN, then O, and the builder takes the issuer name from rootCertificate's
     * subject. Basic constraints mark the result as not a CA, and extended key usage permits only
     * the one purpose. Both extensions are marked critical, so a verifier that does not understand
     * them must reject the certificate.
     */
    internal fun generateCertificateKeyPair(organization: String,
                                           commonName: String,
                                           serial: BigInteger,
                                           usage: CertificateUsage): Pair<X509Certificate, PrivateKey> {
        val keyPair = generateKeyPair()

        val subject = X500NameBuilder().apply {
            addRDN(BCStyle.CN, commonName)
            addRDN(BCStyle.O, organization)
        }.build()

        val certBuilder = JcaX509v3CertificateBuilder(
                rootCertificate,    // Certificate issuer
                serial,             // Serial number
                notBefore,          // Valid from
                notAfter,           // Valid to
                subject,            // Subject name
                keyPair.public)

        val keyPurpose = when(usage) {
            CertificateUsage.ClientAuth -> KeyPurposeId.id_kp_clientAuth
            CertificateUsage.ServerAuth -> KeyPurposeId.id_kp_serverAuth
        }

        certBuilder.addExtension(Extension.basicConstraints, true, BasicConstraints(false))
        certBuilder.addExtension(Extension.extendedKeyUsage, true, ExtendedKeyUsage(keyPurpose))

        // A new ContentSigner is built from the shared builder for each certificate, with the CA
        // key.
        val cert = createSigner(caKey).let { certBuilder.build(it) }

        // Converts BouncyCastle's certificate holder into a JCA X509Certificate; the new private
        // key is returned alongside and not kept.
        return Pair(JcaX509CertificateConverter().getCertificate(cert), keyPair.private)
    }
}
