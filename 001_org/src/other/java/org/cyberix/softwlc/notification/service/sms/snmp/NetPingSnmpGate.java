/*
 * Sends an SMS through a NetPing device by writing one SNMPv1 SET whose single variable holds
 * "[phone] text" in the configured charset. The constructor reads host, port, write community and
 * charset from the "connection" section and opens one UDP transport, which the Snmp instance keeps
 * until destroyGate closes it. Each send calls DbTools.beforeSend, then maps a missing response, a
 * transport error or a non-noError SNMP status to DbTools.onError plus an NgwException. Only a
 * clean response leads to afterSend and SUCCESS. Request ids come from a static counter shared by
 * all instances.
 */
package org.cyberix.softwlc.notification.service.sms.snmp;

import com.typesafe.config.Config;

import java.io.IOException;
import java.net.InetAddress;
import java.nio.charset.Charset;
import java.util.concurrent.atomic.AtomicInteger;

import org.cyberix.softwlc.notification.Message;
import org.cyberix.softwlc.notification.StatusCode;
import org.cyberix.softwlc.notification.exception.NgwException;
import org.cyberix.softwlc.notification.service.bean.CodeDetail;
import org.cyberix.softwlc.notification.service.db.DbTools;
import org.cyberix.softwlc.notification.service.sms.SmsGateImpl;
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

/**
 * Сервисная группа для работы с netPing по протоколу SNMP
 * В netPing: для отправки SNMP запросов включить в разделе SNMP
 *            Write community из конфигурации
 */

public class NetPingSnmpGate extends SmsGateImpl {
    private static final Logger log = LoggerFactory.getLogger(NetPingSnmpGate.class);

    /** Адрес в иерархии OID для отсылки сообщения */
    private static final OID SMS_SEND_OID = new OID(".1.3.6.1.4.1.25728.3800.1.9.0");

    /** Номер запроса, увеличивается с каждым новым запросом */
    private static final AtomicInteger REQUEST_ID = new AtomicInteger(1);

    /**
     * One session serves every send of this gate; it is opened in the constructor and released
     * only by destroyGate.
     */
    private final Snmp snmp;

    private final String host;
    private final int port;
    private final Charset encoding;
    private final OctetString writeCommunity;

    /**
     * Конструктор
     */
    public NetPingSnmpGate(Config config) {
        // A missing key or an unknown charset name makes the constructor throw, so no gate is
        // created.
        Config connection = config.getConfig("connection");
        host = connection.getString("host");
        port = connection.getInt("port");
        writeCommunity = new OctetString(connection.getString("write_community"));
        encoding = Charset.forName(connection.getString("encoding"));

        try {
            DefaultUdpTransportMapping transportMapping = new DefaultUdpTransportMapping();
            // Starts listening so that responses to the SET requests can be received on this
            // transport.
            transportMapping.listen();

            snmp = new Snmp(transportMapping);
        } catch (IOException e) {
            // Wrapped as unchecked because the constructor declares no checked exceptions; gate
            // creation then fails.
            throw new RuntimeException(e);
        }

        setName("NetPingSnmpGate");
    }

    /**
     * Отправка SMS
     *
     * @param message сообщение
     * @throws NgwException исключение
     */
    @Override
    public CodeDetail sendTextSms(Message message) throws NgwException {
        // The phone is also embedded in the payload, so phone 79001234567 with text "Hi" is sent
        // as the bytes of "[79001234567] Hi".
        String phoneNumber = message.getPhone();

        // Формируем сообщение в соответствии с кодировкой
        byte[] content = String.format("[%s] %s", phoneNumber, message.getText()).getBytes(encoding);

        try {
            // Создаем Target
            InetAddress address = InetAddress.getByName(host);
            Target target = new CommunityTarget(new UdpAddress(address, port), new OctetString(writeCommunity));
            // Only SNMPv1 is used, with the write community acting as the credential.
            target.setVersion(SnmpConstants.version1); // SNMPv1

            // Создаем PDU (Protocol Data Unit)
            PDU pdu = new PDU();
            pdu.setType(PDU.SET); // Операция записи - PDU.SET
            // getAndIncrement gives 1 to the first request and 2 to the next, counted across every
            // instance in the process.
            pdu.setRequestID(new Integer32(REQUEST_ID.getAndIncrement()));
            pdu.add(new VariableBinding(SMS_SEND_OID, new OctetString(content)));

            // Set before beforeSend so the gateway name is present when the message is first
            // recorded.
            message.setGatewayName(getName());

            // An unknown host fails in getByName before this call, yet the IOException catch still
            // calls onError for that message.
            DbTools.beforeSend(message);

            // Blocks until a response arrives or the session's timeout ends, and yields an empty
            // event on timeout.
            ResponseEvent response = snmp.send(pdu, target);

            // A null event or an empty response without an error means the request timed out,
            // and it is reported as a connection timeout.
            if (response == null || (response.getResponse() == null && response.getError() == null)) {
                String errorText = phoneNumber + ". No response from " + host;
                DbTools.onError(message, errorText);
                log.error(errorText);
                throw new NgwException(StatusCode.CONNECTION_TIMEOUT, new Object[] { "No response" });
            }

            Exception error = response.getError();

            // A transport-level error is reported as FAILED with the error text, not as a timeout.
            if (error != null) {
                String errorText = phoneNumber + ". Failed to send SNMP request. " + error;
                DbTools.onError(message, errorText);
                log.error(errorText);
                throw new NgwException(StatusCode.FAILED, new Object[] { error.toString() });
            }

            PDU responsePdu = response.getResponse();
            // A response whose error status is not noError means the device refused the write,
            // reported as FAILED with the status text.
            if (responsePdu.getErrorStatus() != PDU.noError) {
                String errorText = phoneNumber + ". SNMP error status: " + responsePdu.getErrorStatusText();
                DbTools.onError(message, errorText);
                log.error(errorText);
                throw new NgwException(StatusCode.FAILED, new Object[] { responsePdu.getErrorStatusText() });
            }

            // Reached only when a response came back with no error and noError status.
            DbTools.afterSend(message);
            return new CodeDetail(StatusCode.SUCCESS.getText());

        } catch (IOException e) {
            // Covers DNS lookup and socket failures; the cause is wrapped in NgwException after
            // the error is stored.
            DbTools.onError(message, e.getMessage());
            throw new NgwException(e);
        }
    }

    @Override
    public void destroyGate() {
        try {
            // A close failure is only logged, so destroyGate never throws.
            snmp.close();
        } catch (IOException e) {
            log.error("Failed to close SNMP", e);
        }
    }
}
