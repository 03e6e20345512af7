/*
 * Pairs an access point's NAS IP address and AP id with its AcctStats totals, the same two values
 * AcctApKey uses as a key. It is built either empty and filled by setters, or in one step by the
 * three-argument constructor.
 */
package org.cyberix.radius.nbi.object.response.statistic;

import org.cyberix.radius.nbi.object.statistics.AcctStats;

/**
 * Accounting totals of one access point (NAS address and access point id).
 */
public class NbiApStatistics {
    private String ip;
    private String apId;
    /**
     * Held by reference; the AcctStats object is not copied.
     */
    private AcctStats stats;

    public NbiApStatistics() {
    }

    public NbiApStatistics(String ip, String apId, AcctStats stats) {
        this.ip = ip;
        this.apId = apId;
        this.stats = stats;
    }

    public String getIp() {
        return ip;
    }

    public void setIp(String ip) {
        this.ip = ip;
    }

    public String getApId() {
        return apId;
    }

    public void setApId(String apId) {
        this.apId = apId;
    }

    public AcctStats getStats() {
        return stats;
    }

    public void setStats(AcctStats stats) {
        this.stats = stats;
    }
}
