package org.cyberix.softwlc.notification.call;

import org.cyberix.softwlc.notification.api.AbstractRequest;
import org.json.JSONObject;

/**
 * Asks the gateway to call a user; the reply names the number the call comes from.
 */
public final class CallUserRequest extends AbstractRequest<CallUserResponse> {

    private static final String PHONE = "phone";

    private final String phone;

    public CallUserRequest(String phone) {
        this.phone = phone;
    }

    /**
     * "phone" is required; a missing key throws JSONException.
     */
    public CallUserRequest(JSONObject json) {
        this.phone = json.getString(PHONE);
    }

    @Override
    public JSONObject toJson() {
        return super.toJson()
                .put(PHONE, phone);
    }

    @Override
    public CallUserResponse createResponse(JSONObject json) {
        return new CallUserResponse(json);
    }

    public String getPhone() {
        return phone;
    }
}
