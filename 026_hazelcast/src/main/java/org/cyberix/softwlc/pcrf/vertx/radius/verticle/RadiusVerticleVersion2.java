/*
 * Builds the RADIUS answers that reactive verticles send back, each carrying the request's
 * identifier so the client can pair it with its request.
 */
package org.cyberix.softwlc.pcrf.vertx.radius.verticle;

import io.vertx.reactivex.core.AbstractVerticle;

import net.jradius.packet.AccessAccept;
import net.jradius.packet.AccessReject;
import net.jradius.packet.AccountingResponse;
import net.jradius.packet.CoAACK;
import net.jradius.packet.CoANAK;
import net.jradius.packet.RadiusPacket;
import net.jradius.packet.RadiusResponse;

/** The answer builders of RadiusVerticle for the verticles written on the reactive API. */
public abstract class RadiusVerticleVersion2 extends AbstractVerticle {

    /** Accounting-Request gets an Accounting-Response, CoA-Request a CoA-NAK, others an Access-Reject. */
    protected RadiusResponse createRejectPacket(final RadiusPacket pack) {
        final RadiusResponse response = switch (pack.getCode()) {
            case 4 -> new AccountingResponse();
            case 43 -> new CoANAK();
            default -> new AccessReject();
        };
        response.setIdentifier(pack.getIdentifier());
        return response;
    }

    /**
     * Picks the class by request code in the same way as createRejectPacket, but with the positive
     * answer: 43 gets CoA-ACK, and 4 still gets Accounting-Response.
     */
    protected RadiusResponse createAcceptPacket(final RadiusPacket request) {
        final RadiusResponse response = switch (request.getCode()) {
            case 4 -> new AccountingResponse();
            case 43 -> new CoAACK();
            default -> new AccessAccept();
        };
        response.setIdentifier(request.getIdentifier());
        return response;
    }

    /**
     * The raw variants ignore the request code and always build an Access-Reject or Access-Accept,
     * passing the identifier and null as the attribute list.
     */
    protected RadiusResponse createRawRejectPacket(final RadiusPacket pack) {
        return new AccessReject(pack.getIdentifier(), null);
    }

    protected RadiusResponse createRawAcceptPacket(final RadiusPacket pack) {
        return new AccessAccept(pack.getIdentifier(), null);
    }
}
