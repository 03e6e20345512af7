/*
 * Holds the accounting totals of one account as a mutable bean, built empty, filled field by field
 * through setters and read back through getters. The octet, session-time and dropped-byte totals
 * use BigInteger so large sums cannot overflow a long, and they stay null until set. The session
 * count is a primitive that starts at 0.
 */
package org.cyberix.radius.nbi.object.response.statistic;

import java.math.BigInteger;

/**
 * Accounting totals of one RADIUS account.
 */
public class NbiAccountStatistics {
    private String username;
    private String domain;
    private BigInteger inputOctets;
    private BigInteger outputOctets;
    private BigInteger sessionTime;
    private BigInteger outputBytesDrop;
    /**
     * Primitive, so an unset count reads 0 rather than null.
     */
    private long sessionsCount;
    /**
     * The array reference is stored and returned as given, not copied, so later changes by the
     * caller show through.
     */
    private String[] mac;

    public NbiAccountStatistics() {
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

    public BigInteger getInputOctets() {
        return inputOctets;
    }

    public void setInputOctets(BigInteger inputOctets) {
        this.inputOctets = inputOctets;
    }

    public BigInteger getOutputOctets() {
        return outputOctets;
    }

    public void setOutputOctets(BigInteger outputOctets) {
        this.outputOctets = outputOctets;
    }

    public BigInteger getSessionTime() {
        return sessionTime;
    }

    public void setSessionTime(BigInteger sessionTime) {
        this.sessionTime = sessionTime;
    }

    public BigInteger getOutputBytesDrop() {
        return outputBytesDrop;
    }

    public void setOutputBytesDrop(BigInteger outputBytesDrop) {
        this.outputBytesDrop = outputBytesDrop;
    }

    public long getSessionsCount() {
        return sessionsCount;
    }

    public void setSessionsCount(long sessionsCount) {
        this.sessionsCount = sessionsCount;
    }

    public String[] getMac() {
        return mac;
    }

    public void setMac(String[] mac) {
        this.mac = mac;
    }
}
