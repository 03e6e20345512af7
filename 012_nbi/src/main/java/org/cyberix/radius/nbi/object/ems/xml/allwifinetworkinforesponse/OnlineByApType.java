/*
 * Groups the per-type counts of online and offline access points with totals for the whole group.
 */
package org.cyberix.radius.nbi.object.ems.xml.allwifinetworkinforesponse;

/**
 * Access points online and offline per AP type, with the totals.
 */
public class OnlineByApType {
    /**
     * The totals are stored separately and are not summed from these items, so they can disagree
     * with the items if the source sends such values.
     */
    private ApItem[] onlineByApTypeItems;
    /**
     * Stays null when the reply lacks it, like the offline total.
     */
    private Integer totalOnline;
    private Integer totalOffline;

    public OnlineByApType() {
    }

    public ApItem[] getOnlineByApTypeItems() {
        return onlineByApTypeItems;
    }

    public void setOnlineByApTypeItems(ApItem[] onlineByApTypeItems) {
        this.onlineByApTypeItems = onlineByApTypeItems;
    }

    public Integer getTotalOnline() {
        return totalOnline;
    }

    public void setTotalOnline(Integer totalOnline) {
        this.totalOnline = totalOnline;
    }

    public Integer getTotalOffline() {
        return totalOffline;
    }

    public void setTotalOffline(Integer totalOffline) {
        this.totalOffline = totalOffline;
    }
}
