package org.cyberix.softwlc.notification.general;

import org.cyberix.softwlc.notification.api.AbstractRequest;
import org.json.JSONObject;

/**
 * Asks for the gateway's version.
 */
public final class GetVersionRequest extends AbstractRequest<VersionResponse> {

    public GetVersionRequest() {
    }

    /**
     * The request has no fields; the JSON is ignored.
     */
    public GetVersionRequest(JSONObject json) {
    }

    @Override
    public VersionResponse createResponse(JSONObject json) {
        return new VersionResponse(json);
    }
}
