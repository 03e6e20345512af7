package org.cyberix.radius.nbi.object.statistics;

import java.sql.Timestamp;

/**
 * A user's session (or first session) in a statistics window, with the count of visits and the
 * group keys (number and text) it is tallied under.
 */
public class UserReturnEntry {
    private final String username;
    private final String domain;
    private final Timestamp time;
    private int count;
    private int intid;
    private String strid;

    public UserReturnEntry(String username, String domain, Timestamp time) {
        this.username = username;
        this.domain = domain;
        this.time = time;
    }

    public String getUsername() {
        return username;
    }

    public String getDomain() {
        return domain;
    }

    public Timestamp getTime() {
        return time;
    }

    public int getCount() {
        return count;
    }

    public UserReturnEntry setCount(int count) {
        this.count = count;
        return this;
    }

    public int getIntid() {
        return intid;
    }

    public void setIntid(int intid) {
        this.intid = intid;
    }

    public String getStrid() {
        return strid;
    }

    public void setStrid(String strid) {
        this.strid = strid;
    }
}
