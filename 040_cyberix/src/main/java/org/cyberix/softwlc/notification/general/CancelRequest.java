/*
 * Asks the service to cancel every notification sent under one earlier request id, carried in JSON
 * as "requestId".
 */
package org.cyberix.softwlc.notification.general;

import java.util.Objects;

import org.cyberix.softwlc.notification.api.AbstractRequest;
import org.cyberix.softwlc.notification.api.Response;
import org.json.JSONObject;

/**
 * Отправка запроса по отмене всех оповещений, принадлежащих данному запросу
 */
public final class CancelRequest extends AbstractRequest<Response> {

    private static final String REQUEST_ID = "requestId";

    /**
     * Идентификатор запроса, отправивший оповещения
     */
    private long requestId;

    /**
     * Any long is accepted; no range check is made.
     */
    public CancelRequest(long requestId) {
        this.requestId = requestId;
    }

    public CancelRequest(JSONObject jsonObject) {
        // getLong throws JSONException if the key is missing or its value is not a number.
        this.requestId = jsonObject.getLong(REQUEST_ID);
    }

    @Override
    public JSONObject toJson() {
        return super.toJson()
                .put(REQUEST_ID, Objects.requireNonNull(requestId, "param 'request_id' must be not null"));
    }

    @Override
    public Response createResponse(JSONObject json) {
        // No response is built for this request; every call throws UnsupportedOperationException.
        throw new UnsupportedOperationException();
    }

    public long getRequestIdToCancel() {
        return requestId;
    }

}
