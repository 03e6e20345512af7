/*
 * Carries the nine values of one devices-table row as plain fields, set together by the
 * constructor and read through matching getters. Every value except the user count is already
 * text, so any formatting of traffic, uptime or dates happens before the row is built.
 */
package org.cyberix.softwlc.executor.fullreport.dto;

/**
 * A row of the devices table.
 */
public class DevicesTableDto implements ReportDto {
    private String name;
    private String statusColor;
    private String domain;
    private String mac;
    private String ip;
    /**
     * Boxed, so a row can carry no user count at all; a null stays null here rather than becoming
     * zero.
     */
    private Integer maxUsers;
    private String maxTraffic;
    private String uptime;
    private String disconnectDate;

    /**
     * Arguments are positional and eight of the nine are strings. Swapping two of them, such as
     * mac and ip or uptime and disconnectDate, still compiles and only shows up as wrong columns
     * in the rendered table.
     */
    public DevicesTableDto(String name, String statusColor, String domain, String mac, String ip, Integer maxUsers, String maxTraffic, String uptime, String disconnectDate) {
        this.name = name;
        this.statusColor = statusColor;
        this.domain = domain;
        this.mac = mac;
        this.ip = ip;
        this.maxUsers = maxUsers;
        this.maxTraffic = maxTraffic;
        this.uptime = uptime;
        this.disconnectDate = disconnectDate;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getStatusColor() {
        return statusColor;
    }

    public void setStatusColor(String statusColor) {
        this.statusColor = statusColor;
    }

    public String getDomain() {
        return domain;
    }

    public void setDomain(String domain) {
        this.domain = domain;
    }

    public String getMac() {
        return mac;
    }

    public void setMac(String mac) {
        this.mac = mac;
    }

    public String getIp() {
        return ip;
    }

    public void setIp(String ip) {
        this.ip = ip;
    }

    public Integer getMaxUsers() {
        return maxUsers;
    }

    public void setMaxUsers(Integer maxUsers) {
        this.maxUsers = maxUsers;
    }

    public String getMaxTraffic() {
        return maxTraffic;
    }

    public void setMaxTraffic(String maxTraffic) {
        this.maxTraffic = maxTraffic;
    }

    public String getUptime() {
        return uptime;
    }

    public void setUptime(String uptime) {
        this.uptime = uptime;
    }

    public String getDisconnectDate() {
        return disconnectDate;
    }

    public void setDisconnectDate(String disconnectDate) {
        this.disconnectDate = disconnectDate;
    }
}
