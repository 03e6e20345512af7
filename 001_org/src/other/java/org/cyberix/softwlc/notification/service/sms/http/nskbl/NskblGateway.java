/*
 * Sends SMS through an HTTP JSON endpoint using one shared NskblGateway. init sets the host, port,
 * protocol, path and action from the "connection" block and forces POST. sendTextSms posts PHONE
 * and TEXT to the configured action, reads STATUS, MSG and SYSTEM from the JSON answer and records
 * the outcome through DbTools. NskblGatewayFactory holds the instance and wraps it for callers.
 */
package org.cyberix.softwlc.notification.service.sms.http.nskbl;

import com.typesafe.config.Config;

import org.apache.commons.lang3.StringUtils;
import org.cyberix.softwlc.notification.Message;
import org.cyberix.softwlc.notification.MessageStatus;
import org.cyberix.softwlc.notification.StatusCode;
import org.cyberix.softwlc.notification.exception.NgwException;
import org.cyberix.softwlc.notification.service.bean.CodeDetail;
import org.cyberix.softwlc.notification.service.db.DbTools;
import org.cyberix.softwlc.notification.service.sms.SmsGate;
import org.cyberix.softwlc.notification.service.sms.http.AHttpClient;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class NskblGateway extends AHttpClient implements SmsGate {
    private static final Logger log = LoggerFactory.getLogger(NskblGateway.class);
    private static final String REQUEST_PAR_PHONE = "PHONE";
    private static final String REQUEST_PAR_TEXT = "TEXT";
    private final String gatewayName = "NskblGateway";
    /**
     * Volatile default action, replaced by init or setAction; each send reads the value current at
     * that moment.
     */
    private volatile String action = "LBB_EXPORT_DATA_LBB_SITEGT.SendSMSCFT";
    private static volatile NskblGateway levobInstance;

    private NskblGateway() {}

    /**
     * Double-checked locking over the volatile field; the private constructor leaves this method
     * as the only way to obtain a gateway.
     */
    public static NskblGateway getInstance() {
        if (levobInstance == null) {
            synchronized (NskblGateway.class) {
                if (levobInstance == null) {
                    levobInstance = new NskblGateway();
                }
            }
        }
        return levobInstance;
    }

    @Override
    public synchronized void init(final Config config) {
        Config connection = config.getConfig("connection");
        this.host = connection.getString("host");
        this.port = connection.getInt("port");
        this.protocol = connection.getString("protocol");
        this.path = connection.getString("path");
        // A path without a leading slash gets one, so "send" becomes "/send", while "/send" stays
        // unchanged.
        this.path = StringUtils.prependIfMissing(this.path,"/");
        this.action = connection.getString("action");
        this.method = "POST";
        log.info("'{}' props: protocol: {}, host: {}, port: {}, path: {}, method: {}, action: {}",
                gatewayName, protocol, host, port, path, method, action);
        int ignore = 50;
        configure(ignore);
    }

    @Override
    public String getName() {
        return gatewayName;
    }

    public String getAction() {
        return action;
    }

    /**
     * Returns this so that calls can chain; the new action applies to sends that start after it.
     */
    public NskblGateway setAction(final String action) {
        this.action = action;
        return this;
    }

    @Override
    public CodeDetail sendTextSms(final Message item) throws NgwException {
        item.setGatewayName(gatewayName);
        DbTools.beforeSend(item);
        String phoneNumber = item.getPhone();
        String text = item.getText();
        JSONObject body = new JSONObject();
        body.put(REQUEST_PAR_PHONE, phoneNumber);
        body.put(REQUEST_PAR_TEXT, text);
        String result;
        try {
            // Any exception from the post, checked or not, is logged, recorded with
            // DbTools.onError and rethrown as a FAILED NgwException.
            result = sendPost(action, body);
        } catch (Exception ex) {
            log.error("PhoneNumber: {}, {}", phoneNumber, ex);
            DbTools.onError(item, ex.getMessage());
            throw new NgwException(
                StatusCode.FAILED,
                ex,
                phoneNumber + "." + gatewayName + " Error. Failed to send command on gate. Reason: " + ex.getMessage()
            );
        }
        // A non-JSON response body is recorded as an error and reported as a failure, since the
        // post succeeded but no status can be read.
        JSONObject jsonResponse;
        try {
            jsonResponse = new JSONObject(result);
        } catch (RuntimeException ex) {
            log.error("PhoneNumber: {}, {}", phoneNumber, ex);
            DbTools.onError(item, ex.getMessage());
            throw new NgwException(
                StatusCode.FAILED,
                ex,
                phoneNumber + "." + gatewayName + " Error. Unreadable answer from gate. Reason: " + ex.getMessage()
            );
        }
        // optString yields an empty string for a missing key, so a reply without STATUS falls
        // through to the failure branch.
        String status = jsonResponse.optString("STATUS");
        String msgParts = jsonResponse.optString("MSG");
        // MSG is read as the count of parts sent. A missing or non-numeric value keeps -1, so MSG
        // "3" stores 3 and MSG "" stores -1.
        int intMsgParts = -1;
        try {
            intMsgParts = Integer.parseInt(msgParts);
        } catch (NumberFormatException e) {
            log.error(phoneNumber + ". Unknown parts in sms", e);
        }
        item.setPartsSent(intMsgParts);
        item.setDescription(result);
        String detailMessage = String.format(
            "%s: send sms to number: %s, text: %s, answer: %s,",
            gatewayName, phoneNumber, text, result
        );
        // Only an exact, case-sensitive "OK" counts as success.
        if ("OK".equals(status)) {
            DbTools.afterSend(item);
            return new CodeDetail(detailMessage);
        }
        // A non-OK reply is not handled through onError. The item is marked FAILED and stored
        // through afterSend with the raw reply as its description. Then the error is thrown with
        // the SYSTEM text, so SYSTEM "busy" gives the message phone + ".busy".
        String systemError = jsonResponse.optString("SYSTEM");
        log.error("Failed to send sms to {}: {}: {}", phoneNumber, status, systemError);
        item.setStatus(MessageStatus.FAILED);
        DbTools.afterSend(item);
        throw new NgwException(
            StatusCode.FAILED,
            phoneNumber + "." + systemError
        );
    }
}
