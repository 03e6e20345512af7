/*
 * Holds the number the gateway calls from, read from and written to a JSON object under the key
 * "callingNumber".
 */
package org.cyberix.softwlc.notification.call;

import org.cyberix.softwlc.notification.api.AbstractResponse;
import org.json.JSONObject;

/**
 * Number from which the gateway calls the user.
 */
public final class CallUserResponse extends AbstractResponse {

    private static final String CALLING_NUMBER = "callingNumber";

    private final String callingNumber;

    public CallUserResponse(String callingNumber) {
        this.callingNumber = callingNumber;
    }

    public CallUserResponse(JSONObject json) {
        // optString gives an empty string when the key is absent, so a decoded reply never holds
        // null here.
        this.callingNumber = json.optString(CALLING_NUMBER);
    }

    @Override
    public JSONObject toJson() {
        // org.json drops a key whose value is null, so a null number from the first constructor is
        // left out.
        return super.toJson()
                .put(CALLING_NUMBER, callingNumber);
    }

    public String getCallingNumber() {
        return callingNumber;
    }
}
