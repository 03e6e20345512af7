/*
 * Mutable bean holding one access point's accounting totals: connections, unique MACs, unique
 * accounts, input and output octets, and lost packets. It is filled through setters after the
 * no-argument constructor. The int and long counts default to 0, while the BigInteger octet totals
 * stay null until set.
 */
package org.cyberix.radius.nbi.object.statistics;

import java.math.BigInteger;

/**
 * Accounting totals of one access point (radacct).
 */
public class AcctStats {
    private int connections;
    private int uniqueMac;
    private int uniqueAccounts;
    /**
     * BigInteger, so summed octets cannot overflow; readers must handle null if the total was
     * never set.
     */
    private BigInteger inputOctets;
    private BigInteger outputOctets;
    private long lostPackets;

    public AcctStats() {
    }

    public int getConnections() {
        return connections;
    }

    public void setConnections(int connections) {
        this.connections = connections;
    }

    public int getUniqueMac() {
        return uniqueMac;
    }

    public void setUniqueMac(int uniqueMac) {
        this.uniqueMac = uniqueMac;
    }

    public int getUniqueAccounts() {
        return uniqueAccounts;
    }

    public void setUniqueAccounts(int uniqueAccounts) {
        this.uniqueAccounts = uniqueAccounts;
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

    public long getLostPackets() {
        return lostPackets;
    }

    public void setLostPackets(long lostPackets) {
        this.lostPackets = lostPackets;
    }
}
