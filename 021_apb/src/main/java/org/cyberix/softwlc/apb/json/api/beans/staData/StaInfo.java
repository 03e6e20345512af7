/*
 * Exposes a station key's MAC, user name and mobility-domain data as JSON fields. ApUsersBean
 * matches its ssid, mobility-domain, radius-domain, user-name and MAC filters against these
 * fields.
 */
package org.cyberix.softwlc.apb.json.api.beans.staData;

import com.fasterxml.jackson.annotation.JsonProperty;

import org.cyberix.softwlc.apb.bean.MobilityDomainBean;
import org.cyberix.softwlc.apb.bean.StaKeyBean;

public class StaInfo {
    private final String staMac;
    private final String userName;
    private final MobilityDomainBean ssidData;

    public StaInfo(StaKeyBean staKey) {
        this.staMac = staKey.getStaMac();
        this.userName = staKey.getUserName();
        this.ssidData = staKey.getMobilityDomain();
    }

    @JsonProperty("sta-mac")
    public String getStaMac() {
        return staMac;
    }

    @JsonProperty("user-name")
    public String getUserName() {
        return userName;
    }

    @JsonProperty("ssid-association")
    public MobilityDomainBean getSsidData() {
        return ssidData;
    }
}
