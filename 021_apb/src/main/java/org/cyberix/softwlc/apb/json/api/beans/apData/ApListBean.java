package org.cyberix.softwlc.apb.json.api.beans.apData;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.cyberix.softwlc.apb.service.ApplicationContext;

/**
 * AP list data JSON bean class
 */
public class ApListBean {
    /**
     * Field for storing a list of AP beans
     */
    private ArrayList<ApBean> apList = new ArrayList<>();
    /**
     * Field for storing the value of the mobility domain
     */
    private final String mobDomain;
    /**
     * Field for storing the value of RADIUS-domain
     */
    private final String radDomain;
    /**
     * Field for storing AP MAC address
     */
    private final String apMac;
    /**
     * Field for storing AP IP address
     */
    private final String apIp;
    /**
     * Field for storing SSID (Wi-Fi network) name
     */
    private final String ssidName;

    /**
     * Constructor for building an AP list object
     * @param mobDomain - mobility domain name
     * @param radDomain - RADIUS domain name
     * @param apIp - AP IP address
     * @param apMac - AP MAC address
     * @param ssidName - SSID (Wi-Fi network) name
     */
    public ApListBean(
            String mobDomain,
            String radDomain,
            String apIp,
            String apMac,
            String ssidName
    ) {
        this.mobDomain = mobDomain;
        this.radDomain = radDomain;
        this.apMac = apMac;
        this.apIp = apIp;
        this.ssidName = ssidName;
        getApListData();
    }

    /**
     * Collects the AP list and applies the non-empty filters
     */
    private void getApListData() {
        apList.addAll(ApplicationContext.getInstance().getGlobalSessionsMap().values());
        if (!this.apMac.isEmpty()) {
            apList = apList.stream()
                    .filter(entry -> entry.getApMac().equals(this.apMac))
                    .collect(Collectors.toCollection(ArrayList::new));
        }
        if (!this.apIp.isEmpty()) {
            apList = apList.stream()
                    .filter(entry -> entry.getApIp().equals(this.apIp))
                    .collect(Collectors.toCollection(ArrayList::new));
        }
        if (!this.ssidName.isEmpty()) {
            apList = apList.stream()
                    .filter(
                            entry -> entry.getSsidList().stream()
                                    .anyMatch(
                                            ssidEntry -> ssidEntry.getSsid().equals(this.ssidName)
                                    )
                    )
                    .collect(Collectors.toCollection(ArrayList::new));
        }
        if (!this.mobDomain.isEmpty()) {
            apList = apList.stream()
                    .filter(
                            entry -> entry.getSsidList().stream()
                                    .anyMatch(
                                            ssidEntry -> ssidEntry.getMobilityDomain().equals(this.mobDomain)
                                    )
                    )
                    .collect(Collectors.toCollection(ArrayList::new));
        }
        if (!this.radDomain.isEmpty()) {
            apList = apList.stream()
                    .filter(
                            entry -> entry.getSsidList().stream()
                                    .anyMatch(
                                            ssidEntry -> ssidEntry.getRadiusDomain().equals(this.radDomain)
                                    )
                    )
                    .collect(Collectors.toCollection(ArrayList::new));
        }
    }

    /**
     * Getter returns the size of an AP list object
     * @return the size of an AP list object
     */
    @JsonProperty("ap-total")
    public int getApTotal() {
        return this.apList.size();
    }

    /**
     * Getter for AP list object
     * @return AP list object
     */
    @JsonProperty("ap-list")
    public List<ApBean> getApList() {
        return this.apList;
    }
}
