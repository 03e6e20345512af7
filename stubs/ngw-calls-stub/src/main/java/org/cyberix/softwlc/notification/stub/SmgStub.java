package org.cyberix.softwlc.notification.stub;

import java.io.Closeable;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.nio.ByteBuffer;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import net.jradius.client.RadiusClient;
import net.jradius.dictionary.Attr_AcctSessionId;
import net.jradius.dictionary.Attr_AcctSessionTime;
import net.jradius.dictionary.Attr_AcctStatusType;
import net.jradius.dictionary.Attr_AcctTerminateCause;
import net.jradius.dictionary.Attr_CalledStationId;
import net.jradius.dictionary.Attr_CallingStationId;
import net.jradius.packet.AccountingRequest;
import net.jradius.packet.CoAACK;
import net.jradius.packet.CoANAK;
import net.jradius.packet.CoARequest;
import net.jradius.packet.PacketFactory;
import net.jradius.packet.RadiusFormat;
import net.jradius.packet.RadiusPacket;
import net.jradius.packet.RadiusResponse;
import net.jradius.packet.attribute.AttributeFactory;

/**
 * Stand-in for the SMG media gateway that the notification gateway dials users through. It answers
 * RADIUS CoA-Requests on 127.0.0.1: a Called-Station-Id of digits (an optional "+" first) is dialled
 * and acknowledged with CoA-ACK carrying the stub's own number as Calling-Station-Id; a request
 * without such a number gets CoA-NAK with Acct-Terminate-Cause User-Error (the reason ngw reads), and one
 * with a wrong authenticator no answer.
 * When a dialled call ends, after callMillis, an Accounting-Request Stop with the called number goes
 * to the accounting listener (the "listen" section of ngw's smg.conf).
 * Arguments: coaPort secret callingNumber accountingHost accountingPort accountingSecret [callMillis],
 * coaPort 0 takes a free port; callMillis defaults to 3000. Prints "SMG <port>" once ready.
 */
public final class SmgStub implements Closeable {

    static {
        AttributeFactory.loadAttributeDictionary("net.jradius.dictionary.AttributeDictionaryImpl");
    }

    private final DatagramSocket socket;
    private final String secret;
    private final String callingNumber;
    private final RadiusClient accounting;
    private final long callMillis;
    private final ScheduledExecutorService calls = Executors.newSingleThreadScheduledExecutor();

    public SmgStub(int port, String secret, String callingNumber, String accountingHost, int accountingPort,
                   String accountingSecret, long callMillis) throws Exception {
        this.socket = new DatagramSocket(port, InetAddress.getLoopbackAddress());
        this.secret = secret;
        this.callingNumber = callingNumber;
        this.accounting = new RadiusClient(InetAddress.getByName(accountingHost), accountingSecret,
                accountingPort, accountingPort, 5);
        this.callMillis = callMillis;
        Thread thread = new Thread(this::serve, "smg-stub");
        thread.setDaemon(true);
        thread.start();
    }

    public int getPort() {
        return socket.getLocalPort();
    }

    private void serve() {
        while (!socket.isClosed()) {
            try {
                DatagramPacket datagram = new DatagramPacket(new byte[4096], 4096);
                socket.receive(datagram);
                RadiusPacket request = PacketFactory.parse(datagram, false);
                if (!(request instanceof CoARequest) || !request.verifyAuthenticator(secret)) {
                    System.err.println("SMG: dropped " + request.getClass().getSimpleName());
                    continue;
                }
                String phone = (String) request.getAttributeValue(Attr_CalledStationId.TYPE);
                RadiusResponse reply;
                if (phone != null && phone.matches("\\+?\\d+")) {
                    reply = new CoAACK();
                    reply.addAttribute(new Attr_CallingStationId(callingNumber));
                    calls.schedule(() -> hangUp(phone), callMillis, TimeUnit.MILLISECONDS);
                } else {
                    reply = new CoANAK();
                    reply.addAttribute(new Attr_AcctTerminateCause(Attr_AcctTerminateCause.UserError));
                }
                reply.setIdentifier(request.getIdentifier());
                reply.generateAuthenticator(request.getAuthenticator(), secret);
                ByteBuffer buffer = ByteBuffer.allocate(4096);
                RadiusFormat.getInstance().packPacket(reply, secret, buffer, true);
                socket.send(new DatagramPacket(buffer.array(), buffer.position(), datagram.getSocketAddress()));
            } catch (SocketException e) {
                return;
            } catch (Exception e) {
                System.err.println("SMG: " + e);
            }
        }
    }

    /**
     * Reports the end of a call the way the SMG does: Accounting Stop with the called number.
     */
    private void hangUp(String phone) {
        AccountingRequest stop = new AccountingRequest();
        stop.addAttribute(new Attr_AcctStatusType(Attr_AcctStatusType.Stop));
        stop.addAttribute(new Attr_AcctSessionId(UUID.randomUUID().toString()));
        stop.addAttribute(new Attr_CalledStationId(phone));
        stop.addAttribute(new Attr_CallingStationId(callingNumber));
        stop.addAttribute(new Attr_AcctSessionTime(callMillis / 1000));
        try {
            accounting.send(stop);
        } catch (Exception e) {
            System.err.println("SMG: accounting failed: " + e);
        }
    }

    @Override
    public void close() {
        socket.close();
        calls.shutdownNow();
        accounting.close();
    }

    public static void main(String[] args) throws Exception {
        SmgStub smg = new SmgStub(Integer.parseInt(args[0]), args[1], args[2], args[3], Integer.parseInt(args[4]),
                args[5], args.length > 6 ? Long.parseLong(args[6]) : 3000);
        System.out.println("SMG " + smg.getPort());
        Runtime.getRuntime().addShutdownHook(new Thread(smg::close));
        Thread.currentThread().join();
    }
}
