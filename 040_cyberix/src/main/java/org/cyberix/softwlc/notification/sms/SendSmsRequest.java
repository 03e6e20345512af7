package org.cyberix.softwlc.notification.sms;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.experimental.Accessors;
import org.cyberix.softwlc.notification.ClientInfo;
import org.cyberix.softwlc.notification.api.AbstractRequest;
import org.cyberix.softwlc.notification.util.JsonUtils;
import org.json.JSONObject;

/**
 * Send SMS request. The reply carries the id under which the gateway stored the message.
 * <p>
 * Password and session timeout are the Wi-Fi credentials that a gateway may send as parameters
 * instead of the text when parametrized sending is preferred.
 */
@Data
@EqualsAndHashCode(callSuper = true)
@Accessors(chain = true)
public class SendSmsRequest extends AbstractRequest<SendSmsResponse> {
    private static final String PHONE = "phone";
    private static final String TEXT = "text";
    private static final String TYPE = "type";
    private static final String PASSWORD = "password";
    private static final String SESSION_TIMEOUT = "sessionTimeout";
    private static final String CLIENT_INFO = "clientInfo";
    private static final String PREFER_PARAMETRIZED_SENDING = "preferParametrizedSending";

    private final String phone;
    private final String text;
    private String type;
    private String password;
    private String sessionTimeout;
    private ClientInfo clientInfo;
    private boolean preferParametrizedSending;

    public SendSmsRequest(String phone, String text, String type) {
        this.phone = phone;
        this.text = text;
        this.type = type;
    }

    /**
     * Only "phone" is required; a missing text, type, password or timeout decodes as null.
     */
    public SendSmsRequest(JSONObject json) {
        this.phone = json.getString(PHONE);
        this.text = JsonUtils.getStringOrNull(json, TEXT);
        this.type = JsonUtils.getStringOrNull(json, TYPE);
        this.password = JsonUtils.getStringOrNull(json, PASSWORD);
        this.sessionTimeout = JsonUtils.getStringOrNull(json, SESSION_TIMEOUT);
        this.clientInfo = JsonUtils.decode(json, CLIENT_INFO, ClientInfo::new);
        this.preferParametrizedSending = json.optBoolean(PREFER_PARAMETRIZED_SENDING);
    }

    @Override
    public JSONObject toJson() {
        return super.toJson()
                .put(PHONE, phone)
                .put(TEXT, text)
                .put(TYPE, type)
                .put(PASSWORD, password)
                .put(SESSION_TIMEOUT, sessionTimeout)
                .put(CLIENT_INFO, JsonUtils.encode(clientInfo))
                .put(PREFER_PARAMETRIZED_SENDING, preferParametrizedSending);
    }

    @Override
    public SendSmsResponse createResponse(JSONObject json) {
        return new SendSmsResponse(json);
    }
}
