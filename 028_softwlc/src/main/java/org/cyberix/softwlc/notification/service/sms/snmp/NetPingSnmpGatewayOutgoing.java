/*
 * Sends each SMS as one SNMPv1 SET request to a gateway device over UDP. The constructor reads
 * host, port, write community and character set from the "netping.conf" gateway entry and opens a
 * listening UDP transport that every later send reuses. sendMessage puts the phone number and text
 * into one string, sends it, and turns each failure stage into an NgwException with a status code.
 * destroyGate closes that transport at shutdown.
 */
package org.cyberix.softwlc.notification.service.sms.snmp;

import com.typesafe.config.Config;

import java.io.IOException;
import java.net.InetAddress;
import java.nio.charset.Charset;
import java.util.concurrent.atomic.AtomicInteger;

import javax.annotation.PreDestroy;

import org.cyberix.softwlc.notification.Message;
import org.cyberix.softwlc.notification.StatusCode;
import org.cyberix.softwlc.notification.exception.NgwException;
import org.cyberix.softwlc.notification.object.Gateway;
import org.cyberix.softwlc.notification.object.GatewayConfigurationHolder;
import org.cyberix.softwlc.notification.service.bean.CodeDetail;
import org.cyberix.softwlc.notification.service.response.ResponseCodeType;
import org.cyberix.softwlc.notification.service.sms.OutgoingSmsGateway;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.snmp4j.CommunityTarget;
import org.snmp4j.PDU;
import org.snmp4j.Snmp;
import org.snmp4j.Target;
import org.snmp4j.event.ResponseEvent;
import org.snmp4j.mp.SnmpConstants;
import org.snmp4j.smi.Integer32;
import org.snmp4j.smi.OID;
import org.snmp4j.smi.OctetString;
import org.snmp4j.smi.UdpAddress;
import org.snmp4j.smi.VariableBinding;
import org.snmp4j.transport.DefaultUdpTransportMapping;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.stereotype.Component;

/**
 * Spring creates this bean only when sms.outgoing.config is exactly "netping.conf", the same key
 * the constructor uses to pick its gateway settings.
 */
@Component
@ConditionalOnProperty(value = "sms.outgoing.config", havingValue = NetPingSnmpGatewayOutgoing.GATEWAY_CONFIG)
public class NetPingSnmpGatewayOutgoing implements OutgoingSmsGateway {

    private final static Logger log = LoggerFactory.getLogger(NetPingSnmpGatewayOutgoing.class);
    public static final String GATEWAY_CONFIG = "netping.conf";

    private final static OID SMS_SEND_OID = new OID(".1.3.6.1.4.1.25728.3800.1.9.0");

    /**
     * Static, so request IDs keep rising across all instances, and getAndIncrement gives
     * concurrent sends distinct IDs.
     */
    private final static AtomicInteger REQUEST_ID = new AtomicInteger(1);

    private final Snmp snmp;

    private final String host;

    private final int port;

    private final Charset encoding;

    private final OctetString writeCommunity;

    /**
     * A missing connection.* key or an unknown charset name throws here, so the bean is never
     * built.
     */
    public NetPingSnmpGatewayOutgoing(GatewayConfigurationHolder configuration) throws IOException {
        Gateway gateway = configuration.getGateway(GATEWAY_CONFIG);

        Config config = gateway.getConfig();
        host = config.getString("connection.host");
        port = config.getInt("connection.port");
        writeCommunity = new OctetString(config.getString("connection.write_community"));
        encoding = Charset.forName(config.getString("connection.encoding"));

        // The transport must listen before sends can receive replies; an IOException here aborts
        // construction.
        DefaultUdpTransportMapping transportMapping = new DefaultUdpTransportMapping();
        transportMapping.listen();
        snmp = new Snmp(transportMapping);
    }

    @Override
    public CodeDetail sendMessage(final Message message) throws NgwException {
        final String phoneNumber = message.getPhone();

        // For phone "+100" and text "Hi" the payload is "[+100] Hi", encoded with the configured
        // charset.
        final byte[] content = String.format("[%s] %s", phoneNumber, message.getText()).getBytes(encoding);

        try {
            // The host is resolved on every send, so an unknown host raises an IOException that
            // the catch below wraps.
            final InetAddress address = InetAddress.getByName(host);
            final Target target = new CommunityTarget(new UdpAddress(address, port), new OctetString(writeCommunity));
            target.setVersion(SnmpConstants.version1);

            final PDU pdu = new PDU();
            pdu.setType(PDU.SET);
            pdu.setRequestID(new Integer32(REQUEST_ID.getAndIncrement()));
            pdu.add(new VariableBinding(SMS_SEND_OID, new OctetString(content)));
            // The gateway name is recorded before sending, so it is set even when the send fails.
            message.setGatewayName(getName());
            // Blocks until a reply arrives or the target's default timeout and retries run out.
            final ResponseEvent response = snmp.send(pdu, target);

            // Checks run in order: no event, transport error, no reply PDU, then an error status
            // from the agent.
            if (response == null) {
                final String errorText = phoneNumber + ". No response from " + host;
                log.error(errorText);

                throw new NgwException(StatusCode.CONNECTION_TIMEOUT, "No response");
            }

            final Exception error = response.getError();

            if (error != null){
                final String errorText = phoneNumber + ". Failed to send SNMP request. " + error;
                log.error(errorText);

                throw new NgwException(StatusCode.FAILED, error.toString(), error);
            }

            // A missing response PDU means the request timed out
            if (response.getResponse() == null) {
                final String errorText = phoneNumber + ". No response from " + host;
                log.error(errorText);

                throw new NgwException(StatusCode.CONNECTION_TIMEOUT, "No response");
            }

            // A non-zero error status means the agent refused the SET, for example because of a
            // wrong community or a wrong type.
            if (response.getResponse().getErrorStatus() != PDU.noError) {
                final String errorText = phoneNumber + ". SNMP error status: " + response.getResponse().getErrorStatusText();
                log.error(errorText);

                throw new NgwException(StatusCode.FAILED, response.getResponse().getErrorStatusText());
            }
            CodeDetail codeDetail = new CodeDetail();
            codeDetail.setCode(ResponseCodeType.OK.getValue());
            codeDetail.setDetail(String.format("%s: send sms on number: %s, text: %s", getName(), phoneNumber, message.getText()));

            return codeDetail;
        } catch (IOException e) {
            // Any other I/O failure is wrapped without a specific status code.
            throw new NgwException(e);
        }
    }

    @Override
    public String getName() {
        return "NetPingSnmpGate";
    }

    @Override
    @PreDestroy
    public void destroyGate() {
        try {
            snmp.close();
        } catch (IOException e) {
            log.error("Failed to close SNMP", e);
        }
    }
}
