/*
 * Holds a single RSA signing key as a JWK and signs authorization request objects with it. At
 * startup the key is loaded from three files (PEM private key, PEM public key and key id text), or
 * a new pair is generated and written when any of them is absent. generateKey must run before
 * getJws or the JWKS getters, because it sets the lateinit key, signer and header. refreshKeys
 * replaces the files and swaps all three fields under the instance lock that getJws also takes.
 */
package org.cyberix.softwlc.papaya.jwt

import com.nimbusds.jose.JOSEObjectType
import com.nimbusds.jose.JWSAlgorithm
import com.nimbusds.jose.JWSHeader
import com.nimbusds.jose.JWSObject
import com.nimbusds.jose.JWSSigner
import com.nimbusds.jose.Payload
import com.nimbusds.jose.crypto.RSASSASigner
import com.nimbusds.jose.jwk.JWKSet
import com.nimbusds.jose.jwk.KeyUse
import com.nimbusds.jose.jwk.RSAKey
import java.io.File
import java.io.FileReader
import java.io.FileWriter
import java.nio.file.Files
import java.nio.file.LinkOption
import java.nio.file.Paths
import java.security.KeyFactory
import java.security.KeyPairGenerator
import java.security.PrivateKey
import java.security.PublicKey
import java.security.interfaces.RSAPrivateKey
import java.security.interfaces.RSAPublicKey
import java.security.spec.PKCS8EncodedKeySpec
import java.security.spec.X509EncodedKeySpec
import java.util.UUID
import javax.annotation.PostConstruct
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import org.apache.logging.log4j.LogManager
import org.apache.logging.log4j.Logger
import org.bouncycastle.asn1.pkcs.PrivateKeyInfo
import org.bouncycastle.openssl.PEMParser
import org.bouncycastle.util.io.pem.PemObject
import org.bouncycastle.util.io.pem.PemReader
import org.bouncycastle.util.io.pem.PemWriter
import org.cyberix.softwlc.papaya.openid.client.authorization.dto.SIAuthorizeRequest
import org.springframework.context.annotation.Profile
import org.springframework.stereotype.Component

/**
 * Spring registers this component only when the "default" profile is active.
 */
