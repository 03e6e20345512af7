package org.cyberix.radius.nbi.object.response.userSessions;

import java.io.Serializable;
import java.math.BigInteger;

/**
 * This is a serializable row of a user session listing. Times are kept as text exactly as
 * supplied, with no parsing in this class.
 */
public class NbiUserSessionItem implements Serializable {
    // имя пользователя который проходил авторизацию
    private String username;
    // mac-адрес пользователя
    private String userMac;
    // ip-адрес пользователя
    private String userIp;
    // путь вложенности точки доступа на которой проводилась авторизация
    private String apDomain;
    // имя ssid в рамках которой авторизовался пользователь
    private String ssid;
    // mac-адрес точки доступа
    private String nasMac;
    // ip-адрес точки доступа
    private String nasIp;
    // дата и время начала сессии пользователя
    private String startTime;
    // дата и время окончания сессии пользователя
    private String endTime;
    // длительность сессии в секундах
    private int sessionTime;
    // количество переданных байт на сессию от точки доступа
    private BigInteger inputOctets;
    // количество переданных байт на сессию
    private BigInteger outputOctets;
    // уникальный идентификатор сессии (Acct-Unique-Session-Id)
    private String acctUniqueId;
    // идентификатор сессии в пределах Nas (Acct-Session-Id)
    private String acctSessionId;


    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getUserMac() {
        return userMac;
    }

    public void setUserMac(String userMac) {
        this.userMac = userMac;
    }

    public String getUserIp() {
        return userIp;
    }

    public void setUserIp(String userIp) {
        this.userIp = userIp;
    }

    public String getApDomain() {
        return apDomain;
    }

    public void setApDomain(String apDomain) {
        this.apDomain = apDomain;
    }

    public String getSsid() {
        return ssid;
    }

    public void setSsid(String ssid) {
        this.ssid = ssid;
    }

    public String getNasMac() {
        return nasMac;
    }

    public void setNasMac(String nasMac) {
        this.nasMac = nasMac;
    }

    public String getNasIp() {
        return nasIp;
    }

    public void setNasIp(String nasIp) {
        this.nasIp = nasIp;
    }

    public String getStartTime() {
        return startTime;
    }

    /**
     * Stored verbatim; its format is whatever the producer wrote, so compare as text only with
     * care.
     */
    public void setStartTime(String startTime) {
        this.startTime = startTime;
    }

    public String getEndTime() {
        return endTime;
    }

    public void setEndTime(String endTime) {
        this.endTime = endTime;
    }

    public int getSessionTime() {
        return sessionTime;
    }

    /**
     * The value is whole seconds in an int, e.g. 3600 is one hour. The maximum, 2147483647, is
     * about 68 years. If never set it reads 0, not null.
     */
    public void setSessionTime(int sessionTime) {
        this.sessionTime = sessionTime;
    }

    public BigInteger getInputOctets() {
        return inputOctets;
    }

    /**
     * BigInteger leaves byte totals unbounded by a fixed width. It stays null if never set, unlike
     * sessionTime.
     */
    public void setInputOctets(BigInteger inputOctets) {
        this.inputOctets = inputOctets;
    }

    public BigInteger getOutputOctets() {
        return outputOctets;
    }

    public void setOutputOctets(BigInteger outputOctets) {
        this.outputOctets = outputOctets;
    }

    public String getAcctUniqueId() {
        return acctUniqueId;
    }

    public void setAcctUniqueId(String acctUniqueId) {
        this.acctUniqueId = acctUniqueId;
    }

    public String getAcctSessionId() {
        return acctSessionId;
    }

    public void setAcctSessionId(String acctSessionId) {
        this.acctSessionId = acctSessionId;
    }
}
