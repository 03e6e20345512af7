package org.cyberix.radius.nbi.object.profile;

import org.cyberix.radius.nbi.object.response.NbiParameter;

/**
 * A link of an initialization rule to devices (table INIT_LINK): the device key (MAC or IP), the rule,
 * the EMS node domain and device name, with its parameters (INIT_LINK_PARAMS).
 */
public class TechnicalProfileLink {
    private long id;
    private String deviceKey;
    private String ruleName;
    private String ruleDomain;
    private String nodeDomain;
    private String deviceName;
    private NbiParameter[] params;

    public TechnicalProfileLink(String deviceKey, String ruleName, String ruleDomain, String nodeDomain) {
        this.deviceKey = deviceKey;
        this.ruleName = ruleName;
        this.ruleDomain = ruleDomain;
        this.nodeDomain = nodeDomain;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getDeviceKey() {
        return deviceKey;
    }

    public String getRuleName() {
        return ruleName;
    }

    public String getRuleDomain() {
        return ruleDomain;
    }

    public String getNodeDomain() {
        return nodeDomain;
    }

    public String getDeviceName() {
        return deviceName;
    }

    public void setDeviceName(String deviceName) {
        this.deviceName = deviceName;
    }

    public NbiParameter[] getParams() {
        return params;
    }

    public void setParams(NbiParameter[] params) {
        this.params = params;
    }
}