@Component
@Profile("default")
class RequestSigner(
    private val jwtProperties: JwtProperties,
) {

    private val logger: Logger = LogManager.getLogger(RequestSigner::class.java)

    /**
     * Read once during construction; init sizes the generator with it, so it fixes the modulus
     * length of every pair this instance creates.
     */
    private val keyLength: Int = jwtProperties.getKeyLength()
    /**
     * The same algorithm goes into both the JWS header and the JWK's alg field.
     */
    private val algorithm: JWSAlgorithm = jwtProperties.algorithm

    /**
     * Accessing any of these before generateKey has run throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var actualKey: RSAKey
    private lateinit var signer: JWSSigner
    private lateinit var jwsHeader: JWSHeader
    private lateinit var keyPairGenerator: KeyPairGenerator

    /**
     * Runs after the property initializers declared above it, so keyLength is already set here.
     */
    init {
        logger.info("Request signer config:\n$jwtProperties")
        keyPairGenerator = KeyPairGenerator.getInstance("RSA")
        keyPairGenerator.initialize(keyLength)
    }

    @PostConstruct
    fun generateKey() {
        // All three files must exist to read; if any one is missing the remaining ones are
        // removed and a new pair is made.
        actualKey = if (checkKeyFilesExistence()) {
            logger.info("Keys files found. Trying to read")
            readKey().also {
                logger.info("Keys successfully read from files")
            }
        } else {
            logger.info("Keys files not found. Trying to create")
            Files.deleteIfExists(Paths.get(jwtProperties.privateKeyFilePath))
            Files.deleteIfExists(Paths.get(jwtProperties.publicKeyFilePath))
            Files.deleteIfExists(Paths.get(jwtProperties.keyIdFilePath))
            createKey().also {
                logger.info("Keys files successfully created")
            }
        }
        // Built from whichever key was chosen, so the header's kid always equals the id held by
        // that key.
        signer = RSASSASigner(actualKey)
        jwsHeader = JWSHeader.Builder(algorithm)
            .keyID(actualKey.keyID)
            .type(JOSEObjectType.JWT)
            .build()
    }

    /**
     * Serializes the request to JSON text as the payload. Only the pair lookup is locked; signing
     * happens outside the lock with the captured signer.
     */
    suspend fun getJws(requestObject: SIAuthorizeRequest): JWSObject {
        val encodedRequest = Json.encodeToString(requestObject)
        val (header, jwsSigner) = synchronized(this) { Pair(jwsHeader, signer) }
        return JWSObject(header, Payload(encodedRequest)).apply {
            sign(jwsSigner)
        }
    }

    /**
     * The set still contains the private parameters, so callers outside the class receive only the
     * public form.
     */
    private suspend fun getJWKS(): JWKSet {
        return JWKSet(listOf(actualKey))
    }

    suspend fun getPublicJWKS(): JWKSet {
        // toPublicJWKSet drops the private parameters, leaving a set that can be published for
        // verification.
        return getJWKS().toPublicJWKSet()
    }

    /**
     * Returns the full key including its private part, read without taking the lock.
     */
    suspend fun getActualKey(): RSAKey {
        return actualKey
    }

    fun refreshKeys() {
        logger.info("Refreshing keys")
        // The old files must be deleted first, because writeKeysToFiles uses Files.createFile,
        // which fails on an existing path. If createKey then throws, the old key stays in memory
        // while its files are gone.
        Files.deleteIfExists(Paths.get(jwtProperties.privateKeyFilePath))
        Files.deleteIfExists(Paths.get(jwtProperties.publicKeyFilePath))
        Files.deleteIfExists(Paths.get(jwtProperties.keyIdFilePath))
        // The three fields are assigned together under the lock that getJws uses, so a
        // concurrent call always sees a matching header and signer.
        val newKey = createKey()
        val newSigner = RSASSASigner(newKey)
        val newHeader = JWSHeader.Builder(algorithm)
            .keyID(newKey.keyID)
            .type(JOSEObjectType.JWT)
            .build()
        synchronized(this) {
            actualKey = newKey
            signer = newSigner
            jwsHeader = newHeader
        }
        logger.info("Keys refreshed and stored successfully")
    }

    fun checkKeyFilesExistence(): Boolean {
        val privateKeyFilePath = Paths.get(jwtProperties.privateKeyFilePath)
        val publicKeyFilePath = Paths.get(jwtProperties.publicKeyFilePath)
        val keyIdFilePath = Paths.get(jwtProperties.keyIdFilePath)
        return Files.exists(
            privateKeyFilePath,
            LinkOption.NOFOLLOW_LINKS
        ) && Files.exists(
            publicKeyFilePath,
            LinkOption.NOFOLLOW_LINKS
        ) && Files.exists(
            keyIdFilePath,
            LinkOption.NOFOLLOW_LINKS
        )
    }

    fun readKey(): RSAKey {
        val privateKeyFile = File(jwtProperties.privateKeyFilePath)
        val publicKeyFile = File(jwtProperties.publicKeyFilePath)
        val keyIdFile = File(jwtProperties.keyIdFilePath)

        // The id is kept verbatim, including any trailing newline. Only a completely empty file is
        // rejected.
        val keyId = FileReader(keyIdFile).use {
            val readText = it.readText()
            if (readText.isEmpty()) {
                throw IllegalArgumentException("Empty keyId file")
            }
            readText
        }

        val privateSpec = PEMParser(FileReader(privateKeyFile))
            .use {
                // PEMParser yields a PrivateKeyInfo only for a PKCS#8 "PRIVATE KEY" block. Other
                // block types produce a different object, and the cast then throws
                // ClassCastException.
                val privateKeyInfo = (it.readObject()
                    ?: throw IllegalArgumentException("Empty or incorrect private key file")) as PrivateKeyInfo
                PKCS8EncodedKeySpec(privateKeyInfo.encoded)
            }
        val publicSpec = PemReader(FileReader(publicKeyFile))
            .use {
                // PemReader does not check the block type. The content must be a
                // SubjectPublicKeyInfo encoding, which is what writeKeysToFiles stores.
                val publicKeyInfo = it.readPemObject()
                    ?: throw IllegalArgumentException("Empty or incorrect public key file")
                X509EncodedKeySpec(publicKeyInfo.content)
            }

        val rsaPrivateKey = KeyFactory.getInstance("RSA").generatePrivate(privateSpec) as RSAPrivateKey
        val rsaPublicKey = KeyFactory.getInstance("RSA").generatePublic(publicSpec) as RSAPublicKey

        // Both halves of a pair share the same modulus
        if (rsaPrivateKey.modulus != rsaPublicKey.modulus) {
            throw IllegalArgumentException("Wrong key pair. Public key doesn't correspond to private key.")
        }

        return createRsaJwk(rsaPrivateKey, rsaPublicKey, keyId)
    }

    fun createKey(): RSAKey {
        val (privateKey, publicKey) = createRsaKeys()
        // The key id is a random UUID. Files are written before the JWK is returned, so a write
        // failure leaves no new key in memory.
        val keyId = UUID.randomUUID().toString()
        writeKeysToFiles(privateKey, publicKey, keyId)
        return createRsaJwk(privateKey, publicKey, keyId)
    }

    fun createRsaKeys(): Pair<PrivateKey, PublicKey> {
        val keyPair = keyPairGenerator.genKeyPair()
        return Pair(keyPair.private, keyPair.public)
    }

    /**
     * The casts hold for both callers, since their keys come from an RSA KeyPairGenerator or an
     * RSA KeyFactory.
     */
    fun createRsaJwk(privateKey: PrivateKey, publicKey: PublicKey, keyId: String): RSAKey {
        return RSAKey.Builder(publicKey as RSAPublicKey)
            .privateKey(privateKey as RSAPrivateKey)
            .keyID(keyId)
            .keyUse(KeyUse.SIGNATURE)
            .algorithm(algorithm)
            .build()
    }

    fun writeKeysToFiles(privateKey: PrivateKey, publicKey: PublicKey, keyId: String) {
        // The files are created one at a time. A failure partway leaves an incomplete set, which
        // checkKeyFilesExistence treats as missing on the next start.
        Files.createFile(Paths.get(jwtProperties.privateKeyFilePath))
        Files.createFile(Paths.get(jwtProperties.publicKeyFilePath))
        Files.createFile(Paths.get(jwtProperties.keyIdFilePath))
        // getEncoded gives PKCS#8 for the private key and X.509 SubjectPublicKeyInfo for the
        // public key, which are the formats readKey parses.
        val pemPrivate = PemObject("PRIVATE KEY", privateKey.encoded)
        val pemPublic = PemObject("PUBLIC KEY", publicKey.encoded)
        PemWriter(FileWriter(jwtProperties.privateKeyFilePath)).use {
            it.writeObject(pemPrivate)
        }
        PemWriter(FileWriter(jwtProperties.publicKeyFilePath)).use {
            it.writeObject(pemPublic)
        }
        // Written without a newline, so readKey reads back exactly the UUID.
        FileWriter(jwtProperties.keyIdFilePath).use { it.write(keyId) }
    }
}
