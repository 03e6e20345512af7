package org.cyberix.softwlc.notification.sms;

import org.cyberix.softwlc.notification.api.AbstractResponse;
import org.json.JSONObject;

/**
 * Send SMS response.
 */
@SuppressWarnings("WeakerAccess")
public final class SendSmsResponse extends AbstractResponse {

    private static final String DATABASE_ID = "dbId";

    private String databaseId;

    /**
     * Creates an instance from JSON.
     */
    public SendSmsResponse(final JSONObject json) {
        // A missing "dbId" key gives an empty string, not null, so a decoded response never holds
        // a null ID.
        this.databaseId = json.optString(DATABASE_ID);
    }

    public SendSmsResponse(final String databaseId) {
        this.databaseId = databaseId;
    }

    @Override
    public JSONObject toJson() {
        // A null ID adds no "dbId" key, which decodes back as an empty string rather than null.
        return super.toJson()
                .put(DATABASE_ID, databaseId);
    }

    public String getDatabaseId() {
        return this.databaseId;
    }

    public void setDatabaseId(final String databaseId) {
        this.databaseId = databaseId;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + '{'
                + "databaseId='" + this.databaseId + '\''
                + '}';
    }
}
