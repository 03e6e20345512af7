/*
 * Talks to an SMG over RADIUS in both directions through one process-wide instance. A Sender asks
 * the SMG to place a call by sending a CoA request that carries the number. A Receiver listens on
 * a UDP port for accounting packets that report finished calls. init must run before executeCall,
 * because it creates both parts from the listen and connection sections of the config, and
 * destroyGate closes them. Each completed call is passed by its dialled number to the incoming
 * event processor of NotificationGw.
 */
package org.cyberix.softwlc.notification.service.call;

import com.typesafe.config.Config;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import net.jradius.client.RadiusClient;
import net.jradius.dictionary.Attr_AcctStatusType;
import net.jradius.dictionary.Attr_AcctTerminateCause;
import net.jradius.dictionary.Attr_CalledStationId;
import net.jradius.dictionary.Attr_CallingStationId;
import net.jradius.exception.RadiusException;
import net.jradius.packet.AccountingRequest;
import net.jradius.packet.CoAACK;
import net.jradius.packet.CoANAK;
import net.jradius.packet.CoARequest;
import net.jradius.packet.CoAResponse;
import net.jradius.packet.PacketFactory;
import net.jradius.packet.RadiusPacket;
import net.jradius.packet.attribute.AttributeFactory;

import org.cyberix.softwlc.notification.exception.NgwException;
import org.cyberix.softwlc.notification.service.NotificationGw;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SmgGateway extends CallGatewayImpl {
    private static final Logger log = LoggerFactory.getLogger(SmgGateway.class);
    /**
     * This singleton is created eagerly and shared by every SmgGatewayWrapper. Its sender and
     * receiver stay null until init succeeds.
     */
    private static final SmgGateway INSTANCE = new SmgGateway();

    private Sender sender;
    private Receiver receiver;

    static {
        // Loads the jradius attribute dictionary once when the class loads, before any packet is
        // built or parsed.
        AttributeFactory.loadAttributeDictionary("net.jradius.dictionary.AttributeDictionaryImpl");
    }

    public static SmgGateway getSmgInstance() {
        return INSTANCE;
    }

    public synchronized void init(Config config) throws NgwException {
        Config listenConfig = config.getConfig("listen");
        Config connectionConfig = config.getConfig("connection");
        String smgHost = connectionConfig.getString("host");
        String smgSecret = connectionConfig.getString("secret");
        int smgPort = connectionConfig.getInt("port");
        int listenPort = listenConfig.getInt("port");
        String listenSecret = listenConfig.getString("secret");

        // If the Receiver cannot bind its port after the Sender was created, destroyGate closes
        // the Sender before the error is rethrown as NgwException. A receiver that is still null
        // is skipped.
        try {
            sender = new Sender(smgHost, smgPort, smgSecret);
            receiver = new Receiver(listenPort, listenSecret);
        } catch (Exception e) {
            destroyGate();
            throw new NgwException("Failed to initialize SMG gate", e);
        }
    }

    @Override
    public String executeCall(String phone) throws NgwException {
        try {
            // Only RadiusException is translated here. The Sender returns the Calling-Station-Id
            // on an ACK and throws on a NAK or on any other reply.
            return sender.callNumber(phone);
        } catch (RadiusException e) {
            throw new NgwException("Failed to execute call", e);
        }
    }

    @Override
    public void destroyGate() {
        if (sender != null) {
            sender.stop();
        }
        if (receiver != null) {
            receiver.stop();
        }
    }

    private static final class Sender {
        private static final int SO_TIMEOUT = 5;

        private final RadiusClient client;

        Sender(String host, int port, String secret) throws IOException {
            client = new RadiusClient(
                    InetAddress.getByName(host),
                    secret,
                    port,
                    port,
                    SO_TIMEOUT);
        }

        String callNumber(String phone) throws RadiusException {
            log.debug("Executing call on number: " + phone);
            CoARequest request = new CoARequest();
            request.addAttribute(new Attr_CalledStationId(phone));
            CoAResponse response = client.changeOfAuth(request, 1);
            if (response instanceof CoAACK) {
                // The Calling-Station-Id value is returned to the caller as the
                // call result.
                return ((String) response.getAttributeValue(Attr_CallingStationId.TYPE));
            } else if (response instanceof CoANAK) {
                // Acct-Terminate-Cause is used here as the error message for a NAK.
                throw new RadiusException(String.valueOf(response.findAttribute(Attr_AcctTerminateCause.TYPE)));
            }

            throw new RadiusException("Unexpected packet received: " + response.getClass().getSimpleName());
        }

        void stop() {
            if (client != null) {
                client.close();
            }
        }
    }

    private static final class Receiver {
        private static final int MAX_PACKET_SIZE = 4096;

        /**
         * The pool has two threads. receiveLoop occupies one of them for the Receiver's whole
         * life, so accounting requests are processed one at a time on the other and queue while it
         * is busy.
         */
        private final ExecutorService executor = Executors.newFixedThreadPool(2);
        private final DatagramSocket socket;
        private final String secret;

        /**
         * stop clears this flag. The loop checks it before each receive, and receivePacket reads
         * it to tell a shutdown close apart from a real socket failure.
         */
        private boolean active;

        Receiver(int port, String secret) throws SocketException {
            socket = new DatagramSocket(port);
            this.secret = secret;
            active = true;
            // The socket constructor binds the port, so a busy port fails construction before the
            // loop is submitted.
            executor.submit(this::receiveLoop);
        }

        void receiveLoop() {
            log.debug("SMG receiver is listening on port " + socket.getLocalPort());
            // One buffer of MAX_PACKET_SIZE bytes is reused for every receive. Each packet is
            // parsed inside receivePacket before the next receive overwrites the buffer.
            DatagramPacket datagram = new DatagramPacket(new byte[MAX_PACKET_SIZE], MAX_PACKET_SIZE);
            while (active) {
                try {
                    RadiusPacket packet = receivePacket(datagram);
                    if (packet instanceof AccountingRequest) {
                        AccountingRequest request = (AccountingRequest) packet;
                        if (request.verifyAuthenticator(secret)) {
                            // Processing runs off the loop thread so the socket keeps being read
                            // while a completion is handled. Any failure during processing is only
                            // logged.
                            executor.submit(() -> {
                                try {
                                    processRequest(request);
                                } catch (Exception e) {
                                    log.error("Failed to process accounting request from SMG", e);
                                }
                            });
                        } else {
                            // This exception is thrown only to reach the catch below, which logs
                            // its message and keeps the loop running. A packet with a bad
                            // authenticator is therefore dropped.
                            throw new RadiusException("Incorrect authenticator for incoming radius packet");
                        }
                    } else {
                        log.error("Unexpected packet received: {}; ignoring", packet.getClass().getSimpleName());
                    }
                } catch (RadiusException e) {
                    log.error(e.getMessage());
                } catch (InterruptedException e) {
                    log.info("Interrupting receive loop");
                    break;
                }
            }
        }

        private RadiusPacket receivePacket(DatagramPacket datagramPacket) throws InterruptedException, RadiusException {
            try {
                socket.receive(datagramPacket);
                log.debug("Packet received");
            } catch (IOException e) {
                // Once stop has cleared active, the exception from the closed socket is expected,
                // so it is not logged as an error.
                if (active) {
                    log.error("Failed to receive packet", e);
                }
                throw new InterruptedException();
            }
            try {
                return PacketFactory.parse(datagramPacket, false);
            } catch (RadiusException e) {
                throw new RadiusException("Received malformed packet");
            }
        }

        void processRequest(AccountingRequest request) {
            final int acctStatusType = request.getAccountingStatusType();

            // Only Stop records are acted on. Any other status type is logged as unexpected.
            if (acctStatusType == Attr_AcctStatusType.Stop.longValue()) {
                // Called-Station-Id is the number that was dialled in executeCall.
                String calledNumber = (String) request.getAttributeValue(Attr_CalledStationId.TYPE);
                if (calledNumber != null) {
                    NotificationGw.getInstance().getIncomingEventProcessor().processCallCompletion(calledNumber);
                } else {
                    log.error("Missing Called-Station-Id attribute in accounting radius packet from SMG");
                }
            } else {
                log.error("Got unexpected Acct-Status-Type in accounting from SMG: " + acctStatusType);
            }
        }

        void stop() {
            // The active check makes a second stop do nothing. Closing the socket unblocks receive
            // on the loop thread. shutdown lets queued processing tasks finish but accepts no new
            // ones.
            if (active) {
                active = false;
                socket.close();
                executor.shutdown();
            }
        }
    }
}
