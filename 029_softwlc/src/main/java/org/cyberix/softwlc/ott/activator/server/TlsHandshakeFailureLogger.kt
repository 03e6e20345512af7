/*
 * Logs a warning for each failed TLS handshake, naming the peer host and the root cause's message.
 * rootCause is reachable only inside with(Server).
 */
package org.cyberix.softwlc.ott.activator.server

import org.eclipse.jetty.io.ssl.SslHandshakeListener

object TlsHandshakeFailureLogger : SslHandshakeListener {

  override fun handshakeFailed(event: SslHandshakeListener.Event, failure: Throwable) {
    Server.logger.warn("Failed TLS handshake with {}: {}", event.sslEngine.peerHost, with(Server) { failure.rootCause }.message)
  }

}
