/*
 * Describes an SMS the gateway builds from a stored template. Phone and template id are fixed,
 * while variable values, type and client info are set through Lombok's chained setters. The JSON
 * constructor and toJson read and write the same five keys, and createResponse decodes the reply
 * as a SendSmsResponse, as for plain sending.
 */
package org.cyberix.softwlc.notification.sms;

import java.util.HashMap;
import java.util.Map;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.experimental.Accessors;
import org.cyberix.softwlc.notification.ClientInfo;
import org.cyberix.softwlc.notification.api.AbstractRequest;
import org.cyberix.softwlc.notification.util.JsonUtils;
import org.json.JSONObject;

/**
 * Sends an SMS built by the gateway from one of its templates and the given variable values.
 */
@Data
@EqualsAndHashCode(callSuper = true)
@Accessors(chain = true)
public class SendTemplatedSmsRequest extends AbstractRequest<SendSmsResponse> {
    private static final String PHONE = "phone";
    private static final String TEMPLATE_ID = "templateId";
    private static final String PARAMS = "params";
    private static final String TYPE = "type";
    private static final String CLIENT_INFO = "clientInfo";

    private final String phone;
    private final String templateId;
    /**
     * Starts as an empty mutable map, so decoding can put into it and a request built without
     * params still has a map to write.
     */
    private Map<String, String> params = new HashMap<>();
    private String type;
    private ClientInfo clientInfo;

    public SendTemplatedSmsRequest(String phone, String templateId) {
        this.phone = phone;
        this.templateId = templateId;
    }

    /**
     * "phone" and "templateId" are required; "params" is an object of variable values.
     */
    public SendTemplatedSmsRequest(JSONObject json) {
        this.phone = json.getString(PHONE);
        this.templateId = json.getString(TEMPLATE_ID);
        // A missing or non-object "params" is skipped, leaving the map empty.
        JSONObject paramsJson = json.optJSONObject(PARAMS);
        if (paramsJson != null) {
            for (String key : paramsJson.keySet()) {
                // Each value is stored in its string form, so {"n": 5} gives "5", and a JSON null
                // gives an empty string.
                this.params.put(key, paramsJson.optString(key));
            }
        }
        this.type = JsonUtils.getStringOrNull(json, TYPE);
        this.clientInfo = JsonUtils.decode(json, CLIENT_INFO, ClientInfo::new);
    }

    @Override
    public JSONObject toJson() {
        return super.toJson()
                .put(PHONE, phone)
                .put(TEMPLATE_ID, templateId)
                .put(PARAMS, new JSONObject(params))
                .put(TYPE, type)
                .put(CLIENT_INFO, JsonUtils.encode(clientInfo));
    }

    @Override
    public SendSmsResponse createResponse(JSONObject json) {
        return new SendSmsResponse(json);
    }
}
