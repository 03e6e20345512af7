/*
 * Summarises a domain's Wi-Fi network as flat counters and traffic minima, plus three wrapper
 * objects that each hold an array: access points online and offline by type, the SSIDs, and the
 * client counts per access point. Because it is an @XmlRootElement named response, it can be
 * unmarshalled straight from the EMS reply, and it inherits its result code and detail from
 * NbiResponse. Every value is boxed, so anything the reply lacks stays null.
 */
package org.cyberix.radius.nbi.object.ems.xml.allwifinetworkinforesponse;

import javax.xml.bind.annotation.XmlRootElement;
import org.cyberix.radius.nbi.object.response.NbiResponse;

/**
 * Result code with the summary of the Wi-Fi network of a domain as the EMS reports it (getAllWifiNetworkInfo); also the form of the EMS reply.
 */
@XmlRootElement(name = "response")
public class GetAllWifiNetworkInfoResponse extends NbiResponse {
    private Integer nodeCount;
    private Integer apCount;
    private Integer syncApCount;
    private Integer totalUsers;
    /**
     * The authorized, non-authorized and not-registered counters are separate fields, and nothing
     * here checks that they add up to totalUsers.
     */
    private Integer totalUsersAuthorized;
    private Integer totalUsersNonAuthorized;
    private Integer totalUsersNotReg;
    /**
     * Long rather than Integer, so traffic values beyond the int range fit; like the counters, it
     * stays null when absent.
     */
    private Long minITraffic;
    private Long minOTraffic;
    /**
     * Each list sits inside a wrapper object, so reaching the items takes two getters, such as
     * getSsidItem().getSsidItems(), and either one can return null.
     */
    private OnlineByApTypeArray onlineByApType;
    private SsidItemsArray ssidItem;
    private UsersCountItemsArray usersCountItem;

    public GetAllWifiNetworkInfoResponse() {
    }

    /**
     * Copies only the code and detail from another response; every data field stays null until it
     * is set.
     */
    public GetAllWifiNetworkInfoResponse(NbiResponse response) {
        super(response.getCode(), response.getDetail());
    }

    public Integer getNodeCount() {
        return nodeCount;
    }

    public void setNodeCount(Integer nodeCount) {
        this.nodeCount = nodeCount;
    }

    public Integer getApCount() {
        return apCount;
    }

    public void setApCount(Integer apCount) {
        this.apCount = apCount;
    }

    public Integer getSyncApCount() {
        return syncApCount;
    }

    public void setSyncApCount(Integer syncApCount) {
        this.syncApCount = syncApCount;
    }

    public Integer getTotalUsers() {
        return totalUsers;
    }

    public void setTotalUsers(Integer totalUsers) {
        this.totalUsers = totalUsers;
    }

    public Integer getTotalUsersAuthorized() {
        return totalUsersAuthorized;
    }

    public void setTotalUsersAuthorized(Integer totalUsersAuthorized) {
        this.totalUsersAuthorized = totalUsersAuthorized;
    }

    public Integer getTotalUsersNonAuthorized() {
        return totalUsersNonAuthorized;
    }

    public void setTotalUsersNonAuthorized(Integer totalUsersNonAuthorized) {
        this.totalUsersNonAuthorized = totalUsersNonAuthorized;
    }

    public Integer getTotalUsersNotReg() {
        return totalUsersNotReg;
    }

    public void setTotalUsersNotReg(Integer totalUsersNotReg) {
        this.totalUsersNotReg = totalUsersNotReg;
    }

    public Long getMinITraffic() {
        return minITraffic;
    }

    public void setMinITraffic(Long minITraffic) {
        this.minITraffic = minITraffic;
    }

    public Long getMinOTraffic() {
        return minOTraffic;
    }

    public void setMinOTraffic(Long minOTraffic) {
        this.minOTraffic = minOTraffic;
    }

    public OnlineByApTypeArray getOnlineByApType() {
        return onlineByApType;
    }

    public void setOnlineByApType(OnlineByApTypeArray onlineByApType) {
        this.onlineByApType = onlineByApType;
    }

    public SsidItemsArray getSsidItem() {
        return ssidItem;
    }

    public void setSsidItem(SsidItemsArray ssidItem) {
        this.ssidItem = ssidItem;
    }

    public UsersCountItemsArray getUsersCountItem() {
        return usersCountItem;
    }

    public void setUsersCountItem(UsersCountItemsArray usersCountItem) {
        this.usersCountItem = usersCountItem;
    }
}
