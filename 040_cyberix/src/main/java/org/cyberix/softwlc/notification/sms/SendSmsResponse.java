/*
 * Carries the integer database ID reported after an SMS is sent. The ID comes from JSON, from the
 * int constructor or from the setter, and toJson writes it under "dbId" on top of what the base
 * response serializes.
 */
package org.cyberix.softwlc.notification.sms;

import org.cyberix.softwlc.notification.api.AbstractResponse;
import org.json.JSONObject;

/**
 * Send SMS response.
 */
@SuppressWarnings("WeakerAccess")
public final class SendSmsResponse extends AbstractResponse {

    private static final String DATABASE_ID = "dbId";

    private int databaseId;

    /**
     * Creates an instance from JSON.
     */
    public SendSmsResponse(final JSONObject json) {
        // A missing "dbId" key gives 0.
        this.databaseId = json.optInt(DATABASE_ID);
    }

    public SendSmsResponse(final int databaseId) {
        this.databaseId = databaseId;
    }

    /**
     * The ID is always added, so 0 is written out as an explicit "dbId": 0, including the 0
     * decoded from a missing key.
     */
    @Override
    public JSONObject toJson() {
        return super.toJson()
                .put(DATABASE_ID, databaseId);
    }

    public int getDatabaseId() {
        return this.databaseId;
    }

    public void setDatabaseId(final int databaseId) {
        this.databaseId = databaseId;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + '{'
                + "databaseId=" + this.databaseId
                + '}';
    }
}
