/*
 * Reads an X.509 certificate from a file or stream, adding the file path to any parse error, and
 * can wrap a single certificate in a new in-memory PKCS#12 key store.
 */
package org.cyberix.softwlc.ott.pkiutils

import java.io.File
import java.io.InputStream
import java.security.KeyStore
import java.security.cert.CertificateException
import java.security.cert.CertificateFactory
import java.security.cert.X509Certificate

fun loadCertificate(file: File): X509Certificate {
    return file.inputStream().use { stream ->
        try {
            loadCertificate(stream)
        } catch (cex: CertificateException) {
            throw CertificateException("Failed to load certificate from ${file.absolutePath}: ${cex.message}", cex.cause)
        }
    }
}

fun loadCertificate(inputStream: InputStream): X509Certificate {
    return CertificateFactory.getInstance("X.509")
        .generateCertificate(inputStream) as X509Certificate
}

fun X509Certificate.toKeyStore(): KeyStore {
    return KeyStore.getInstance("pkcs12")
        .apply {
            // Loading with no stream creates an empty store; a KeyStore must be loaded before
            // entries can be set, otherwise setCertificateEntry throws.
            load(null, null)
            // Added as a trusted certificate entry, so the store holds no private key.
            setCertificateEntry("", this@toKeyStore)
        }
}
