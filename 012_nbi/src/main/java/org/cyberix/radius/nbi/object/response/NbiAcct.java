/*
 * Plain data holder for one accounting record, filled through setters after the no-argument
 * constructor, with no logic of its own. NbiCodeAcctResponse and NbiCodeAcctSummaryResponse carry
 * arrays of it, and the summary response also uses one instance as its totals row.
 */
package org.cyberix.radius.nbi.object.response;

import java.math.BigInteger;
import java.util.Calendar;

/**
 * An accounting session of a RADIUS user (radacct), with the secret and domain of its NAS.
 */
public class NbiAcct {
    /**
     * Times are Calendar objects kept by reference: the setters store what they receive without
     * copying, so later changes by the caller are visible here.
     */
    private Calendar startTime;
    private Calendar stopTime;
    /**
     * Traffic, time and drop counters are BigInteger, so a count past the range of long is carried
     * without overflow; an unset counter is null, not zero.
     */
    private BigInteger inputOctets;
    private BigInteger outputOctets;
    private BigInteger sessionTime;
    /**
     * Drop counters come in packet and byte pairs for each direction, four in all.
     */
    private BigInteger inputPacketsDrop;
    private BigInteger outputPacketsDrop;
    private BigInteger inputBytesDrop;
    private BigInteger outputBytesDrop;
    /**
     * outputPacketLost is a separate counter from the drop counters above, and nothing here
     * derives one from the other.
     */
    private BigInteger outputPacketLost;
    /**
     * User and device identity fields are all strings with no format check, so a MAC or IP address
     * is stored exactly as received.
     */
    private String username;
    private String userMAC;
    /**
     * nasIP, nasSecret, nasDomain and nasMac sit beside the user fields in the same flat object
     * rather than in a nested object.
     */
    private String nasIP;
    private String domain;
    private String nasSecret;
    private String nasDomain;
    /**
     * sessionId and uniqueId are separate strings; nothing here ties them to each other or makes
     * either unique.
     */
    private String sessionId;
    private String uniqueId;
    /**
     * groupname and realm are free text, and an empty string and null are both possible and
     * distinct.
     */
    private String groupname;
    private String realm;
    /**
     * Port id and port type are strings, so any form is kept without parsing or normalizing.
     */
    private String nasPortId;
    private String nasPortType;
    private String authentic;
    private String connectionInfoStart;
    private String connectionInfoStop;
    private String nasMac;
    /**
     * terminateCause, serviceType, framedProtocol and framedAddress are strings as well, so codes
     * or names pass through untranslated.
     */
    private String terminateCause;
    private String serviceType;
    private String framedProtocol;
    private String framedAddress;
    /**
     * The delays are primitive int, unlike the other numbers: unset they read as 0, so a zero
     * delay and a missing one look the same.
     */
    private int startDelay;
    private int stopDelay;
    private String xascendSessionSvrKey;

    /**
     * Leaves every reference field null and both delays 0 until setters run.
     */
    public NbiAcct() {
    }

    /**
     * Getters return the stored reference, not a copy, so changing the returned Calendar changes
     * this record.
     */
    public Calendar getStartTime() {
        return startTime;
    }

    public void setStartTime(Calendar startTime) {
        this.startTime = startTime;
    }

    public Calendar getStopTime() {
        return stopTime;
    }

    public void setStopTime(Calendar stopTime) {
        this.stopTime = stopTime;
    }

    public BigInteger getInputOctets() {
        return inputOctets;
    }

