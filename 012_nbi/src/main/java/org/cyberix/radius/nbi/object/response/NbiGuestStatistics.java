/*
 * Carries a result code and detail together with three guest figures for an SSID. A response is
 * built in one of two ways: as an error copied from another response or an ErrorCode, or as a
 * success from the three figures.
 */
package org.cyberix.radius.nbi.object.response;

import java.math.BigInteger;
import org.cyberix.radius.nbi.object.ErrorCode;

/**
 * Result code with the guests of an SSID: online now, seen today, today's traffic.
 */
public class NbiGuestStatistics extends NbiResponse {
    private BigInteger onlineUsers;
    private BigInteger todayUsers;
    private BigInteger todayTraffic;

    /**
     * The implicit super() call sets the code to ErrorCode.SUCCESS, and all three figures stay
     * null until set.
     */
    public NbiGuestStatistics() {
    }

    /**
     * Copies only the code and detail, so an error can be returned in this type with all three
     * figures null.
     */
    public NbiGuestStatistics(NbiResponse response) {
        super(response.getCode(), response.getDetail());
    }

    public NbiGuestStatistics(ErrorCode code, String detail) {
        super(code, detail);
    }

    /**
     * The implicit super() call sets the code to ErrorCode.SUCCESS with a null detail, and the
     * three figures are stored as given.
     */
    public NbiGuestStatistics(BigInteger onlineUsers, BigInteger todayUsers, BigInteger todayTraffic) {
        this.onlineUsers = onlineUsers;
        this.todayUsers = todayUsers;
        this.todayTraffic = todayTraffic;
    }

    public BigInteger getOnlineUsers() {
        return onlineUsers;
    }

    public void setOnlineUsers(BigInteger onlineUsers) {
        this.onlineUsers = onlineUsers;
    }

    public BigInteger getTodayUsers() {
        return todayUsers;
    }

    public void setTodayUsers(BigInteger todayUsers) {
        this.todayUsers = todayUsers;
    }

    public BigInteger getTodayTraffic() {
        return todayTraffic;
    }

    public void setTodayTraffic(BigInteger todayTraffic) {
        this.todayTraffic = todayTraffic;
    }
}
