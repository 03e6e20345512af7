/*
 * Accepts caller numbers from an SBC over RADIUS accounting and turns each one into an
 * incoming-call event. The constructor reads the port, shared secret, prefix and number list from
 * the gateway configuration, checks the secret and prefix, and then starts an SbcRadiusReceiver.
 * The receiver's thread calls incomingCall for every number it extracts, and incomingCall
 * normalizes the number and passes it to the event processor. The receiver stops when the bean is
 * destroyed.
 */
package org.cyberix.softwlc.notification.service.call.sbc;

import com.typesafe.config.Config;

import java.net.SocketException;
import java.util.List;

import javax.annotation.PreDestroy;

import org.apache.commons.lang3.StringUtils;
import org.cyberix.softwlc.notification.exception.NgwException;
import org.cyberix.softwlc.notification.object.Gateway;
import org.cyberix.softwlc.notification.object.GatewayConfigurationHolder;
import org.cyberix.softwlc.notification.service.IncomingCallGateway;
import org.cyberix.softwlc.notification.service.metrics.gateway.SbcGatewayMetrics;
import org.cyberix.softwlc.notification.service.object.event.IncomingEventProcessor;
import org.cyberix.softwlc.notification.service.tools.PhoneNumberNormalizer;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.stereotype.Component;

/**
 * Incoming call handler for SBC
 */
@Component
@ConditionalOnProperty(value = "call.incoming.config", havingValue = SbcGateway.GATEWAY_CONFIG)
public class SbcGateway implements IncomingCallGateway {

    /**
     * The bean is created only when the property call.incoming.config has this value, and the same
     * value selects this gateway's entry from the configuration holder.
     */
    public static final String GATEWAY_CONFIG = "sbc.conf";

    private final SbcRadiusReceiver receiver;
    private final IncomingEventProcessor eventProcessor;
    private final List<String> numbersForIncomingCalls;

    public SbcGateway(IncomingEventProcessor eventProcessor,
                      GatewayConfigurationHolder holder,
                      SbcGatewayMetrics metrics) throws NgwException {
        Gateway gateway = holder.getGateway(GATEWAY_CONFIG);
        Config config = gateway.getConfig();
        Config connection = config.getConfig("connection");
        Config common = config.getConfig("common");

        // Typesafe Config throws if a key is missing or has the wrong type, so a bad configuration
        // stops construction before any socket is opened.
        int port = connection.getInt("port");
        String secret = connection.getString("secret");
        this.numbersForIncomingCalls = common.getStringList("incoming_call_numbers");

        // A null or empty secret is rejected because the receiver uses it both to check request
        // authenticators and to sign replies.
        if (StringUtils.isEmpty(secret)) {
            throw new NgwException("RADIUS shared secret is not specified");
        }
        String prefix = common.getString("prefix");
        // An empty prefix is allowed; otherwise it must be all digits, so "8" passes while "+7"
        // fails.
        if (!prefix.isEmpty() && !StringUtils.isNumeric(prefix)) {
            throw new NgwException("Phone number prefix must be numeric: " + prefix);
        }

        // Because of this method reference, incomingCall runs on the receiver's own thread and not
        // on the thread that builds the bean.
        this.receiver = new SbcRadiusReceiver(port, secret, this::incomingCall, metrics);
        try {
            this.receiver.start();
        } catch (SocketException e) {
            // A failure to bind the UDP port becomes an NgwException, so the bean cannot be
            // created.
            throw new NgwException(e);
        }
        this.eventProcessor = eventProcessor;
    }

    @PreDestroy
    public void close() {
        try {
            // By the time stop returns, the socket is closed and the thread has been interrupted;
            // an interruption during the join is ignored.
            receiver.stop();
        } catch (InterruptedException ignored) {
        }
    }

    @Override
    public List<String> getNumbersForIncomingCalls() {
        return numbersForIncomingCalls;
    }

    /**
     * Runs once for every Start or Stop accounting record that has a usable Calling-Station-Id.
     */
    private void incomingCall(String rawPhone) {
        String phone = PhoneNumberNormalizer.normalize(rawPhone);
        eventProcessor.processIncomingCall(phone);
    }
}
