/*
 * Holds the two request handlers. Any handler not supplied stays a stub that throws
 * UnsupportedOperationException when called.
 */
package org.cyberix.softwlc.ott.activator.server

import org.cyberix.softwlc.ott.activator.OttResponse
import org.cyberix.softwlc.ott.activator.RegisterApRequest
import org.cyberix.softwlc.ott.activator.ReportApRequest

class Endpoints(
        val registerAp: suspend (SecureRequest<RegisterApRequest>) -> OttResponse = stub,
        val reportAp: suspend (SecureRequest<ReportApRequest>) -> OttResponse = stub
) {
    companion object {
        /**
         * A function typed (Any?) -> Nothing fits both handler types.
         */
        private val stub: suspend (Any?) -> Nothing = { throw UnsupportedOperationException() }
    }
}
