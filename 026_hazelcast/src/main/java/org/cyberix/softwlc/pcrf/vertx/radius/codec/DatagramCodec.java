/*
 * Bridges UDP datagrams received by Vert.x onto the event bus and turns them into plain JDK
 * datagram packets on the receiving side. Across the wire the sender address, port and payload
 * travel as one flat record, while local delivery copies the payload straight into a new JDK
 * packet.
 */
package org.cyberix.softwlc.pcrf.vertx.radius.codec;

import io.vertx.core.buffer.Buffer;
import io.vertx.core.datagram.DatagramPacket;
import io.vertx.core.eventbus.MessageCodec;

import java.io.IOException;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.UnknownHostException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class DatagramCodec implements MessageCodec<DatagramPacket, java.net.DatagramPacket> {
    private final Logger logger = LogManager.getLogger(DatagramCodec.class);

    @Override
    public void encodeToWire(Buffer buffer, DatagramPacket packet) {
        try {
            // The sender host is resolved back to an address so its raw bytes can be written; if
            // resolution throws, nothing has been appended yet and the error is only logged.
            InetAddress addr = Inet4Address.getByName(packet.sender().host());
            buffer.appendBuffer(Buffer.buffer(addr.getAddress()));
            // The record layout is 4 address bytes, then the port, then the payload length, then
            // the payload; a 20-byte packet from port 1812 adds 4 + 4 + 4 + 20 = 32 bytes.
            buffer.appendInt(packet.sender().port());
            buffer.appendInt(packet.data().length());
            buffer.appendBuffer(packet.data());
        } catch (UnknownHostException e) {
            logger.error("Encode buffer from DatagramPacket error", e);
        }
    }

    @Override
    public java.net.DatagramPacket decodeFromWire(int pos, Buffer buffer) {
        // Fields are read back in the order encodeToWire wrote them, advancing pos by 4 for each
        // fixed-size field.
        byte[] addr = buffer.getBytes(pos, pos + 4); pos += 4;
        int port = buffer.getInt(pos); pos += 4;
        int length = buffer.getInt(pos); pos += 4;
        try {
            // If the address bytes cannot be turned back into an address, the error is logged and
            // the receiver gets null instead of a packet.
            return new java.net.DatagramPacket(buffer.getBytes(pos, pos + length), length, Inet4Address.getByAddress(addr), port);
        } catch (IOException e) {
            logger.error("Decode buffer to DatagramPacket error", e);
            return null;
        }
    }

    @Override
    public java.net.DatagramPacket transform(DatagramPacket packet) {
        try {
            // Local delivery skips the byte layout and copies the whole payload, from offset 0 to
            // its length, into a new JDK packet.
            return new java.net.DatagramPacket(packet.data().getBytes(), 0, packet.data().length(),
                    Inet4Address.getByName(packet.sender().host()), packet.sender().port());
        } catch (IOException e) {
            logger.error("Decode buffer to DatagramPacket error", e);
            return null;
        }
    }

    @Override
    public String name() {
        return "datagram.codec";
    }

    @Override
    public byte systemCodecID() {
        // Returning -1 marks this as a user codec, as Vert.x requires for codecs registered by the
        // application.
        return -1;
    }
}
