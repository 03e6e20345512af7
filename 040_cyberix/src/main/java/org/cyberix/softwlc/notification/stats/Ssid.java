package org.cyberix.softwlc.notification.stats;

import javax.annotation.Nullable;

import org.cyberix.softwlc.notification.api.Message;
import org.json.JSONObject;

/**
 * SSID criterion of a filter.
 */
public final class Ssid implements Message {

    private static final String SSID = "ssid";

    private final String ssid;

    public Ssid(String ssid) {
        this.ssid = ssid;
    }

    /**
     * @return new instance or null if the param is null
     */
    @Nullable
    public static Ssid fromJson(@Nullable JSONObject json) {
        return json == null ? null : new Ssid(json.getString(SSID));
    }

    @Override
    public JSONObject toJson() {
        return new JSONObject().put(SSID, ssid);
    }

    public String getSsid() {
        return ssid;
    }
}
