/*
 * Builds the server's connector settings from a Typesafe Config tree. The secondary constructor
 * reads the "http" and "https" subsections and creates each connector only when its "enabled" flag
 * is true, otherwise leaving it null. The HTTPS connector loads its keystore and client CA
 * certificate as soon as it is built, so a bad path or password fails at configuration time. Its
 * server name is read from the keystore's single key entry only on first use. Missing optional
 * timeout and caching keys fall back to the primary constructor's defaults.
 */
package org.cyberix.softwlc.ott.activator.server

import com.typesafe.config.Config
import java.security.KeyStore
import java.security.cert.X509Certificate
import org.cyberix.softwlc.ott.activator.util.getFile
import org.cyberix.softwlc.ott.pkiutils.getSingleKeyEntry
import org.cyberix.softwlc.ott.pkiutils.loadKeyStore
import org.cyberix.softwlc.ott.pkiutils.loadCertificate
import org.slf4j.Logger
import org.slf4j.LoggerFactory

class ServerConfig(
    val http: Http?,
    val https: Https?,
    val requestTimeout: Int = 0,
    val outgoingContentTimeoutMillis: Long = 7260,
    val contentCaching: Boolean = false
) {
    companion object {
        val logger: Logger = LoggerFactory.getLogger(ServerConfig::class.java)
    }
    class Http(
        val port: Int
    ) {
        constructor(conf: Config) : this(
            port = conf.getInt("port")
        )
    }
    class Https(
        val port: Int,
        val keyStorePassword: String,
        val keyStore: KeyStore,
        val clientCA: X509Certificate,
        val checkClientMac: Boolean
    ) {
        /**
         * This is lazy, so if the key entry's certificate lacks CN or O, X500Name throws on first
         * access rather than at startup.
         */
        val serverName by lazy { getSingleKeyEntry(keyStore, keyStorePassword).let { X500Name(it.first) }}
        constructor(conf: Config) : this(
            port = conf.getInt("port"),
            keyStorePassword = conf.getString("keyStore.password"),
            keyStore = loadKeyStore(conf.getFile("keyStore.path"), conf.getString("keyStore.password")),
            clientCA = loadCertificate(conf.getFile("clients.certificate")),
            checkClientMac = conf.getBoolean("clients.checkMAC")
        )
    }
    constructor(conf: Config) : this(
        http = conf.getConfig("http").let { if (it.getBoolean("enabled")) Http(it) else null },
        https = conf.getConfig("https").let { if (it.getBoolean("enabled")) Https(it) else null },
        requestTimeout = conf.getInt("requestTimeout"),
        outgoingContentTimeoutMillis = if(conf.hasPathOrNull("outgoingContentTimeoutMillis")) conf.getLong("outgoingContentTimeoutMillis") else 7260,
        contentCaching = if(conf.hasPathOrNull("contentCaching")) conf.getBoolean("contentCaching") else false,
    )
    init {
        // This only logs a warning, and construction still succeeds when both connectors are
        // enabled.
        if (http != null && https?.checkClientMac == true) {
            logger.warn("Both client MAC check and HTTP connector are enabled. Remember that check will not be performed for HTTP requests!")
        }
    }
}
