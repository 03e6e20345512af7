/*
 * Carries one user session as a report row: the constructor fills all twelve fields, getters and
 * setters expose them, and getReportRowElements flattens them into strings in constructor order.
 * In AllSessionsReport one is built per database record, with the times already formatted as
 * strings and the traffic counters as boxed Long values that may be null.
 */
package org.cyberix.softwlc.executor.dto.report;

import java.util.Arrays;
import java.util.List;

/**
 * Строка отчета с данными сессии пользователя.
 */
public class UserSessionItem implements ReportRow {

    private String username;

    private String userMac;

    private String userIp;

    private String apDomain;

    private String ssid;

    private String nasMac;

    private String nasIp;

    /**
     * Start and end times are kept as preformatted text, not as date objects, so no further
     * formatting happens here.
     */
    private String startTime;

    private String endTime;

    private String sessionTime;

    /**
     * Byte counters are boxed, so a missing column value stays null rather than becoming zero.
     */
    private Long inputOctets;

    private Long outputOctets;

    /**
     * Parameters follow the column order of getReportRowElements, twelve in all; swapping two
     * String arguments still compiles and puts values in the wrong cells.
     */
    public UserSessionItem(String username, String userMac, String userIp, String apDomain,
                           String ssid, String nasMac, String nasIp, String startTime,
                           String endTime, String sessionTime, Long inputOctets, Long outputOctets) {
        this.username = username;
        this.userMac = userMac;
        this.userIp = userIp;
        this.apDomain = apDomain;
        this.ssid = ssid;
        this.nasMac = nasMac;
        this.nasIp = nasIp;
        this.startTime = startTime;
        this.endTime = endTime;
        this.sessionTime = sessionTime;
        this.inputOctets = inputOctets;
        this.outputOctets = outputOctets;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getUserMac() {
        return userMac;
    }

    public void setUserMac(String userMac) {
        this.userMac = userMac;
    }

    public String getUserIp() {
        return userIp;
    }

    public void setUserIp(String userIp) {
        this.userIp = userIp;
    }

    public String getApDomain() {
        return apDomain;
    }

    public void setApDomain(String apDomain) {
        this.apDomain = apDomain;
    }

    public String getSsid() {
        return ssid;
    }

    public void setSsid(String ssid) {
        this.ssid = ssid;
    }

    public String getNasMac() {
        return nasMac;
    }

    public void setNasMac(String nasMac) {
        this.nasMac = nasMac;
    }

    public String getNasIp() {
        return nasIp;
    }

    public void setNasIp(String nasIp) {
        this.nasIp = nasIp;
    }

    public String getStartTime() {
        return startTime;
    }

    public void setStartTime(String startTime) {
        this.startTime = startTime;
    }

    public String getEndTime() {
        return endTime;
    }

    public void setEndTime(String endTime) {
        this.endTime = endTime;
    }

    public String getSessionTime() {
        return sessionTime;
    }

    public void setSessionTime(String sessionTime) {
        this.sessionTime = sessionTime;
    }

    public Long getInputOctets() {
        return inputOctets;
    }

    public void setInputOctets(Long inputOctets) {
        this.inputOctets = inputOctets;
    }

    public Long getOutputOctets() {
        return outputOctets;
    }

    public void setOutputOctets(Long outputOctets) {
        this.outputOctets = outputOctets;
    }

    @Override
    public String toString() {
        // Strings up to nasIp are wrapped in single quotes, the time and counter values are
        // printed bare, and null fields show as null.
        return "UserSessionItem{" +
                "username='" + username + '\'' +
                ", userMac='" + userMac + '\'' +
                ", userIp='" + userIp + '\'' +
                ", apDomain='" + apDomain + '\'' +
                ", ssid='" + ssid + '\'' +
                ", nasMac='" + nasMac + '\'' +
                ", nasIp='" + nasIp + '\'' +
                ", startTime=" + startTime +
                ", endTime=" + endTime +
                ", sessionTime=" + sessionTime +
                ", inputOctets=" + inputOctets +
                ", outputOctets=" + outputOctets +
                '}';
    }

    @Override
    public List<String> getReportRowElements() {
        // Builds a fixed-size list of twelve elements in constructor order; for inputOctets 1024
        // and outputOctets 2048 the last two cells are "1024" and "2048". String fields pass
        // through and may be null elements, but both counters must be non-null here because
        // toString is called on them, otherwise a NullPointerException is thrown.
        return Arrays.asList(
                this.username,
                this.userMac,
                this.userIp,
                this.apDomain,
                this.ssid,
                this.nasMac,
                this.nasIp,
                this.startTime,
                this.endTime,
                this.sessionTime,
                this.inputOctets.toString(),
                this.outputOctets.toString());
    }
}
