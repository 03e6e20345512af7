/*
 * Maps the gateway's version string to and from a JSON object under the key "version".
 */
package org.cyberix.softwlc.notification.general;

import org.cyberix.softwlc.notification.api.AbstractResponse;
import org.json.JSONObject;

/**
 * Version of the gateway.
 */
public final class VersionResponse extends AbstractResponse {

    private static final String VERSION = "version";

    private final String version;

    public VersionResponse(String version) {
        this.version = version;
    }

    public VersionResponse(JSONObject json) {
        // A missing key decodes as an empty string, not null.
        this.version = json.optString(VERSION);
    }

    @Override
    public JSONObject toJson() {
        // A null version from the first constructor leaves the key out of the JSON.
        return super.toJson()
                .put(VERSION, version);
    }

    public String getVersion() {
        return version;
    }
}
