/*
 * Holds default file paths for the private key, public key and key id, the RSA algorithm name, and
 * the key type labels.
 */
package org.cyberix.softwlc.papaya.utils.constants

object CommonConstants {
    const val PRIVATE_KEY_FILE_PATH_DEFAULT = "/etc/cyberix-papaya/keys/private.key"
    const val PUBLIC_KEY_FILE_PATH_DEFAULT = "/etc/cyberix-papaya/keys/public.key"
    const val KEY_ID_FILE_PATH_DEFAULT = "/etc/cyberix-papaya/keys/keyId.txt"

    const val RSA_ALGORITHM = "RSA"

    const val PRIVATE_KEY_TYPE = "PRIVATE KEY"
    const val PUBLIC_KEY_TYPE = "PUBLIC KEY"
}
