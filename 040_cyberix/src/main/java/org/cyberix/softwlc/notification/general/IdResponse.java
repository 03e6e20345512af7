package org.cyberix.softwlc.notification.general;

import org.cyberix.softwlc.notification.api.AbstractResponse;
import org.json.JSONObject;

/**
 * Id of something the gateway has just created, such as a file.
 */
public final class IdResponse extends AbstractResponse {

    private static final String ID = "id";

    private final int id;

    public IdResponse(int id) {
        this.id = id;
    }

    /**
     * "id" is required; a missing or non-integer value throws JSONException.
     */
    public IdResponse(JSONObject json) {
        this.id = json.getInt(ID);
    }

    @Override
    public JSONObject toJson() {
        return super.toJson()
                .put(ID, id);
    }

    public int getId() {
        return id;
    }
}
