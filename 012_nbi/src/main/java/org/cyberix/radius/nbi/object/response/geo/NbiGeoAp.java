/*
 * Map marker data for a cluster of access points, or for the total, held in one mutable object. It
 * carries an optional AP identity, the position, user, AP and VAP counts, and capacity figures.
 * Its only constructor takes no arguments, so each field is filled by its setter and unset numbers
 * read as 0.
 */
package org.cyberix.radius.nbi.object.response.geo;

import org.cyberix.radius.nbi.object.response.apList.NbiApInfo;

/**
 * A cluster of access points on the map (or the total): position, users, AP and VAP counts, capacity.
 */
public class NbiGeoAp {
    /**
     * Identity of an access point as NbiApInfo; it is null unless setApInfo is called.
     */
    private NbiApInfo apInfo;
    /**
     * Position in double precision; an unset value reads 0, which is also a valid coordinate.
     */
    private double latitude;
    private double longitude;
    /**
     * latD and lonD are separate int values, not derived here from latitude and longitude.
     */
    private int latD;
    private int lonD;
    /**
     * Users online are kept as separate 24 and 50 counts with no combined field; callers needing
     * both must add them.
     */
    private long userOnline24;
    private long userOnline50;
    /**
     * apOnline and apOffline are independent counts; nothing here keeps them consistent with each
     * other or with the VAP counts.
     */
    private long apOnline;
    private long apOffline;
    /**
     * Capacity figures: maxUsers is a long count, while maxTraffic is a double and so can hold
     * fractional values.
     */
    private long maxUsers;
    private double maxTraffic;
    /**
     * VAP counts use the same 24 and 50 split as the user counts.
     */
    private long vapOn24;
    private long vapOn50;

    public NbiGeoAp() {
    }

    public NbiApInfo getApInfo() {
        return apInfo;
    }

    public void setApInfo(NbiApInfo apInfo) {
        this.apInfo = apInfo;
    }

    public double getLatitude() {
        return latitude;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public int getLatD() {
        return latD;
    }

    public void setLatD(int latD) {
        this.latD = latD;
    }

    public int getLonD() {
        return lonD;
    }

    public void setLonD(int lonD) {
        this.lonD = lonD;
    }

    public long getUserOnline24() {
        return userOnline24;
    }

    public void setUserOnline24(long userOnline24) {
        this.userOnline24 = userOnline24;
    }

    public long getUserOnline50() {
        return userOnline50;
    }

    public void setUserOnline50(long userOnline50) {
        this.userOnline50 = userOnline50;
    }

    public long getApOnline() {
        return apOnline;
    }

    public void setApOnline(long apOnline) {
        this.apOnline = apOnline;
    }

    public long getApOffline() {
        return apOffline;
    }

    public void setApOffline(long apOffline) {
        this.apOffline = apOffline;
    }

    public long getMaxUsers() {
        return maxUsers;
    }

    public void setMaxUsers(long maxUsers) {
        this.maxUsers = maxUsers;
    }

    public double getMaxTraffic() {
        return maxTraffic;
    }

    public void setMaxTraffic(double maxTraffic) {
        this.maxTraffic = maxTraffic;
    }

    public long getVapOn24() {
        return vapOn24;
    }

    public void setVapOn24(long vapOn24) {
        this.vapOn24 = vapOn24;
    }

    public long getVapOn50() {
        return vapOn50;
    }

    public void setVapOn50(long vapOn50) {
        this.vapOn50 = vapOn50;
    }
}
