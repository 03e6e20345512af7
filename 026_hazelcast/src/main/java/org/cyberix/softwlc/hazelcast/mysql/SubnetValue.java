/*
 * Serializable value type for subnet attributes keyed by a SubnetKey. It renders as JSON either
 * alone or merged with its key, and it decides whether another value differs in the fields that
 * matter.
 */
package org.cyberix.softwlc.hazelcast.mysql;

import io.vertx.core.json.JsonObject;

import java.io.Serializable;

import org.cyberix.softwlc.pcrf.common.pcrf.JsonMsgLabel;

/**
 * Subnet attributes of an L2 interface of a NAS. mac is set separately because it is not part of the
 * constructor.
 */
public class SubnetValue implements Serializable {

    private String apDomain;
    private String apId;
    private String ssid;
    private String userDomain;
    private String mac;

    public SubnetValue(String apDomain, String apId, String ssid, String userDomain) {
        this.apDomain = apDomain;
        this.apId = apId;
        this.ssid = ssid;
        this.userDomain = userDomain;
    }

    /**
     * Every field is written, including null ones, so consumers see all five labels.
     */
    public JsonObject toJson() {
        return new JsonObject().put(JsonMsgLabel.ap_domain.name(), apDomain)
                .put(JsonMsgLabel.ap_id.name(), apId)
                .put(JsonMsgLabel.ssid_name.name(), ssid)
                .put(JsonMsgLabel.user_domain.name(), userDomain)
                .put(JsonMsgLabel.mac.name(), mac);
    }

    /**
     * Adds the key's NAS address and interface to the value's JSON. The key must be non-null. The
     * interface goes under l2interface, not location.
     */
    public JsonObject toKeyJson(SubnetKey key) {
        JsonObject result = toJson();
        result.put(JsonMsgLabel.nas_ip.name(), key.getNas());
        result.put(JsonMsgLabel.l2interface.name(), key.getIntf());
        return result;
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder("SubnetValue{");
        sb.append("apDomain='").append(apDomain).append('\'');
        sb.append(", apId='").append(apId).append('\'');
        sb.append(", ssid='").append(ssid).append('\'');
        sb.append(", userDomain='").append(userDomain).append('\'');
        sb.append(", mac='").append(mac).append('\'');
        sb.append('}');
        return sb.toString();
    }

    public String getApDomain() {
        return apDomain;
    }

    public String getApId() {
        return apId;
    }

    public String getSsid() {
        return ssid;
    }

    public String getUserDomain() {
        return userDomain;
    }

    public String getMac() {
        return mac;
    }

    public void setMac(String mac) {
        this.mac = mac;
    }

    /**
     * Only apDomain, ssid and userDomain are compared, and only where this side is non-null. For
     * example, this ("d", null ssid, "u1") against other ("d", "x", "u2") returns true, because
     * the userDomain values differ. apId and mac never count as changes.
     */
    public boolean isNew(SubnetValue other) {
        if (other == null) return true;
        if (apDomain != null && !apDomain.equals(other.apDomain)) return true;
        if (ssid != null && !ssid.equals(other.ssid)) return true;
        return userDomain != null && !userDomain.equals(other.userDomain);
    }
}
