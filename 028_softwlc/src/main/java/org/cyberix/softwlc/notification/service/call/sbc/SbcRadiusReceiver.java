/*
 * Listens on a UDP port for RADIUS Accounting-Request packets and sends a signed
 * Accounting-Response for each one it accepts. start opens the socket and runs receiveLoop on a
 * single thread, which handles one packet at a time until stop clears the active flag and closes
 * the socket. For each packet the loop parses it, skips packets that are not accounting requests,
 * checks the request authenticator against the shared secret, passes the caller number from a
 * Start or Stop record to the callback, and then replies. Each packet that is not skipped adds one
 * success or one failure to the metrics.
 */
package org.cyberix.softwlc.notification.service.call.sbc;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketAddress;
import java.net.SocketException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;
import java.util.function.Consumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.annotation.Nullable;

import net.jradius.dictionary.Attr_AcctStatusType;
import net.jradius.dictionary.Attr_CallingStationId;
import net.jradius.dictionary.Attr_MessageAuthenticator;
import net.jradius.packet.AccountingRequest;
import net.jradius.packet.AccountingResponse;
import net.jradius.packet.PacketFactory;
import net.jradius.packet.RadiusFormat;
import net.jradius.packet.RadiusPacket;
import net.jradius.packet.attribute.AttributeFactory;
import net.jradius.util.MessageAuthenticator;

import org.apache.commons.lang3.ObjectUtils;
import org.cyberix.softwlc.notification.service.metrics.gateway.SbcGatewayMetrics;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Accounting packet receiver
 */
public class SbcRadiusReceiver {

    private static final Logger log = LoggerFactory.getLogger(SbcRadiusReceiver.class);
    // Размер пакета, который точно хватит
    private static final int MAX_PACKET_SIZE = 4096;
    /**
     * Standard RADIUS header: one byte code, one byte identifier, a two-byte length, then a
     * 16-byte authenticator starting at byte 4, for 20 bytes in total.
     */
    private static final int RADIUS_HEADER_LENGTH = 20;
    private static final int AUTHENTICATOR_OFFSET = 4;
    private static final int AUTHENTICATOR_LENGTH = 16;

    /**
     * Known formats for Calling-Station-Id attribute
     */
    private static final List<Pattern> PHONE_PATTERNS = Arrays.asList(
            // SIP URI with an optional display name: "<number>" <sip:<number>@<host>:<port>;user=phone>
            Pattern.compile("(?:\"?.*?\"?\\s?)?<sip:(\\+?\\d+)(?:;.+?)?@.+?>.*"),
            // Plain digits
            Pattern.compile("(\\d+)")
    );

    static {
        // Подключение всех зависимостей JRadius
        AttributeFactory.loadAttributeDictionary("net.jradius.dictionary.AttributeDictionaryImpl");
    }

    private final String secret;
    private final int port;
    private final Consumer<String> callback;
    /**
     * Volatile because stop writes it from another thread while receiveLoop reads it on every
     * pass.
     */
    private volatile boolean active;
    private Thread thread;
    private DatagramSocket socket;
    private final SbcGatewayMetrics metrics;

    public SbcRadiusReceiver(int port, String secret, Consumer<String> callback, SbcGatewayMetrics metrics) {
        this.port = port;
        this.secret = secret;
        this.callback = callback;
        this.metrics = metrics;
    }

    /**
     * Extract phone number from Calling-Station-Id attribute
     * @param callingStationId Calling-Station-Id
     * @return Phone
     */
    @Nullable
    public static String extractPhoneNumber(String callingStationId) {
        // Patterns are tried in order and each must match the whole string. For example, "\"100\"
        // <sip:+79001234567@host:5060;user=phone>" yields "+79001234567", "79001234567" yields
        // itself through the digits pattern, and "+79001234567" without a SIP wrapper matches
        // neither and returns null.
        for (Pattern pattern : PHONE_PATTERNS) {
            Matcher phoneMatcher = pattern.matcher(callingStationId);
            if (phoneMatcher.matches()) {
                return phoneMatcher.group(1);
            }
        }
        return null;
    }

    public void start() throws SocketException {
        // The socket is created before active is set, so if binding fails the receiver stays
        // inactive and start can be called again.
        if (active) {
            throw new IllegalStateException("Already started");
        }
        this.socket = new DatagramSocket(port);
        this.thread = new Thread(this::receiveLoop, getClass().getSimpleName());
        this.active = true;
        thread.start();
    }

    public void stop() throws InterruptedException {
        if (active) {
            // active is cleared before the socket is closed so that the exception this raises in
            // the blocked receive is not logged as an error, and the loop then ends; join waits
            // for it to finish.
            this.active = false;
            socket.close();
            socket = null;
            thread.interrupt();
            thread.join();
            thread = null;
        }
    }

    public DatagramPacket receive() {
        // A new 4096-byte buffer is used for each datagram. If receive fails, the packet is
        // returned with no address, so the loop's address lookup throws and the pass counts as a
        // failure.
        DatagramPacket reqPacket = new DatagramPacket(new byte[MAX_PACKET_SIZE], MAX_PACKET_SIZE);
        try {
            socket.receive(reqPacket);
        } catch (Exception e) {
            if (active) {
                log.error("Failed to receive packet", e);
            }
        }
        return reqPacket;
    }

    public AccountingRequest parseAccounting(DatagramPacket reqPacket) throws Exception {
        RadiusPacket radiusPacket = PacketFactory.parse(reqPacket, false);
        if (radiusPacket instanceof AccountingRequest) {
            return (AccountingRequest) radiusPacket;
        } else {
            log.warn("Received unexpected packet from {}: {}",
                    reqPacket.getAddress().getHostAddress(),
                    radiusPacket.getClass().getSimpleName());
            // For a packet that is not an accounting request, the caller gets null and moves on
            // without replying or touching the metrics.
            return null;
        }
    }

