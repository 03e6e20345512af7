package org.cyberix.softwlc.notification.general;

import org.cyberix.softwlc.notification.api.AbstractRequest;
import org.json.JSONObject;

/**
 * Asks what the gateway is configured for and which numbers take incoming events.
 */
public final class GetInfoRequest extends AbstractRequest<InfoResponse> {

    public GetInfoRequest() {
    }

    /**
     * The request has no fields; the JSON is ignored.
     */
    public GetInfoRequest(JSONObject json) {
    }

    @Override
    public InfoResponse createResponse(JSONObject json) {
        return new InfoResponse(json);
    }
}
