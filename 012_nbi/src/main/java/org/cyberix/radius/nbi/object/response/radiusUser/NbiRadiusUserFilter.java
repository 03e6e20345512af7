/*
 * Mutable serializable bean holding the criteria a user query can be narrowed by: free-text
 * fields, a device-type code, two Boolean flags and three date ranges given as start and end
 * pairs. Every field is an object type that stays null until its setter is called, so a caller can
 * tell an unset criterion from a false flag or a zero code. Getters and setters store and return
 * the same references without copying, and toString prints every field on one line.
 */
package org.cyberix.radius.nbi.object.response.radiusUser;

import java.io.Serializable;
import java.util.Date;

/**
 * Фильтры НБИ запросов при получении с них пользователей
 */
public class NbiRadiusUserFilter implements Serializable {

    /**
     * OS пользователя
     */
    private String os;

    /**
     * Вендор пользователя
     */
    private String vendor;

    /**
     * Тип устройства (1-телефон, 2-планшет, 3-ноутбук, 4-станция, 5-игровая консоль, 6-носимое устройство, 7-умный телевизор, 8-телевизионная приставка,
     * 9-VOIP)
     */
    private Integer devType;

    /**
     * Браузер пользователя
     */
    private String browser;

    /**
     * Признак согласия на рекламные рассылки
     */
    private Boolean advertisingAgreement;

    /**
     * Признак блокирования
     */
    private Boolean blocked;

    /**
     * Домен вложенности пользователя
     */
    private String domain;

    /**
     * Начало периода создания пользователей
     */
    private Date createDateStart;

    /**
     * Конец периода создания пользователей
     */
    private Date createDateEnd;

    /**
     * Начало периода обновления данных пользователей
     */
    private Date updateDateStart;

    /**
     * Конец периода обновления данных пользователей
     */
    private Date updateDateEnd;

    /**
     * Срок действия авторизации с
     */
    private Date validUntilStart;

    /**
     * Срок действия авторизации до
     */
    private Date validUntilEnd;

    /**
     * Поиск пользователей по имени
     */
    private String userName;

    /**
     * Строка поиска пользователей
     */
    private String searchString;

    /**
     * Поиск по названию SSID
     */
    private String ssidName;

    /**
     * Поиск по телефону
     */
    private String phoneNumber;

    public String getOs() {
        return os;
    }

    public void setOs(String os) {
        this.os = os;
    }

    public String getVendor() {
        return vendor;
    }

    public void setVendor(String vendor) {
        this.vendor = vendor;
    }

    /**
     * Integer rather than int, so null can stand for no device type. The setter does no range
     * check, so a value outside 1–9 is stored as given.
     */
    public Integer getDevType() {
        return devType;
    }

    public void setDevType(Integer devType) {
        this.devType = devType;
    }

    public String getBrowser() {
        return browser;
    }

    public void setBrowser(String browser) {
        this.browser = browser;
    }

    /**
     * Boolean has three states: null when never set, otherwise TRUE or FALSE. Unboxing the result
     * into a boolean throws NullPointerException when it is unset.
     */
    public Boolean getAdvertisingAgreement() {
        return advertisingAgreement;
    }

    public void setAdvertisingAgreement(Boolean advertisingAgreement) {
        this.advertisingAgreement = advertisingAgreement;
    }

    public Boolean getBlocked() {
        return blocked;
    }

    public void setBlocked(Boolean blocked) {
        this.blocked = blocked;
    }

    public String getDomain() {
        return domain;
    }

    public void setDomain(String domain) {
        this.domain = domain;
    }

    /**
     * Returns the stored Date instance itself, so changing it through the returned reference also
     * changes this filter's criterion.
     */
    public Date getCreateDateStart() {
        return createDateStart;
    }

    /**
     * Stores the caller's Date reference, so later changes to that Date object show through this
     * filter. Nothing checks that the start precedes createDateEnd.
     */
    public void setCreateDateStart(Date createDateStart) {
        this.createDateStart = createDateStart;
    }

    public Date getCreateDateEnd() {
        return createDateEnd;
    }

    public void setCreateDateEnd(Date createDateEnd) {
        this.createDateEnd = createDateEnd;
    }

    public Date getUpdateDateStart() {
        return updateDateStart;
    }

    public void setUpdateDateStart(Date updateDateStart) {
        this.updateDateStart = updateDateStart;
    }

    public Date getUpdateDateEnd() {
        return updateDateEnd;
    }

    public void setUpdateDateEnd(Date updateDateEnd) {
        this.updateDateEnd = updateDateEnd;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getSearchString() {
        return searchString;
    }

    public void setSearchString(String searchString) {
        this.searchString = searchString;
    }

    public String getSsidName() {
        return ssidName;
    }

    public void setSsidName(String ssidName) {
        this.ssidName = ssidName;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public void setPhoneNumber(String phoneNumber) {
        this.phoneNumber = phoneNumber;
    }

    /**
     * validUntilStart and validUntilEnd form the third start and end pair. They are declared
     * before userName but are printed last by toString.
     */
    public Date getValidUntilStart() {
        return validUntilStart;
    }

    public void setValidUntilStart(Date validUntilStart) {
        this.validUntilStart = validUntilStart;
    }

    public Date getValidUntilEnd() {
        return validUntilEnd;
    }

    public void setValidUntilEnd(Date validUntilEnd) {
        this.validUntilEnd = validUntilEnd;
    }

    @Override
    public String toString() {
        // String fields are wrapped in single quotes even when null, which gives os='null', while
        // Integer, Boolean and Date fields print bare. Dates go through Date.toString, which
        // renders them in the JVM default time zone.
        return "NbiRadiusUserFilter{" +
                "os='" + os + '\'' +
                ", vendor='" + vendor + '\'' +
                ", devType=" + devType +
                ", browser='" + browser + '\'' +
                ", advertisingAgreement=" + advertisingAgreement +
                ", blocked=" + blocked +
                ", domain='" + domain + '\'' +
                ", createDateStart=" + createDateStart +
                ", createDateEnd=" + createDateEnd +
                ", updateDateStart=" + updateDateStart +
                ", updateDateEnd=" + updateDateEnd +
                ", userName='" + userName + '\'' +
                ", searchString='" + searchString + '\'' +
                ", ssidName='" + ssidName + '\'' +
                ", phoneNumber='" + phoneNumber + '\'' +
                ", validUntilStart=" + validUntilStart +
                ", validUntilEnd=" + validUntilEnd +
                '}';
    }
}
