/*
 * Jetty server SSL factory that loads the key store and its password from the HTTPS config. It
 * trusts only the configured client CA and demands a client certificate on every handshake.
 */
package org.cyberix.softwlc.ott.activator.server

import java.security.KeyStore
import java.security.cert.CRL
import java.security.cert.CertificateException
import java.security.cert.X509Certificate

import javax.net.ssl.TrustManager
import javax.net.ssl.X509TrustManager

import org.eclipse.jetty.util.ssl.SslContextFactory
import org.cyberix.softwlc.ott.pkiutils.toKeyStore

internal class CustomSslContextFactory(internal val config: ServerConfig.Https) : SslContextFactory.Server() {
    init {
        setKeyStore(config.keyStore)
        setKeyStorePassword(config.keyStorePassword)
        setTrustStore(config.clientCA.toKeyStore())
        needClientAuth = true

    }

    // Wraps each trust manager to also require the client's organization to match the server's
    override fun getTrustManagers(trustStore: KeyStore?, crls: MutableCollection<out CRL>?): Array<TrustManager> {
        // Each manager is cast to X509TrustManager, and every method except checkClientTrusted
        // passes straight through to it by delegation.
        val trustManagers = super.getTrustManagers(trustStore, crls)
        return trustManagers.map { it as X509TrustManager }.map { delegate ->
            object : X509TrustManager by delegate {
                override fun checkClientTrusted(chain: Array<out X509Certificate>, authType: String) {
                    // Standard chain validation runs first, so the organization is only read from
                    // a certificate that already chains to the trusted CA. After that the leaf
                    // certificate chain[0] is checked.
                    delegate.checkClientTrusted(chain, authType)
                    val clientName = X500Name(chain[0])
                    if (clientName.organization != config.serverName.organization) {
                        throw CertificateException("Wrong providerId: ${clientName.organization}")
                    }
                }
            }
        }.toTypedArray()
    }

}
