/*
 * Response carrying three access point figures along with the inherited result code and detail.
 */
package org.cyberix.radius.nbi.object.response;

import java.math.BigInteger;
import org.cyberix.radius.nbi.object.ErrorCode;

/**
 * Result code with the access points of a domain: all, those with online sessions, online users.
 */
public class NbiApSummary extends NbiResponse {
    private int apCount;
    private int activeApCount;
    /**
     * BigInteger, so the online user count is not bounded by int like the two access point counts.
     */
    private BigInteger onlineUsers;

    public NbiApSummary() {
    }

    /**
     * Copies only code and detail from another response; the counts stay 0 and onlineUsers stays
     * null.
     */
    public NbiApSummary(NbiResponse response) {
        super(response.getCode(), response.getDetail());
    }

    public NbiApSummary(ErrorCode code, String detail) {
        super(code, detail);
    }

    /**
     * Sets only the figures, leaving code and detail as the no-argument superclass constructor
     * sets them.
     */
    public NbiApSummary(int apCount, int activeApCount, BigInteger onlineUsers) {
        this.apCount = apCount;
        this.activeApCount = activeApCount;
        this.onlineUsers = onlineUsers;
    }

    public int getApCount() {
        return apCount;
    }

    public void setApCount(int apCount) {
        this.apCount = apCount;
    }

    public int getActiveApCount() {
        return activeApCount;
    }

    public void setActiveApCount(int activeApCount) {
        this.activeApCount = activeApCount;
    }

    public BigInteger getOnlineUsers() {
        return onlineUsers;
    }

    public void setOnlineUsers(BigInteger onlineUsers) {
        this.onlineUsers = onlineUsers;
    }
}
