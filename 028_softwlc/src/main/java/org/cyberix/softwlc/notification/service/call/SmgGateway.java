/*
 * Places outgoing calls through SMG over RADIUS and listens for the accounting packets SMG sends
 * about finished calls. The constructor reads the connection and listen settings from the gateway
 * config, then opens a RADIUS client and a UDP socket whose receive loop runs on a background
 * thread. executeCall sends a Change-of-Authorization request carrying the number and returns the
 * Calling-Station-Id from the ACK. Each incoming Accounting-Stop passes its Called-Station-Id to
 * the event processor's processCallCompletion. Every outcome is counted in SmgGatewayMetrics, and
 * destroyGate closes both sides at shutdown.
 */
package org.cyberix.softwlc.notification.service.call;

import com.typesafe.config.Config;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketAddress;
import java.net.SocketException;
import java.util.Objects;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;

import javax.annotation.PreDestroy;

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
import org.cyberix.softwlc.notification.object.Gateway;
import org.cyberix.softwlc.notification.object.GatewayConfigurationHolder;
import org.cyberix.softwlc.notification.service.call.smg.SmgRadiusException;
import org.cyberix.softwlc.notification.service.metrics.gateway.SmgGatewayMetrics;
import org.cyberix.softwlc.notification.service.object.event.IncomingEventProcessor;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.stereotype.Component;

/**
 * Outgoing call gateway to SMG
 */
@Component
@ConditionalOnProperty(value = "call.outgoing.config", havingValue = SmgGateway.GATEWAY_CONFIG)
public class SmgGateway extends OutgoingCallGatewayImpl {

    private static final Logger log = LoggerFactory.getLogger(SmgGateway.class);

    /**
     * Serves both as the property value that enables this bean and as the key for looking up its
     * gateway settings.
     */
    public static final String GATEWAY_CONFIG = "smg.conf";

    static {
        // Runs once when the class is initialized, so jradius knows the attribute types before any
        // packet is built or parsed.
        AttributeFactory.loadAttributeDictionary("net.jradius.dictionary.AttributeDictionaryImpl");
    }

    private final Sender sender;
    private final Receiver receiver;
    private final SmgGatewayMetrics metrics;

    public SmgGateway(GatewayConfigurationHolder holder,
                      IncomingEventProcessor eventProcessor,
                      SmgGatewayMetrics metrics) throws NgwException {
        Gateway gateway = holder.getGateway(GATEWAY_CONFIG);
        Config config = gateway.getConfig();
        Config listenConfig = config.getConfig("listen");
        Config connectionConfig = config.getConfig("connection");

        String smgHost = connectionConfig.getString("host");
        String smgSecret = connectionConfig.getString("secret");
        int smgPort = connectionConfig.getInt("port");

        int listenPort = listenConfig.getInt("port");
        String listenSecret = listenConfig.getString("secret");

        this.metrics = metrics;

        try {
            this.sender = new Sender(smgHost, smgPort, smgSecret, metrics);
            this.receiver = new Receiver(listenPort, listenSecret, eventProcessor::processCallCompletion, metrics);
        } catch (Exception e) {
            // If the Receiver fails, this closes the already created Sender. If the Sender itself
            // fails, both fields are still null and nothing is closed.
            destroyGate();
            throw new NgwException("Failed to initialize SMG gate", e);
        }
    }

    @Override
    public String executeCall(String phone) throws NgwException {
        try {
            return sender.callNumber(phone);
        } catch (SmgRadiusException e) {
            // metric added in sender
            throw new NgwException("Failed to execute call", e);
        } catch (RadiusException e) {
            // RADIUS failures other than SmgRadiusException get no metric in the sender, so they
            // are counted here.
            metrics.meterSendUnknownRadiusError();
            throw new NgwException("Failed to execute call", e);
        }
    }

    @Override
    @PreDestroy
    public void destroyGate() {
        // The null checks are needed because the constructor can call destroyGate before either
        // field is assigned.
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
        private final SmgGatewayMetrics metrics;

        Sender(String host, int port, String secret, SmgGatewayMetrics metrics) throws IOException {
            this.metrics = metrics;
            // The single configured port is given as both the authentication port and the
            // accounting port.
            this.client = new RadiusClient(InetAddress.getByName(host), secret, port, port, SO_TIMEOUT);
        }

        /**
         * Send CoA request to SMG for
         * executing call on number.
         * Returns CLID of caller
         *
         * @param phone phone number to call
         * @return CLID of caller
         * @throws RadiusException Any radius exception
         */
        String callNumber(String phone) throws RadiusException {
            log.debug("Executing call on number: " + phone);

            CoARequest request = new CoARequest();
            request.addAttribute(new Attr_CalledStationId(phone));

            // Blocks until SMG replies or the client gives up; a failure propagates as a
            // RadiusException to executeCall.
            CoAResponse response = client.changeOfAuth(request, 1);

            if (response instanceof CoAACK) {
                metrics.meterSendCoACK();
                // On ACK the Calling-Station-Id value is returned as the caller's CLID; it may be
                // null if the attribute is absent.
                return (String) response.getAttributeValue(Attr_CallingStationId.TYPE);
            } else if (response instanceof CoANAK) {
                metrics.meterSendCoANAK();
                // Acct-Terminate-Cause (an integer) of the NAK names the error passed to the exception.
                throw new SmgRadiusException(Objects.toString(response.findAttribute(Attr_AcctTerminateCause.TYPE), null));
            } else {
                // Reached for any reply that is neither ACK nor NAK; its class name goes into the
                // exception message.
                metrics.meterSendUnexpectedPacket();
                throw new SmgRadiusException("Unexpected packet received: " + response.getClass().getSimpleName());
            }
        }

        void stop() {
            if (client != null) client.close();
        }
    }

