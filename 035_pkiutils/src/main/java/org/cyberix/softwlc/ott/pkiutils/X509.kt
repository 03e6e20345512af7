/*
 * Reads an X.509 certificate from a file or stream, and wraps a certificate in a new in-memory
 * PKCS#12 keystore. The file overload delegates to the stream overload and rethrows parsing
 * failures with the file's path added.
 */
package org.cyberix.softwlc.ott.pkiutils

import java.io.File
import java.io.InputStream
import java.security.KeyStore
import java.security.cert.CertificateException
import java.security.cert.CertificateFactory
import java.security.cert.X509Certificate

fun loadCertificate(file: File): X509Certificate = file.inputStream().use {
    try {
        loadCertificate(it)
    } catch (e: CertificateException) {
        throw CertificateException("Failed to load certificate from ${file.absolutePath}: ${e.message}", e.cause)
    }
}

fun loadCertificate(inputStream: InputStream): X509Certificate = CertificateFactory.getInstance("X.509")
    .run { generateCertificate(inputStream) as X509Certificate }

fun X509Certificate.toKeyStore(): KeyStore = KeyStore.getInstance("pkcs12")
    .apply { load(null, null) }
    .apply { setCertificateEntry("", this@toKeyStore) }
