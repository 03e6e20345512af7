/*
 * Node of a tree of per-domain accounting totals. Each node holds the counts for one domain, and
 * its child nodes sit in leaf, which may nest further.
 */
package org.cyberix.radius.nbi.object.response;

import java.math.BigDecimal;

/**
 * Accounting totals of a domain and, as leaves, of its child domains.
 */
public class NbiApDomainStatistics {
    private String domain;
    /**
     * Counts of distinct MACs, accounts and connections are int, so unset they read 0.
     */
    private int uniqueMAC;
    private int uniqueAccount;
    private int connections;
    /**
     * Octet totals are BigDecimal, unlike the BigInteger counters of NbiAcct, and stay null until
     * set.
     */
    private BigDecimal inputOctets;
    private BigDecimal outputOctets;
    /**
     * A long, so a lost-packet total beyond the int range still fits; it defaults to 0.
     */
    private long lostPackets;
    /**
     * An int count that defaults to 0 and is kept separate from the connection figures.
     */
    private int apCount;
    /**
     * Null when no children were set; the array is stored by reference, not copied.
     */
    private NbiApDomainStatistics[] leaf;

    public NbiApDomainStatistics() {
    }

    public String getDomain() {
        return domain;
    }

    public void setDomain(String domain) {
        this.domain = domain;
    }

    public int getUniqueMAC() {
        return uniqueMAC;
    }

    public void setUniqueMAC(int uniqueMAC) {
        this.uniqueMAC = uniqueMAC;
    }

    public int getUniqueAccount() {
        return uniqueAccount;
    }

    public void setUniqueAccount(int uniqueAccount) {
        this.uniqueAccount = uniqueAccount;
    }

    public int getConnections() {
        return connections;
    }

    public void setConnections(int connections) {
        this.connections = connections;
    }

    public BigDecimal getInputOctets() {
        return inputOctets;
    }

    public void setInputOctets(BigDecimal inputOctets) {
        this.inputOctets = inputOctets;
    }

    public BigDecimal getOutputOctets() {
        return outputOctets;
    }

    public void setOutputOctets(BigDecimal outputOctets) {
        this.outputOctets = outputOctets;
    }

    public long getLostPackets() {
        return lostPackets;
    }

    public void setLostPackets(long lostPackets) {
        this.lostPackets = lostPackets;
    }

    public int getApCount() {
        return apCount;
    }

    public void setApCount(int apCount) {
        this.apCount = apCount;
    }

    public NbiApDomainStatistics[] getLeaf() {
        return leaf;
    }

    public void setLeaf(NbiApDomainStatistics[] leaf) {
        this.leaf = leaf;
    }
}
