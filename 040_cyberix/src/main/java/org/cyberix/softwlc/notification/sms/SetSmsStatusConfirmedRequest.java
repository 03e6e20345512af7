package org.cyberix.softwlc.notification.sms;

import java.util.Objects;

import javax.annotation.Nonnull;

import org.cyberix.softwlc.notification.api.AbstractRequest;
import org.cyberix.softwlc.notification.general.VoidResponse;
import org.json.JSONObject;

/**
 * Mark SMS as confirmed request. Will respond with empty response.
 */
@SuppressWarnings("WeakerAccess")
public final class SetSmsStatusConfirmedRequest extends AbstractRequest<VoidResponse> {

    private static final String SMS_ID = "smsId";

    private final String smsId;

    /**
     * @param smsId SMS ID to set status as confirmed.
     */
    public SetSmsStatusConfirmedRequest(@Nonnull final String smsId) {
        // Fails fast here so a request can never be encoded without an SMS ID.
        this.smsId = Objects.requireNonNull(smsId, "smsId must be defined");
    }

    /**
     * Creates an instance from JSON.
     */
    public SetSmsStatusConfirmedRequest(final JSONObject json) {
        // Unlike the other constructor, a missing "smsId" key throws a JSONException from
        // getString instead of leaving the field null.
        this.smsId = json.getString(SMS_ID);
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

    public String getSmsId() {
        return this.smsId;
    }
}
