package org.cyberix.softwlc.ott.pkiutils

import java.io.File
import java.io.IOException
import java.io.InputStream
import java.security.KeyStore
import java.security.PrivateKey
import java.security.cert.X509Certificate

/**
 * Opens the file and closes it via use on every path. An IOException is rethrown with the absolute
 * path, but the new exception keeps only the message, not the original cause.
 */
fun loadKeyStore(file: File, password: String): KeyStore {
    return file.inputStream().use { stream ->
        try {
            stream.loadKeyStore(password)
        } catch (ioex: IOException) {
            throw IOException("Failed to load keystore from ${file.absolutePath}: ${ioex.message}")
        }
    }
}

fun InputStream.loadKeyStore(password: String): KeyStore {
    val keystore = KeyStore.getInstance("pkcs12")
    // Reads a PKCS#12 store. A wrong password or malformed data makes load throw.
    keystore.load(this, password.toCharArray())
    return keystore
}

// The same for callers that pass the store as an argument; the JVM name keeps it apart from the extension.
@JvmName("singleKeyEntryOf")
fun getSingleKeyEntry(keyStore: KeyStore, password: String) = keyStore.getSingleKeyEntry(password)

// The store must contain exactly one key entry; otherwise single() throws.
fun KeyStore.getSingleKeyEntry(password: String): Pair<X509Certificate, PrivateKey> {
    // Only key entries count, so certificate-only entries are ignored. Zero or several key entries
    // make single() throw.
    val alias = aliases().asSequence()
        .filter { isKeyEntry(it) }
        .single()
    // The cast fails if the key entry is not a private-key entry.
    val entry = getEntry(alias, KeyStore.PasswordProtection(password.toCharArray())) as KeyStore.PrivateKeyEntry

    return entry.certificate as X509Certificate to entry.privateKey
}
