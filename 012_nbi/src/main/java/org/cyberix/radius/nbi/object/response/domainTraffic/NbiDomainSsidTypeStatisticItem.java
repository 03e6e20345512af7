/*
 * For one domain and SSID type, records the octet sum in each direction and counts of distinct
 * MACs and logins. All fields are set through setters after the no-argument constructor.
 */
package org.cyberix.radius.nbi.object.response.domainTraffic;

import java.math.BigInteger;

/**
 * Traffic and unique MACs/logins of a domain for one SSID type.
 */
public class NbiDomainSsidTypeStatisticItem {
    /**
     * SSID type as an int code; this class holds no mapping of what the codes mean.
     */
    private int ssidType;
    /**
     * BigInteger keeps octet sums from overflowing a long; when unset, both sums are null, not
     * zero.
     */
    private BigInteger inputOctets;
    private BigInteger outputOctets;
    /**
     * Both counts are 0 until set.
     */
    private long countUnicMac;
    private long countUnicLogin;

    public NbiDomainSsidTypeStatisticItem() {
    }

    public int getSsidType() {
        return ssidType;
    }

    public void setSsidType(int ssidType) {
        this.ssidType = ssidType;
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

    public long getCountUnicMac() {
        return countUnicMac;
    }

    public void setCountUnicMac(long countUnicMac) {
        this.countUnicMac = countUnicMac;
    }

    public long getCountUnicLogin() {
        return countUnicLogin;
    }

    public void setCountUnicLogin(long countUnicLogin) {
        this.countUnicLogin = countUnicLogin;
    }
}
