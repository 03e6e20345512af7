/*
 * A plain bean for one location history row: a user name, a device MAC, a NAS IP and an AP MAC,
 * with start and stop times. It can be built empty and filled by setters, or filled at once by the
 * six-argument constructor.
 */
package org.cyberix.radius.nbi.object.response.locationHistory;

import java.util.Calendar;

/**
 * A stay of a user or device at one access point: from the first session start to the last stop.
 */
public class NbiLocationHistoryItem {
    private String username;
    private String mac;
    private String nasIp;
    private String apMac;
    private Calendar startTime;
    private Calendar stopTime;

    public NbiLocationHistoryItem() {
    }

    /**
     * Four arguments are String and two are Calendar, so swapping mac with apMac, or startTime
     * with stopTime, still compiles; keep the argument order when calling. The Calendars are
     * stored as passed, not copied.
     */
    public NbiLocationHistoryItem(String username, String mac, String nasIp, String apMac, Calendar startTime, Calendar stopTime) {
        this.username = username;
        this.mac = mac;
        this.nasIp = nasIp;
        this.apMac = apMac;
        this.startTime = startTime;
        this.stopTime = stopTime;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getMac() {
        return mac;
    }

    public void setMac(String mac) {
        this.mac = mac;
    }

    public String getNasIp() {
        return nasIp;
    }

    public void setNasIp(String nasIp) {
        this.nasIp = nasIp;
    }

    public String getApMac() {
        return apMac;
    }

    public void setApMac(String apMac) {
        this.apMac = apMac;
    }

    public Calendar getStartTime() {
        return startTime;
    }

    public void setStartTime(Calendar startTime) {
        this.startTime = startTime;
    }

    public Calendar getStopTime() {
        return stopTime;
    }

    public void setStopTime(Calendar stopTime) {
        this.stopTime = stopTime;
    }
}
