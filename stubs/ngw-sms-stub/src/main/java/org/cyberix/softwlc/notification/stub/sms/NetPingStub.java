package org.cyberix.softwlc.notification.stub.sms;

import java.io.Closeable;
import java.io.IOException;
import java.net.InetAddress;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.snmp4j.CommandResponder;
import org.snmp4j.CommandResponderEvent;
import org.snmp4j.PDU;
import org.snmp4j.Snmp;
import org.snmp4j.mp.StatusInformation;
import org.snmp4j.smi.OID;
import org.snmp4j.smi.OctetString;
import org.snmp4j.smi.UdpAddress;
import org.snmp4j.smi.VariableBinding;
import org.snmp4j.transport.DefaultUdpTransportMapping;

/**
 * Stand-in for a NetPing device with a GSM modem (netping.conf): an SNMP v1/v2c agent (snmp4j) on
 * UDP 127.0.0.1. A SET of the SMS-send object .1.3.6.1.4.1.25728.3800.1.9.0 with the write
 * community and the value "[phone] text" sends that SMS; a wrong community gets no answer, as
 * on the device. Arguments: [port [community [charset]]], defaults 1161, private, UTF-8 (0 takes a
 * free port); it prints "SNMP &lt;port&gt;".
 */
public final class NetPingStub implements CommandResponder, Closeable {
    static final OID SMS_SEND = new OID("1.3.6.1.4.1.25728.3800.1.9.0");
    private static final Pattern COMMAND = Pattern.compile("\\[(\\+?\\d+)] (.*)", Pattern.DOTALL);

    private final DefaultUdpTransportMapping transport;
    private final Snmp snmp;
    private final Charset charset;
    private final List<Sms> received = new CopyOnWriteArrayList<>();
    private volatile String community;

    public NetPingStub(int port, String community, Charset charset) throws IOException {
        this.community = community;
        this.charset = charset;
        transport = new DefaultUdpTransportMapping(new UdpAddress(InetAddress.getLoopbackAddress(), port));
        snmp = new Snmp(transport);
        snmp.addCommandResponder(this);
        snmp.listen();
    }

    public int getPort() {
        return transport.getListenAddress().getPort();
    }

    public List<Sms> received() {
        return received;
    }

    /**
     * Changes the write community, as a device's administrator does.
     */
    public void setCommunity(String community) {
        this.community = community;
    }

    @Override
    public void processPdu(CommandResponderEvent event) {
        PDU request = event.getPDU();
        // Any request other than a SET, such as a GET of this same object, gets no answer here at
        // all, whereas an SNMP agent answers read requests with a response PDU.
        if (request == null || request.getType() != PDU.SET
                || !community.equals(new String(event.getSecurityName(), StandardCharsets.UTF_8))) {
            return;
        }
        PDU response = (PDU) request.clone();
        response.setType(PDU.RESPONSE);
        List<? extends VariableBinding> bindings = request.getVariableBindings();
        for (int i = 0; i < bindings.size(); i++) {
            VariableBinding binding = bindings.get(i);
            Matcher command = binding.getVariable() instanceof OctetString
                    ? COMMAND.matcher(new String(((OctetString) binding.getVariable()).getValue(), charset)) : null;
            if (!SMS_SEND.equals(binding.getOid())) {
                response.setErrorStatus(PDU.noSuchName);
                response.setErrorIndex(i + 1);
            } else if (command == null || !command.matches()) {
                response.setErrorStatus(PDU.badValue);
                response.setErrorIndex(i + 1);
            } else {
                received.add(new Sms("netping", command.group(1), command.group(2)));
                System.out.println("SMS netping " + command.group(1) + " " + command.group(2));
            }
        }
        try {
            event.getMessageDispatcher().returnResponsePdu(event.getMessageProcessingModel(), event.getSecurityModel(),
                    event.getSecurityName(), event.getSecurityLevel(), response, event.getMaxSizeResponsePDU(),
                    event.getStateReference(), new StatusInformation());
            event.setProcessed(true);
        } catch (Exception e) {
            System.err.println("NetPing stub: " + e);
        }
    }

    @Override
    public void close() throws IOException {
        snmp.close();
    }

    public static void main(String[] args) throws Exception {
        NetPingStub stub = new NetPingStub(args.length > 0 ? Integer.parseInt(args[0]) : 1161,
                args.length > 1 ? args[1] : "private", Charset.forName(args.length > 2 ? args[2] : "UTF-8"));
        System.out.println("SNMP " + stub.getPort());
        Thread.currentThread().join();
    }
}
