/*
 * Holds traffic totals for one SSID, named by ssidName and ssidDomain, or for the summary row when
 * summary is true. It is a plain bean with setters only and no accumulation methods, unlike
 * NbiRadiusSSIDIntervalStatisticsItem, so each value is set whole by the caller.
 */
package org.cyberix.radius.nbi.object.response.ssidstats;

/**
 * Traffic of one SSID over a period, or the summary of all SSIDs.
 */
public class NbiRadiusSSIDStatisticsItem {
    private String ssidName;
    private String ssidDomain;
    /**
     * False by default; a summary row may leave ssidName and ssidDomain null, since nothing here
     * requires them.
     */
    private boolean summary;
    private long bytesIn;
    private long bytesOut;
    private long connectionsCount;
    /**
     * Unique counts are long here but int in NbiRadiusSSIDIntervalStatisticsItem, so copying a
     * value into that class needs a range check or cast.
     */
    private long uniqMacCount;
    private long uniqUsersCount;
    /**
     * Primitive int that reads 0 when never set, the same as a period with no active APs.
     */
    private int activeAPs;

    public NbiRadiusSSIDStatisticsItem() {
    }

    public String getSsidName() {
        return ssidName;
    }

    public void setSsidName(String ssidName) {
        this.ssidName = ssidName;
    }

    public String getSsidDomain() {
        return ssidDomain;
    }

    public void setSsidDomain(String ssidDomain) {
        this.ssidDomain = ssidDomain;
    }

    public boolean isSummary() {
        return summary;
    }

    public void setSummary(boolean summary) {
        this.summary = summary;
    }

    public long getBytesIn() {
        return bytesIn;
    }

    public void setBytesIn(long bytesIn) {
        this.bytesIn = bytesIn;
    }

    public long getBytesOut() {
        return bytesOut;
    }

    public void setBytesOut(long bytesOut) {
        this.bytesOut = bytesOut;
    }

    public long getConnectionsCount() {
        return connectionsCount;
    }

    public void setConnectionsCount(long connectionsCount) {
        this.connectionsCount = connectionsCount;
    }

    public long getUniqMacCount() {
        return uniqMacCount;
    }

    public void setUniqMacCount(long uniqMacCount) {
        this.uniqMacCount = uniqMacCount;
    }

    public long getUniqUsersCount() {
        return uniqUsersCount;
    }

    public void setUniqUsersCount(long uniqUsersCount) {
        this.uniqUsersCount = uniqUsersCount;
    }

    public int getActiveAPs() {
        return activeAPs;
    }

    public void setActiveAPs(int activeAPs) {
        this.activeAPs = activeAPs;
    }
}
