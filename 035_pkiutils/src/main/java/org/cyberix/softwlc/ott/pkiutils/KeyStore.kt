/*
 * Reads a PKCS#12 keystore from a file or stream and extracts its single private key with that
 * key's certificate. The file overload opens the file, delegates to the stream overload and
 * rethrows IO failures with the file's path added.
 */
package org.cyberix.softwlc.ott.pkiutils

import java.io.File
import java.io.IOException
import java.io.InputStream
import java.security.KeyStore
import java.security.PrivateKey
import java.security.cert.X509Certificate

fun loadKeyStore(file: File, password: String): KeyStore = file.inputStream().use {
    try {
        loadKeyStore(it, password)
    } catch (e: IOException) {
        throw IOException("Failed to load keystore from ${file.absolutePath}: ${e.message}")
    }
}

fun loadKeyStore(inputStream: InputStream, password: String): KeyStore = KeyStore.getInstance("pkcs12").apply {
    load(inputStream, password.toCharArray())
}

/**
 * Throws if the keystore has zero or several key aliases, and the cast throws if that entry is not
 * a private-key entry.
 */
fun KeyStore.getSingleKeyEntry(password: String): Pair<X509Certificate, PrivateKey> = aliases().asSequence()
    .filter { isKeyEntry(it) }
    .single()
    .let { getEntry(it, KeyStore.PasswordProtection(password.toCharArray())) }
    .let { it as KeyStore.PrivateKeyEntry }
    .let { it.certificate as X509Certificate to it.privateKey }
