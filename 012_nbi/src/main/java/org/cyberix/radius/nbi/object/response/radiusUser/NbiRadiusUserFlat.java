/*
 * Flat record of one RADIUS user for listing: account identity, contact and organization data,
 * tariff and validity, client data, device details and a list of MAC addresses. It is a plain bean
 * with no logic, so every value is exactly what the caller set. The three booleans default to
 * false, deviceType to 0, and every object field, including validity_period and macsList, to null.
 * Dates are plain strings, not parsed or checked here, so their format is whatever the filler
 * wrote.
 */
package org.cyberix.radius.nbi.object.response.radiusUser;

import java.util.List;

/**
 * A RADIUS user as radstat describes it, with its MAC addresses.
 */
public class NbiRadiusUserFlat {
    private String userName;
    private String userDomain;
    /**
     * Stored as text with no parsing, so sorting or comparing these values needs knowledge of the
     * format the filler used.
     */
    private String createDate;
    private String userUpdateDate;
    /**
     * A single MAC kept apart from macsList; nothing here keeps the two consistent or requires mac
     * to appear in the list.
     */
    private String mac;
    private String ssid;
    private String family;
    private String name;
    private String devision;
    private String position;
    private String organization;
    private String country;
    private String state;
    private String location;
    private String email;
    private String phone;
    /**
     * False by default and set independently of deactivationUntil.
     */
    private boolean deactivated;
    /**
     * Free text with no parsing; it is not cleared when deactivated is false, so it may be set or
     * null whatever the flag holds.
     */
    private String deactivationUntil;
    /**
     * Field and accessor names keep the underscore, so under JavaBeans naming the property is
     * tariff_name, as validity_period is below.
     */
    private String tariff_name;
    /**
     * An Integer, so null can stand for not set, unlike the int deviceType whose unset value
     * cannot be told from 0.
     */
    private Integer validity_period;
    /**
     * A string kept apart from validity_period; neither is derived from the other here.
     */
    private String validUntil;
    private String legalId;
    private String category;
    private String clientFamily;
    private String clientName;
    private String clientPhone;
    /**
     * Both flags default to false when the filler never sets them, so false also covers missing
     * data.
     */
    private boolean advertisingPermitted;
    private boolean hotspotInactive;
    private String deviceOs;
    private String deviceVendor;
    private String deviceBrowser;
    /**
     * Primitive int: an unset device type reads as 0.
     */
    private int deviceType;
    /**
     * Null until setMacsList; the list is held by reference, so later changes to the caller's list
     * show here, and an empty list differs from null.
     */
    private List<String> macsList;

    public NbiRadiusUserFlat() {
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getUserDomain() {
        return userDomain;
    }

    public void setUserDomain(String userDomain) {
        this.userDomain = userDomain;
    }

    public String getCreateDate() {
        return createDate;
    }

    public void setCreateDate(String createDate) {
        this.createDate = createDate;
    }

    public String getUserUpdateDate() {
        return userUpdateDate;
    }

    public void setUserUpdateDate(String userUpdateDate) {
        this.userUpdateDate = userUpdateDate;
    }

    public String getMac() {
        return mac;
    }

    public void setMac(String mac) {
        this.mac = mac;
    }

    public String getSsid() {
        return ssid;
    }

    public void setSsid(String ssid) {
        this.ssid = ssid;
    }

    public String getFamily() {
        return family;
    }

    public void setFamily(String family) {
        this.family = family;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDevision() {
        return devision;
    }

    public void setDevision(String devision) {
        this.devision = devision;
    }

    public String getPosition() {
        return position;
    }

    public void setPosition(String position) {
        this.position = position;
    }

    public String getOrganization() {
        return organization;
    }

    public void setOrganization(String organization) {
        this.organization = organization;
    }

    public String getCountry() {
        return country;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    public String getState() {
        return state;
    }

    public void setState(String state) {
        this.state = state;
    }

    public String getLocation() {
        return location;
    }

    public void setLocation(String location) {
        this.location = location;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public boolean isDeactivated() {
        return deactivated;
    }

    public void setDeactivated(boolean deactivated) {
        this.deactivated = deactivated;
    }

    public String getDeactivationUntil() {
        return deactivationUntil;
    }

    public void setDeactivationUntil(String deactivationUntil) {
        this.deactivationUntil = deactivationUntil;
    }

    public String getTariff_name() {
        return tariff_name;
    }

    public void setTariff_name(String tariff_name) {
        this.tariff_name = tariff_name;
    }

    public Integer getValidity_period() {
        return validity_period;
    }

    public void setValidity_period(Integer validity_period) {
        this.validity_period = validity_period;
    }

    public String getValidUntil() {
        return validUntil;
    }

    public void setValidUntil(String validUntil) {
        this.validUntil = validUntil;
    }

    public String getLegalId() {
        return legalId;
    }

    public void setLegalId(String legalId) {
        this.legalId = legalId;
    }

    public String getCategory() {
        return category;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    public String getClientFamily() {
        return clientFamily;
    }

    public void setClientFamily(String clientFamily) {
        this.clientFamily = clientFamily;
    }

    public String getClientName() {
        return clientName;
    }

    public void setClientName(String clientName) {
        this.clientName = clientName;
    }

    public String getClientPhone() {
        return clientPhone;
    }

    public void setClientPhone(String clientPhone) {
        this.clientPhone = clientPhone;
    }

    public boolean isAdvertisingPermitted() {
        return advertisingPermitted;
    }

    public void setAdvertisingPermitted(boolean advertisingPermitted) {
        this.advertisingPermitted = advertisingPermitted;
    }

    public boolean isHotspotInactive() {
        return hotspotInactive;
    }

    public void setHotspotInactive(boolean hotspotInactive) {
        this.hotspotInactive = hotspotInactive;
    }

    public String getDeviceOs() {
        return deviceOs;
    }

    public void setDeviceOs(String deviceOs) {
        this.deviceOs = deviceOs;
    }

    public String getDeviceVendor() {
        return deviceVendor;
    }

    public void setDeviceVendor(String deviceVendor) {
        this.deviceVendor = deviceVendor;
    }

    public String getDeviceBrowser() {
        return deviceBrowser;
    }

    public void setDeviceBrowser(String deviceBrowser) {
        this.deviceBrowser = deviceBrowser;
    }

    public int getDeviceType() {
        return deviceType;
    }

    public void setDeviceType(int deviceType) {
        this.deviceType = deviceType;
    }

    public List<String> getMacsList() {
        return macsList;
    }

    public void setMacsList(List<String> macsList) {
        this.macsList = macsList;
    }
}
