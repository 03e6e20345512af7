/*
 * Accumulates traffic for one SSID time slot, keyed by its start time, or for the summary row when
 * summary is set. Connection, byte and lost-packet counters start at zero and grow through the inc
 * methods as records are added, while the unique user and MAC counts have only setters and are set
 * whole.
 */
package org.cyberix.radius.nbi.object.response.ssidstats;

import java.util.Calendar;

/**
 * Traffic of an SSID in one time interval (from its start time), or the summary of all intervals.
 */
public class NbiRadiusSSIDIntervalStatisticsItem {
    private Calendar startTime;
    private boolean summary;
    private long connectionsCount;
    private long bytesIn;
    private long bytesOut;
    private long pcktsLost;
    private int uniqUsersCount;
    private int uniqMacCount;

    public NbiRadiusSSIDIntervalStatisticsItem() {
    }

    /**
     * Sets only the start time; summary stays false and every counter 0, ready for the inc
     * methods. The Calendar is kept by reference, so changing it later moves this item's start
     * time.
     */
    public NbiRadiusSSIDIntervalStatisticsItem(Calendar startTime) {
        this.startTime = startTime;
    }

    public Calendar getStartTime() {
        return startTime;
    }

    public void setStartTime(Calendar startTime) {
        this.startTime = startTime;
    }

    public boolean isSummary() {
        return summary;
    }

    public void setSummary(boolean summary) {
        this.summary = summary;
    }

    public long getConnectionsCount() {
        return connectionsCount;
    }

    public void setConnectionsCount(long connectionsCount) {
        this.connectionsCount = connectionsCount;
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

    public long getPcktsLost() {
        return pcktsLost;
    }

    public void setPcktsLost(long pcktsLost) {
        this.pcktsLost = pcktsLost;
    }

    public int getUniqUsersCount() {
        return uniqUsersCount;
    }

    public void setUniqUsersCount(int uniqUsersCount) {
        this.uniqUsersCount = uniqUsersCount;
    }

    public int getUniqMacCount() {
        return uniqMacCount;
    }

    public void setUniqMacCount(int uniqMacCount) {
        this.uniqMacCount = uniqMacCount;
    }

    /**
     * One call per connection, e.g. three calls take connectionsCount from 0 to 3.
     */
    public void incConnectionsCount() {
        connectionsCount++;
    }

    /**
     * Adds to the running total, e.g. incBytesIn(1500) then incBytesIn(500) gives 2000; a negative
     * argument lowers it, and past Long.MAX_VALUE the sum wraps negative.
     */
    public void incBytesIn(long bytes) {
        bytesIn += bytes;
    }

    public void incBytesOut(long bytes) {
        bytesOut += bytes;
    }

    /**
     * Same accumulation for lost packets; none of the inc methods is synchronized, so one item
     * must not be filled from several threads at once.
     */
    public void incPcktsLost(long packets) {
        pcktsLost += packets;
    }
}
