/*
 * Carries one SSID's parameters. Security, type and id are fixed when the object is built, and the
 * remaining fields are filled in afterwards through setters. Until a setter runs, each of those
 * fields keeps its default. toKeyJson merges these values with an SsidKey into one JSON message.
 */
package org.cyberix.softwlc.pcrf.hazelcast.wireless;

import io.vertx.core.json.JsonObject;

import java.io.Serializable;

import org.cyberix.softwlc.pcrf.common.pcrf.JsonMsgLabel;

/** An SSID of the wireless database with the parameters the PCRF uses (SSID_PARAMS merged with SSID_EXTENDED). */
public class SsidValue implements Serializable {

    private final int security;
    private final int type;
    private final int id;
    /**
     * Stays 0 until setLockStatus is called.
     */
    private int lockStatus;
    private String vlans;
    private String bridgeLocation;
    private String portalName;
    /**
     * Defaults to VRF "1" when the SSID names no VRF.
     */
    private String vrf = "1";
    private boolean switchCommunity;
    private int vlanPrio;
    private boolean opt82Require;
    /**
     * Kept as Integer, so it stays null until it is set.
     */
    private Integer acctinterval;
    /**
     * Defaults to the tunnel mode, stored as its number 1.
     */
    private int tunnelMode = TrafficMode.tunnel.getNumber();
    /**
     * Defaults to the up status, stored as its number 1.
     */
    private int vapStatus = VapStatus.up.getNumber();

    public SsidValue(int security, int type, int id) {
        this.security = security;
        this.type = type;
        this.id = id;
    }

    public int getSecurity() { return security; }
    public int getType() { return type; }
    public int getId() { return id; }
    public int getLockStatus() { return lockStatus; }
    public void setLockStatus(int lockStatus) { this.lockStatus = lockStatus; }
    public String getVlans() { return vlans; }
    public void setVlans(String vlans) { this.vlans = vlans; }
    public String getBridgeLocation() { return bridgeLocation; }
    public void setBridgeLocation(String bridgeLocation) { this.bridgeLocation = bridgeLocation; }
    public String getPortalName() { return portalName; }
    public void setPortalName(String portalName) { this.portalName = portalName; }
    public String getVrf() { return vrf; }
    public void setVrf(String vrf) { this.vrf = vrf; }
    public boolean isSwitchCommunity() { return switchCommunity; }
    public void setSwitchCommunity(boolean switchCommunity) { this.switchCommunity = switchCommunity; }
    public int getVlanPrio() { return vlanPrio; }
    public void setVlanPrio(int vlanPrio) { this.vlanPrio = vlanPrio; }
    public boolean isOpt82Require() { return opt82Require; }
    public void setOpt82Require(boolean opt82Require) { this.opt82Require = opt82Require; }
    public Integer getAcctinterval() { return acctinterval; }
    public void setAcctinterval(Integer acctinterval) { this.acctinterval = acctinterval; }
    public int getTunnelMode() { return tunnelMode; }
    public void setTunnelMode(int tunnelMode) { this.tunnelMode = tunnelMode; }
    public int getVapStatus() { return vapStatus; }
    public void setVapStatus(int vapStatus) { this.vapStatus = vapStatus; }

    /**
     * Takes the name and both domains from the key and security, type, id, vrf and acctinterval
     * from this object. The field names come from JsonMsgLabel constant names. A null AP domain or
     * accounting interval is put as a JSON null. Lock status, VLANs and the other settable fields
     * are left out.
     */
    public JsonObject toKeyJson(SsidKey key) {
        return new JsonObject()
                .put(JsonMsgLabel.ssid_name.name(), key.getSsid())
                .put(JsonMsgLabel.ssid_domain.name(), key.getDomain())
                .put(JsonMsgLabel.ap_domain.name(), key.getApDomain())
                .put(JsonMsgLabel.ssid_security.name(), security)
                .put(JsonMsgLabel.ssid_type.name(), type)
                .put(JsonMsgLabel._id.name(), id)
                .put(JsonMsgLabel.vrf.name(), vrf)
                .put(JsonMsgLabel.acctinterval.name(), acctinterval);
    }

    @Override
    public String toString() {
        // Leaves out VLANs, bridge location, portal name and the other settable fields, printing
        // only the main ones.
        return "SsidValue{id=" + id + ", security=" + security + ", type=" + type + ", lockStatus=" + lockStatus
                + ", vrf='" + vrf + "', opt82Require=" + opt82Require + ", acctinterval=" + acctinterval + '}';
    }
}
