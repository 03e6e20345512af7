/*
 * Picks the reply packet type for a RADIUS request: accounting requests get an accounting
 * response, CoA requests a CoA ACK or NAK, and any other packet an Access-Accept or Access-Reject.
 */
package org.cyberix.softwlc.pcrf.vertx.radius.verticle.macauth

import net.jradius.packet.AccessAccept
import net.jradius.packet.AccessReject
import net.jradius.packet.AccountingRequest
import net.jradius.packet.AccountingResponse
import net.jradius.packet.CoAACK
import net.jradius.packet.CoANAK
import net.jradius.packet.CoARequest
import net.jradius.packet.RadiusPacket
import net.jradius.packet.RadiusResponse

interface GenerateResponsePackets {

    fun createRejectPacket(pack: RadiusPacket): RadiusResponse {
        // Copying the identifier pairs the reply with its request; accounting gets the same
        // response on reject as on accept.
        return when (pack) {
            is AccountingRequest -> AccountingResponse()
            is CoARequest -> CoANAK()
            else -> AccessReject()
        }.apply { this.identifier = pack.identifier }
    }

    fun createAcceptPacket(request: RadiusPacket): RadiusResponse {
        return when (request) {
            is AccountingRequest -> AccountingResponse()
            is CoARequest -> CoAACK()
            else -> AccessAccept()
        }.apply { this.identifier = request.identifier }
    }
}
