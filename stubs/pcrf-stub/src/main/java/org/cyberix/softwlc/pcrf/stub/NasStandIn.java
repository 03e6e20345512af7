// Stand-in for a BRAS/NAS receiving the PCRF's RADIUS CoA and Disconnect requests (RFC 5176).
package org.cyberix.softwlc.pcrf.stub;

import io.vertx.core.Future;
import io.vertx.core.Vertx;
import io.vertx.core.buffer.Buffer;
import io.vertx.core.datagram.DatagramSocket;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.jradius.dictionary.Attr_AcctSessionId;
import net.jradius.dictionary.vsa_cisco.Attr_CiscoAVPair;
import net.jradius.dictionary.vsa_cyberix.CyberixAttributeDictionaryImpl;
import net.jradius.packet.CoAACK;
import net.jradius.packet.CoANAK;
import net.jradius.packet.CoARequest;
import net.jradius.packet.DisconnectACK;
import net.jradius.packet.DisconnectNAK;
import net.jradius.packet.DisconnectRequest;
import net.jradius.packet.PacketFactory;
import net.jradius.packet.RadiusFormat;
import net.jradius.packet.RadiusPacket;
import net.jradius.packet.RadiusResponse;
import net.jradius.packet.attribute.AttributeFactory;
import net.jradius.packet.attribute.RadiusAttribute;

/**
 * Holds the sessions it serves (by Acct-Session-Id). A Disconnect-Request for one of them ends it
 * and is answered with Disconnect-ACK, a CoA-Request for one of them with CoA-ACK (a session query's
 * ACK carries the session's status, Cisco-AVPair "error=success"); a request for an unknown session
 * gets the NAK. Answers are signed with the shared secret.
 */
public class NasStandIn {
    private static final String SESSION_QUERY = "subscriber:command=session-query";
    private final Vertx vertx;
    private final String secret;
    private final Set<String> sessions = ConcurrentHashMap.newKeySet();
    private DatagramSocket socket;

    public NasStandIn(Vertx vertx, String secret) {
        this.vertx = vertx;
        this.secret = secret;
    }

    public Set<String> sessions() {
        return sessions;
    }

    public Future<DatagramSocket> listen(int port, String host) {
        socket = vertx.createDatagramSocket();
        socket.handler(p -> {
            try {
                RadiusPacket request = PacketFactory.parseUDP(ByteBuffer.wrap(p.data().getBytes()), false);
                RadiusAttribute id = request.getAttributes().get(Attr_AcctSessionId.TYPE);
                String session = id == null ? null : id.getValue().toString();
                RadiusResponse answer;
                if (request instanceof DisconnectRequest) {
                    answer = session != null && sessions.remove(session) ? new DisconnectACK() : new DisconnectNAK();
                } else if (request instanceof CoARequest) {
                    answer = session != null && sessions.contains(session) ? new CoAACK() : new CoANAK();
                    if (answer instanceof CoAACK && request.getAttributes().getAttributeList().stream()
                            .anyMatch(a -> SESSION_QUERY.equals(String.valueOf(a.getValue())))) {
                        answer.addAttribute(new Attr_CiscoAVPair("error=success"));
                    }
                } else {
                    return;
                }
                answer.setIdentifier(request.getIdentifier());
                answer.generateAuthenticator(request.getAuthenticator(), secret);
                ByteBuffer buffer = ByteBuffer.allocate(4096);
                RadiusFormat.getInstance().packPacket(answer, secret, buffer, true);
                socket.send(Buffer.buffer().appendBytes(buffer.array(), 0, buffer.position()), p.sender().port(), p.sender().host());
            } catch (Exception ignored) {
                // not a RADIUS packet: dropped, as a NAS does
            }
        });
        return socket.listen(port, host);
    }

    public Future<Void> close() {
        return socket.close();
    }

    /** NasStandIn [port [secret [session ...]]]: on UDP 127.0.0.1 (default 3799, secret testing123), holding the sessions. */
    public static void main(String[] args) {
        // JRadius brings SLF4J 1.5, older than Vert.x logs through
        System.setProperty("vertx.logger-delegate-factory-class-name", "io.vertx.core.logging.JULLogDelegateFactory");
        AttributeFactory.loadAttributeDictionary(new CyberixAttributeDictionaryImpl());
        NasStandIn nas = new NasStandIn(Vertx.vertx(), args.length > 1 ? args[1] : "testing123");
        nas.sessions().addAll(Arrays.asList(args).subList(Math.min(2, args.length), args.length));
        nas.listen(args.length > 0 ? Integer.parseInt(args[0]) : 3799, "127.0.0.1")
                .onSuccess(s -> System.out.println("NAS stand-in on UDP 127.0.0.1:" + s.localAddress().port()));
    }
}
