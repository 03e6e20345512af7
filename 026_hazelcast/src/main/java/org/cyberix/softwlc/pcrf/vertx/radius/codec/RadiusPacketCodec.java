/*
 * Carries jradius RADIUS packets over the Vert.x event bus by packing each packet to RADIUS bytes
 * behind a length prefix and parsing them again on the other side. Local delivery passes the same
 * packet object through unchanged.
 */
package org.cyberix.softwlc.pcrf.vertx.radius.codec;

import io.vertx.core.buffer.Buffer;
import io.vertx.core.eventbus.MessageCodec;

import java.io.IOException;
import java.nio.ByteBuffer;

import net.jradius.exception.RadiusException;
import net.jradius.packet.PacketFactory;
import net.jradius.packet.RadiusFormat;
import net.jradius.packet.RadiusPacket;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class RadiusPacketCodec implements MessageCodec<RadiusPacket, RadiusPacket> {
    private final RadiusFormat jformat = RadiusFormat.getInstance();
    private final Logger logger = LogManager.getLogger(RadiusPacketCodec.class);

    @Override
    public void encodeToWire(Buffer buffer, RadiusPacket packet) {
        // Packing goes into a fixed 4096-byte heap buffer, so its backing array can be copied out
        // directly after packing.
        ByteBuffer packed = ByteBuffer.allocate(4096);
        try {
            jformat.packPacket(packet, "testing123", packed, true);
            // flip sets the limit to the number of bytes packed, and that count becomes both the
            // length prefix and the copy length.
            packed.flip();
            buffer.appendInt(packed.limit());
            buffer.appendBytes(packed.array(), 0, packed.limit());
        } catch (IOException io1) {
            logger.error("Encode RADIUS to buffer error", io1);
        }
    }

    @Override
    public RadiusPacket decodeFromWire(int pos, Buffer buffer) {
        int length = buffer.getInt(pos);
        pos += 4;
        try {
            // Exactly the prefixed number of bytes is copied out before parsing, so any bytes that
            // follow in the buffer are ignored.
            byte[] bytes = buffer.getBytes(pos, pos + length);
            return PacketFactory.parseUDP(ByteBuffer.wrap(bytes), false);
        } catch (IOException | RadiusException ra) {
            logger.error("Decode buffer to RADIUS error", ra);

        }
        // A parse or I/O failure is logged, and the receiver then gets null.
        return null;
    }

    @Override
    public RadiusPacket transform(RadiusPacket packet) {
        return packet;
    }

    @Override
    public String name() {
        return "radius.packet.codec";
    }

    @Override
    public byte systemCodecID() {
        return -1;
    }
}
