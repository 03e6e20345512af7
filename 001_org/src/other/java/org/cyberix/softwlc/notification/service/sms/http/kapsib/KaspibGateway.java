/*
 * Sends SMS messages as JSON POST requests through one shared KaspibGateway instance. init reads
 * the event code, source, host, port and path from the "connection" config block and must run
 * before sending, since sendMessage puts eventCode and source into every request body. sendTextSms
 * passes to sendMessage, which records the message through DbTools before the post, after a failed
 * post and after success. KaspibSender and KaspibGateFactory reach this class only through
 * getKaspibInstance.
 */
package org.cyberix.softwlc.notification.service.sms.http.kapsib;

import com.typesafe.config.Config;

import java.time.Instant;

import org.apache.commons.lang3.StringUtils;
import org.cyberix.softwlc.notification.Message;
import org.cyberix.softwlc.notification.StatusCode;
import org.cyberix.softwlc.notification.exception.NgwException;
import org.cyberix.softwlc.notification.service.bean.CodeDetail;
import org.cyberix.softwlc.notification.service.db.DbTools;
import org.cyberix.softwlc.notification.service.sms.SmsGate;
import org.cyberix.softwlc.notification.service.sms.http.AHttpClient;
import org.cyberix.softwlc.notification.service.sms.radius.sbc.PhoneNumberNormalizer;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class KaspibGateway extends AHttpClient implements SmsGate {
    private static final Logger log = LoggerFactory.getLogger(KaspibGateway.class);
    public static final String REQUEST_PAR_EVENT_ID = "eventId";
    public static final String REQUEST_PAR_EVENT_CODE = "eventCode";
    public static final String REQUEST_PAR_CLIENT_ID = "clientId";
    public static final String REQUEST_PAR_CLIENT_NUMBER = "clientNumber";
    public static final String REQUEST_PAR_SOURCE = "source";
    public static final String REQUEST_PAR_PARAMS = "params";
    public static final String REQUEST_PAR_PARAMS_SECURITY_CODE = "SECURITY_CODE";
    public static final String REQUEST_PAR_PARAMS_ORDER_NUMBER = "ORDER_NUMBER";
    public static final String REQUEST_PAR_GENERATE_DATE = "generateDate";
    public static final String REQUEST_PAR_PRIORITY = "priority";
    /**
     * Lazily created shared instance; volatile so that the double-checked locking in
     * getKaspibInstance publishes a fully built object to other threads.
     */
    private static volatile KaspibGateway kaspibGateway = null;
    private final String gateName = "KaspibGate";
    private final PhoneNumberNormalizer numberNormalizer = new PhoneNumberNormalizer();

    private String eventCode;
    private String source;

    /**
     * Returns the same instance for every caller; the second null check inside the lock keeps two
     * racing threads from creating two gateways.
     */
    public static KaspibGateway getKaspibInstance() {
        if (kaspibGateway == null) {
            synchronized (KaspibGateway.class) {
                if (kaspibGateway == null) {
                    kaspibGateway = new KaspibGateway();
                }
            }
        }

        return kaspibGateway;
    }

    @Override
    public CodeDetail sendTextSms(final Message message) throws NgwException {
        log.debug("Sending a message to {} with text: {}", message.getPhone(), message);
        return sendMessage(message);
    }

    @Override
    public String getName() {
        return gateName;
    }

    @Override
    public synchronized void init(final Config config) {
        Config connection = config.getConfig("connection");

        eventCode = connection.getString("event_code");
        source = connection.getString("source");

        host = StringUtils.defaultIfBlank(connection.getString("host"), "127.0.0.1");
        port = connection.getInt("port");
        path = StringUtils.defaultIfBlank(connection.getString("path"), "");
        log.info("KaspibGate props: protocol: {}, host: {}, port: {}, path: {}, method: {}, eventCode: {}, source: {}.",
                protocol, host, port, path, method, eventCode, source);
    }

    private CodeDetail sendMessage(final Message message) throws NgwException {
        message.setGatewayName(gateName);
        // The message is recorded before the request is built, so it is in the store even if the
        // post fails.
        DbTools.beforeSend(message);
        String phone = numberNormalizer.normalize(message.getPhone());
        JSONObject params = new JSONObject();
        params.put(REQUEST_PAR_PARAMS_SECURITY_CODE, message);
        params.put(REQUEST_PAR_PARAMS_ORDER_NUMBER, phone);

        JSONObject body = new JSONObject();
        body.put(REQUEST_PAR_EVENT_ID, message.getId());
        body.put(REQUEST_PAR_EVENT_CODE, eventCode);
        body.put(REQUEST_PAR_CLIENT_ID, "");
        body.put(REQUEST_PAR_CLIENT_NUMBER, phone);
        body.put(REQUEST_PAR_SOURCE, source);
        body.put(REQUEST_PAR_PARAMS, params);
        // generateDate is the moment of sending in epoch milliseconds, and priority is fixed at 1
        // for every message.
        body.put(REQUEST_PAR_GENERATE_DATE, Instant.now().toEpochMilli());
        body.put(REQUEST_PAR_PRIORITY, 1);

        try {
            // Only an NgwException from sendPost is caught here. It is logged, stored through
            // DbTools.onError and rethrown as FAILED, with the phone and gate name put in front of
            // its reason.
            sendPost(null, body);
        } catch (NgwException ex) {
            log.error("Failed to send sms to {}. {}", phone, ex.getMessage());
            DbTools.onError(message, ex.getMessage());
            throw new NgwException(
                    StatusCode.FAILED,
                    ex,
                    phone + "." + gateName + " Error. Failed to send command on gate. Reason: " + ex.getMessage()
            );
        }

        // The reply body is not read. Success means that sendPost returned, and the answer text is
        // built from the phone and the message.
        String answer = "KaspibGate: send sms on number: " + phone + ", text: " + message;
        DbTools.afterSend(message);
        return new CodeDetail(answer);
    }
}
