package org.cyberix.softwlc.notification.sms;

import org.cyberix.softwlc.notification.api.AbstractRequest;
import org.cyberix.softwlc.notification.general.VoidResponse;
import org.json.JSONObject;

/**
 * Mark SMS as confirmed request. Will respond with empty response.
 */
@SuppressWarnings("WeakerAccess")
public final class SetSmsStatusConfirmedRequest extends AbstractRequest<VoidResponse> {

    private static final String SMS_ID = "smsId";

    private final int smsId;

    /**
     * @param smsId SMS ID to set status as confirmed.
     */
    public SetSmsStatusConfirmedRequest(final int smsId) {
        this.smsId = smsId;
    }

    /**
     * Creates an instance from JSON.
     */
    public SetSmsStatusConfirmedRequest(final JSONObject json) {
        // A missing or non-integer "smsId" key throws a JSONException from getInt.
        this.smsId = json.getInt(SMS_ID);
    }

    @Override
    public JSONObject toJson() {
        return super.toJson()
                .put(SMS_ID, this.smsId);
    }

    @Override
    public VoidResponse createResponse(final JSONObject json) {
        // The reply body is ignored; the only result is an empty response.
        return new VoidResponse();
    }

    public int getSmsId() {
        return this.smsId;
    }
}
