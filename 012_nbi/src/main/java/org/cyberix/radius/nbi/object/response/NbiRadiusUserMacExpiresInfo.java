/*
 * Holds one MAC address together with the account that owns it, meaning a username and domain,
 * plus its expiry, last-activity time and timeout, as a plain bean.
 */
package org.cyberix.radius.nbi.object.response;

import java.util.Calendar;

/**
 * A MAC binding with its RADIUS account in a response.
 */
public class NbiRadiusUserMacExpiresInfo {
    private String mac;
    private String username;
    private String domain;
    /**
     * Both Calendar fields keep the reference they are given, so a later change to that Calendar
     * shows through the getter.
     */
    private Calendar expires;
    private Calendar lastActivity;
    /**
     * Integer rather than int, so a missing timeout stays null instead of becoming 0.
     */
    private Integer openTimeout;

    public NbiRadiusUserMacExpiresInfo() {
    }

    public String getMac() {
        return mac;
    }

    public void setMac(String mac) {
        this.mac = mac;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getDomain() {
        return domain;
    }

    public void setDomain(String domain) {
        this.domain = domain;
    }

    public Calendar getExpires() {
        return expires;
    }

    public void setExpires(Calendar expires) {
        this.expires = expires;
    }

    public Calendar getLastActivity() {
        return lastActivity;
    }

    public void setLastActivity(Calendar lastActivity) {
        this.lastActivity = lastActivity;
    }

    public Integer getOpenTimeout() {
        return openTimeout;
    }

    public void setOpenTimeout(Integer openTimeout) {
        this.openTimeout = openTimeout;
    }
}
