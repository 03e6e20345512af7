/*
 * Binds the jwt.configuration properties that control signing. Each custom setter checks its input
 * on binding, so a bad value stops startup with an IllegalArgumentException rather than reaching
 * the key code.
 */
package org.cyberix.softwlc.papaya.jwt

import com.nimbusds.jose.JWSAlgorithm
import org.springframework.boot.context.properties.ConfigurationProperties
import org.springframework.context.annotation.Configuration
import kotlin.text.trimIndent

@Configuration
@ConfigurationProperties(prefix = "jwt.configuration")
class JwtProperties {
    /**
     * The default is RS256. The private setter means outside code sets this only through
     * setAlgorithm(String).
     */
    final var algorithm: JWSAlgorithm = JWSAlgorithm.RS256
        private set
    private var keyLength: KeyLength = KeyLength.KEY_LENGTH_2048

    /**
     * Default locations of the private key, public key and key id files. The properties can
     * override any of them.
     */
    var privateKeyFilePath: String = "/etc/cyberix-papaya/keys/private.key"
    var publicKeyFilePath: String = "/etc/cyberix-papaya/keys/public.key"
    var keyIdFilePath: String = "/etc/cyberix-papaya/keys/keyId.txt"

    /**
     * Parsing accepts any name, and the require then rejects names outside the RSA family, such as
     * "ES256".
     */
    fun setAlgorithm(algorithm: String?) {
        this.algorithm = JWSAlgorithm.parse(algorithm)
        require(JWSAlgorithm.Family.RSA.contains(this.algorithm)) { "Key generation algorithm must be valid RSA family algorithm" }
    }

    /**
     * Exposes the stored enum as a plain number, 2048 or 4096.
     */
    fun getKeyLength(): Int = keyLength.length

    fun setKeyLength(keyLength: Int) {
        this.keyLength = KeyLength.findByLength(keyLength)
    }

    private enum class KeyLength(val length: Int) {
        KEY_LENGTH_2048(2048),
        KEY_LENGTH_4096(4096);

        companion object {
            /**
             * Only 2048 and 4096 pass. For example, 3072 throws IllegalArgumentException.
             */
            fun findByLength(length: Int): KeyLength {
                return when (length) {
                    2048 -> KEY_LENGTH_2048
                    4096 -> KEY_LENGTH_4096
                    else -> throw IllegalArgumentException("Key length must be 2048 or 4096!")
                }
            }
        }
    }

    /**
     * The key length prints as its enum name, for example "keyLength: KEY_LENGTH_4096". The key
     * file paths are left out.
     */
    override fun toString(): String =
        """
            algorithm: $algorithm
            keyLength: $keyLength
        """.trimIndent()
}