    private void receiveLoop() {
        while (active) {
            DatagramPacket reqPacket = receive();
            // Set before the try block so that the failure log has a value when the address itself
            // cannot be read.
            String from = "unknown";
            try {
                from = Optional.ofNullable(reqPacket)
                        .map(DatagramPacket::getAddress)
                        .map(InetAddress::getHostAddress)
                        .orElseThrow(() -> new Exception("HostAddress not found"));
                // The sender's address and port are saved now because reqPacket is replaced by the
                // reply datagram further down.
                SocketAddress replyAddr = Optional.of(reqPacket)
                        .map(DatagramPacket::getSocketAddress)
                        .orElseThrow(() -> new Exception("SocketAddress not found"));
                AccountingRequest request = parseAccounting(reqPacket);
                if (request == null) {
                    continue;
                }
                // The check runs on the raw datagram bytes after parsing; a packet that fails it
                // gets no reply and counts as a failure.
                if (!hasValidRequestAuthenticator(reqPacket)) {
                    throw new Exception("Invalid Request Authenticator");
                }

                // The callback runs on this thread before the reply is sent, so a slow callback
                // delays the acknowledgement and every packet behind it.
                processRequest(request);

                AccountingResponse reply = new AccountingResponse();
                reply.setIdentifier(request.getIdentifier());

                // The reply carries a Message-Authenticator only when the request carried one.
                if (request.getAttributeValue(Attr_MessageAuthenticator.TYPE) != null) {
                    MessageAuthenticator.generateResponseMessageAuthenticator(request, reply, secret);
                }
                reply.generateAuthenticator(request.getAuthenticator(), secret);

                ByteBuffer buffer = ByteBuffer.allocate(MAX_PACKET_SIZE);
                RadiusFormat.getInstance().packPacket(reply, secret, buffer, true);
                // buffer.position() is the number of bytes packPacket wrote, so the datagram holds
                // only the packed reply and not the whole 4096-byte array.
                reqPacket = new DatagramPacket(buffer.array(), buffer.position());
                reqPacket.setSocketAddress(replyAddr);
                socket.send(reqPacket);

                // Counted only after the send succeeds; any exception earlier in the pass,
                // including from send, counts one failure and logs only its message.
                metrics.countSuccess();
            } catch (Exception e) {
                metrics.countFailure();
                log.warn("Error while process packet from {}: {}", from, e.getMessage());
            }
        }
    }

    /**
     * Recomputes the accounting request authenticator as MD5 of the first 4 header bytes, 16 zero
     * bytes, the attributes and the secret, then compares it with bytes 4 to 19 of the packet.
     */
    private boolean hasValidRequestAuthenticator(DatagramPacket packet) throws Exception {
        byte[] data = packet.getData();
        int offset = packet.getOffset();
        int length = packet.getLength();
        if (length < RADIUS_HEADER_LENGTH) {
            return false;
        }
        // The length field is big-endian in bytes 2 and 3; for example, 0x00 0x2C gives 44, which
        // means 24 bytes of attributes. Bytes past the declared length are ignored, and a declared
        // length larger than the datagram is rejected.
        int declaredLength = ((data[offset + 2] & 0xff) << 8) | (data[offset + 3] & 0xff);
        if (declaredLength < RADIUS_HEADER_LENGTH || declaredLength > length) {
            return false;
        }
        MessageDigest md5 = MessageDigest.getInstance("MD5");
        md5.update(data, offset, AUTHENTICATOR_OFFSET);
        md5.update(new byte[AUTHENTICATOR_LENGTH]);
        md5.update(data, offset + RADIUS_HEADER_LENGTH, declaredLength - RADIUS_HEADER_LENGTH);
        md5.update(secret.getBytes(StandardCharsets.UTF_8));
        byte[] expected = md5.digest();
        byte[] received = Arrays.copyOfRange(data, offset + AUTHENTICATOR_OFFSET,
                offset + AUTHENTICATOR_OFFSET + AUTHENTICATOR_LENGTH);
        return MessageDigest.isEqual(expected, received);
    }

    private void processRequest(AccountingRequest request) {
        // A missing Acct-Status-Type becomes 0, which is neither Start nor Stop, so such a packet
        // is still acknowledged but never reaches the callback.
        long acctStatusType = ObjectUtils.defaultIfNull((Long) request.getAttributeValue(Attr_AcctStatusType.TYPE), 0L);
        if (acctStatusType != Attr_AcctStatusType.Start.longValue()
                && acctStatusType != Attr_AcctStatusType.Stop.longValue()) {
            // Only Start and Stop records are handled
            return;
        }
        String callingStationId = (String) request.getAttributeValue(Attr_CallingStationId.TYPE);
        if (callingStationId == null) {
            log.warn("Received packet without Calling-Station-Id (ID: {})", request.getIdentifier());
            // A record with no Calling-Station-Id is logged and still acknowledged by the loop.
            return;
        }
        String phone = extractPhoneNumber(callingStationId);
        if (phone != null) {
            log.debug("Got a call from {}", phone);
            callback.accept(phone);
        } else {
            log.warn("Could not extract phone from Calling-Station-Id. Request: \"{}\"", request.getAttributes());
        }
    }

    public int getPort() {
        if (!active) {
            throw new IllegalStateException("not started");
        }
        // Returns the port the socket is actually bound to; with a configured port of 0 this is
        // the one the OS chose.
        return socket.getLocalPort();
    }

    public boolean isAlive() {
        // Returns false before start and after stop, since stop sets thread to null.
        return Optional.ofNullable(thread).map(Thread::isAlive).orElse(false);
    }
}
