/*
 * Pairs a request with a nullable client name; out RQ allows upcasting to
 * SecureRequest<OttRequest>.
 */
package org.cyberix.softwlc.ott.activator.server

import org.cyberix.softwlc.ott.activator.OttRequest

data class SecureRequest<out RQ : OttRequest>(val request: RQ, val client: X500Name?)
