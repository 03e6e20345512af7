package org.cyberix.softwlc.pcrf.vertx.radius;

import io.vertx.core.eventbus.DeliveryOptions;

/** Event-bus delivery options that carry RADIUS packets and datagrams with their codecs. */
public final class VertxRadiusC {

    public static final DeliveryOptions RADIUS_DELIV = new DeliveryOptions().setCodecName("radius.packet.codec");
    public static final DeliveryOptions DATAGRAM_DELIV = new DeliveryOptions().setCodecName("datagram.codec");

    private VertxRadiusC() {
    }
}
