/*
 * Holds server properties next to the inherited result code, each filled by its own setter after
 * construction; nothing here computes one field from another.
 */
package org.cyberix.radius.nbi.object.response;

import java.util.Calendar;

/**
 * The server: version, host name, Java version, start time and uptime in seconds.
 */
public class NbiCodeServerInfoResponse extends NbiResponse {
    private String version;
    private String hostName;
    private String javaVersion;
    /**
     * Kept by reference, so later changes to the Calendar object that was passed in also show
     * through getStartTime.
     */
    private Calendar startTime;
    /**
     * A long set independently of startTime, 0 until setUptime is called; keeping the two
     * consistent is up to the caller.
     */
    private long uptime;

    public NbiCodeServerInfoResponse() {
    }

    public NbiCodeServerInfoResponse(NbiResponse response) {
        super(response.getCode(), response.getDetail());
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public String getHostName() {
        return hostName;
    }

    public void setHostName(String hostName) {
        this.hostName = hostName;
    }

    public String getJavaVersion() {
        return javaVersion;
    }

    public void setJavaVersion(String javaVersion) {
        this.javaVersion = javaVersion;
    }

    public Calendar getStartTime() {
        return startTime;
    }

    public void setStartTime(Calendar startTime) {
        this.startTime = startTime;
    }

    public long getUptime() {
        return uptime;
    }

    public void setUptime(long uptime) {
        this.uptime = uptime;
    }
}