    public void setInputOctets(BigInteger inputOctets) {
        // Setters overwrite without checks, and a negative or null counter is accepted as given.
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

    public BigInteger getInputPacketsDrop() {
        return inputPacketsDrop;
    }

    public void setInputPacketsDrop(BigInteger inputPacketsDrop) {
        this.inputPacketsDrop = inputPacketsDrop;
    }

    public BigInteger getOutputPacketsDrop() {
        return outputPacketsDrop;
    }

    public void setOutputPacketsDrop(BigInteger outputPacketsDrop) {
        this.outputPacketsDrop = outputPacketsDrop;
    }

    public BigInteger getInputBytesDrop() {
        return inputBytesDrop;
    }

    public void setInputBytesDrop(BigInteger inputBytesDrop) {
        this.inputBytesDrop = inputBytesDrop;
    }

    public BigInteger getOutputBytesDrop() {
        return outputBytesDrop;
    }

    public void setOutputBytesDrop(BigInteger outputBytesDrop) {
        this.outputBytesDrop = outputBytesDrop;
    }

    public BigInteger getOutputPacketLost() {
        return outputPacketLost;
    }

    public void setOutputPacketLost(BigInteger outputPacketLost) {
        this.outputPacketLost = outputPacketLost;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getUserMAC() {
        return userMAC;
    }

    public void setUserMAC(String userMAC) {
        this.userMAC = userMAC;
    }

    public String getNasIP() {
        return nasIP;
    }

    public void setNasIP(String nasIP) {
        this.nasIP = nasIP;
    }

    public String getDomain() {
        return domain;
    }

    public void setDomain(String domain) {
        this.domain = domain;
    }

    public String getNasSecret() {
        return nasSecret;
    }

    public void setNasSecret(String nasSecret) {
        this.nasSecret = nasSecret;
    }

    public String getNasDomain() {
        return nasDomain;
    }

    public void setNasDomain(String nasDomain) {
        this.nasDomain = nasDomain;
    }

    public String getSessionId() {
        return sessionId;
    }

    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }

    public String getUniqueId() {
        return uniqueId;
    }

    public void setUniqueId(String uniqueId) {
        this.uniqueId = uniqueId;
    }

    public String getGroupname() {
        return groupname;
    }

    public void setGroupname(String groupname) {
        this.groupname = groupname;
    }

    public String getRealm() {
        return realm;
    }

    public void setRealm(String realm) {
        this.realm = realm;
    }

    public String getNasPortId() {
        return nasPortId;
    }

    public void setNasPortId(String nasPortId) {
        this.nasPortId = nasPortId;
    }

    public String getNasPortType() {
        return nasPortType;
    }

    public void setNasPortType(String nasPortType) {
        this.nasPortType = nasPortType;
    }

    public String getAuthentic() {
        return authentic;
    }

    public void setAuthentic(String authentic) {
        this.authentic = authentic;
    }

    public String getConnectionInfoStart() {
        return connectionInfoStart;
    }

    public void setConnectionInfoStart(String connectionInfoStart) {
        this.connectionInfoStart = connectionInfoStart;
    }

    public String getConnectionInfoStop() {
        return connectionInfoStop;
    }

    public void setConnectionInfoStop(String connectionInfoStop) {
        this.connectionInfoStop = connectionInfoStop;
    }

    public String getNasMac() {
        return nasMac;
    }

    public void setNasMac(String nasMac) {
        this.nasMac = nasMac;
    }

    public String getTerminateCause() {
        return terminateCause;
    }

    public void setTerminateCause(String terminateCause) {
        this.terminateCause = terminateCause;
    }

    public String getServiceType() {
        return serviceType;
    }

    public void setServiceType(String serviceType) {
        this.serviceType = serviceType;
    }

    public String getFramedProtocol() {
        return framedProtocol;
    }

    public void setFramedProtocol(String framedProtocol) {
        this.framedProtocol = framedProtocol;
    }

    public String getFramedAddress() {
        return framedAddress;
    }

    public void setFramedAddress(String framedAddress) {
        this.framedAddress = framedAddress;
    }

    public int getStartDelay() {
        return startDelay;
    }

    /**
     * There is no range check, so a negative delay is stored as given.
     */
    public void setStartDelay(int startDelay) {
        this.startDelay = startDelay;
    }

    public int getStopDelay() {
        return stopDelay;
    }

    public void setStopDelay(int stopDelay) {
        this.stopDelay = stopDelay;
    }

    public String getXascendSessionSvrKey() {
        return xascendSessionSvrKey;
    }

    public void setXascendSessionSvrKey(String xascendSessionSvrKey) {
        this.xascendSessionSvrKey = xascendSessionSvrKey;
    }
}