    static class Receiver {

        private static final int MAX_PACKET_SIZE = 4096; // "Maximum value is 4096" per specs

        /**
         * One of the two threads runs receiveLoop for the Receiver's whole life, so processRequest
         * tasks run one at a time on the other thread and extra tasks wait in the queue.
         */
        private final ExecutorService executor = Executors.newFixedThreadPool(2);
        private final DatagramSocket socket;
        private final String secret;
        private final Consumer<String> callback;
        private final SmgGatewayMetrics metrics;
        /**
         * Volatile so that stop(), called on another thread, is seen by the loop. The flag is
         * checked only between packets; closing the socket is what unblocks a pending receive.
         */
        private volatile boolean active;

        Receiver(int port, String secret, Consumer<String> callback,
                 SmgGatewayMetrics metrics) throws SocketException {
            this.socket = new DatagramSocket(port);
            this.secret = secret;
            this.callback = callback;
            this.metrics = metrics;
            this.active = true;
            // The socket is already bound here, so packets that arrive before the loop starts wait
            // in the socket buffer.
            this.executor.submit(this::receiveLoop);
        }

        void receiveLoop() {
            log.debug("SMG receiver is listening on port " + socket.getLocalPort());

            while (active) {
                try {
                    DatagramPacket datagram = receivePacket();
                    RadiusPacket packet = parsePacket(datagram);

                    if (!(packet instanceof AccountingRequest)) {
                        metrics.meterReceivedUnexpectedPacket();
                        log.error("Ignore unexpected packet received");
                        continue;
                    }
                    AccountingRequest request = (AccountingRequest) packet;
                    // Checked against the listen secret. A mismatch is counted and thrown, then
                    // logged by the RadiusException catch below, and the loop keeps running.
                    if (!request.verifyAuthenticator(secret)) {
                        metrics.meterReceivedIncorrectAuthenticator();
                        throw new RadiusException("Incorrect authenticator for incoming radius packet");
                    }

                    // Processing is moved off the loop thread so the next receive starts at once.
                    // Exceptions are logged inside the task because submit would otherwise hold
                    // them unseen in the returned Future.
                    executor.submit(() -> {
                        try {
                            processRequest(request);
                        } catch (Exception e) {
                            log.error("Failed to process accounting request from SMG", e);
                        }
                    });

                } catch (InterruptedException e) {
                    log.info("Interrupting receive loop");
                    // This is the only way out of the loop other than active turning false; the
                    // loop is never restarted.
                    break;
                } catch (RadiusException e) {
                    log.error(e.getMessage());
                } catch (Exception e) {
                    log.error("System error", e);
                }
            }
        }

        public DatagramPacket receivePacket() throws InterruptedException {
            try {
                // A fresh buffer is used for each packet. Java truncates any datagram longer than
                // 4096 bytes to fit the buffer.
                DatagramPacket datagram = new DatagramPacket(new byte[MAX_PACKET_SIZE], MAX_PACKET_SIZE);
                socket.receive(datagram);
                log.debug("Packet received");
                return datagram;
            } catch (IOException e) {
                metrics.meterFailedToReceiveDatagram();
                // After stop() closes the socket, receive throws. The metric is still counted, but
                // active is false by then, so the expected error is not logged.
                if (active) {
                    log.error("Failed to receive packet", e);
                }
                // Any I/O failure, not only the one caused by shutdown, ends reception for good.
                throw new InterruptedException(); // stops the receive loop
            }
        }

        public RadiusPacket parsePacket(DatagramPacket datagram) throws RadiusException {
            try {
                return PacketFactory.parse(datagram, false);
            } catch (RadiusException e) {
                metrics.meterReceivedMalformedPacket();
                // The parser's original exception is replaced, so only this message and the metric
                // remain.
                throw new RadiusException("Received malformed packet");
            }
        }

        void processRequest(AccountingRequest request) {
            int acctStatusType = request.getAccountingStatusType();
            // Only Stop packets carry a completed call; Start, Interim and other types are counted
            // and logged as unexpected.
            if (acctStatusType == Attr_AcctStatusType.Stop.longValue()) {
                // Called-Station-Id is read as the called number and handed to the callback.
                String calledNumber = (String) request.getAttributeValue(Attr_CalledStationId.TYPE);
                if (calledNumber != null) {
                    metrics.meterReceivedSuccessPacket();
                    // Runs processCallCompletion on the executor's worker thread, not on the loop
                    // thread.
                    callback.accept(calledNumber);
                } else {
                    metrics.meterReceivedMissingNumber();
                    log.error("Missing Called-Station-Id attribute in accounting radius packet from SMG");
                }
            } else {
                metrics.meterReceivedNotAccountingStop();
                log.error("Got unexpected Acct-Status-Type in accounting from SMG: " + acctStatusType);
            }
        }

        void stop() {
            // The active guard makes stop() idempotent; a second call does nothing.
            if (active) {
                active = false;
                socket.close();
                // shutdown does not interrupt running tasks: tasks already submitted still run,
                // and later submits are rejected.
                executor.shutdown(); // we can stop using executor during socket closing without waiting Receiver.parsePacket unblocking
            }

        }

        public int getLocalPort() {
            return socket.getLocalPort();
        }

        public SocketAddress getLocalAddress() {
            return socket.getLocalSocketAddress();
        }
    }
}
