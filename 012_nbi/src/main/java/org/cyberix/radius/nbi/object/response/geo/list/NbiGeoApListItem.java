/*
 * Holds one access point row for the geo list as a plain bean: a no-argument constructor, then a
 * getter and setter per field, with no logic between them. Callers fill it through the setters and
 * a serializer reads it back through the getters, so each get/set pair names one property of the
 * written element. Unset primitive fields read as 0 and unset object fields as null, so a zero
 * count cannot be told apart from a value that was never set.
 */
package org.cyberix.radius.nbi.object.response.geo.list;

import java.math.BigInteger;
import java.util.Calendar;

/**
 * An access point of the geo object list. Its start time is a Calendar, which Axis2 writes as
 * xs:dateTime (a GregorianCalendar property it takes for a bean and cannot write).
 */
public class NbiGeoApListItem {
    /**
     * Primitive int, so an item never given an id reports 0 rather than null.
     */
    private int emsId;
    private String name;
    private String domain;
    private int available;
    private int status;
    private String statusCause;
    /**
     * Calendar is mutable and getStartTime returns the stored instance itself, so a caller that
     * changes the returned Calendar changes this item too; give each item its own Calendar when
     * filling a list.
     */
    private Calendar startTime;
    /**
     * Uptime is a BigInteger, so it has no upper bound but may be null, unlike the primitive
     * counters around it, which default to 0.
     */
    private BigInteger uptime;
    private String ip;
    private String mac;
    private double maxTraffic;
    private int maxUsers;
    /**
     * user24 and user50 are separate int counts with no derived sum; any total across them has to
     * be computed by the caller.
     */
    private int user24;
    private int user50;
    private String actNumber;
    private String inn;
    private String zip;
    private String fullName;
    private String regionId;
    private String country;
    private String region;
    private String city;
    private String district;
    private String street;
    private String building;
    private String house;
    private String floor;
    private String office;
    /**
     * The property names here are type and subType, while the report item spells its field
     * subtype, so code that maps between the two classes has to pair them by hand.
     */
    private String type;
    private String subType;
    private String serialNumber;
    /**
     * Coordinates are float, which keeps about seven significant decimal digits: a longitude of
     * 123.456789 keeps only about four decimals, and a double lat or lon from elsewhere needs an
     * explicit cast to be stored here.
     */
    private float lat;
    private float lon;
    /**
     * esrmode is an int stored as given; the bean does not check its range.
     */
    private int esrmode;

    /**
     * The public no-argument constructor lets reflective bean serializers create an instance
     * before they call the setters; removing it, or offering only constructors with arguments,
     * would stop that.
     */
    public NbiGeoApListItem() {
    }

    public int getEmsId() {
        return emsId;
    }

    public void setEmsId(int emsId) {
        this.emsId = emsId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDomain() {
        return domain;
    }

    public void setDomain(String domain) {
        this.domain = domain;
    }

    public int getAvailable() {
        return available;
    }

    public void setAvailable(int available) {
        this.available = available;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public String getStatusCause() {
        return statusCause;
    }

    public void setStatusCause(String statusCause) {
        this.statusCause = statusCause;
    }

    public Calendar getStartTime() {
        return startTime;
    }

    public void setStartTime(Calendar startTime) {
        this.startTime = startTime;
    }

    public BigInteger getUptime() {
        return uptime;
    }

    public void setUptime(BigInteger uptime) {
        this.uptime = uptime;
    }

    public String getIp() {
        return ip;
    }

    public void setIp(String ip) {
        this.ip = ip;
    }

    public String getMac() {
        return mac;
    }

    public void setMac(String mac) {
        this.mac = mac;
    }

    public double getMaxTraffic() {
        return maxTraffic;
    }

    public void setMaxTraffic(double maxTraffic) {
        this.maxTraffic = maxTraffic;
    }

    public int getMaxUsers() {
        return maxUsers;
    }

    public void setMaxUsers(int maxUsers) {
        this.maxUsers = maxUsers;
    }

    public int getUser24() {
        return user24;
    }

    public void setUser24(int user24) {
        this.user24 = user24;
    }

    public int getUser50() {
        return user50;
    }

    public void setUser50(int user50) {
        this.user50 = user50;
    }

    public String getActNumber() {
        return actNumber;
    }

    public void setActNumber(String actNumber) {
        this.actNumber = actNumber;
    }

    public String getInn() {
        return inn;
    }

    public void setInn(String inn) {
        this.inn = inn;
    }

    public String getZip() {
        return zip;
    }

    public void setZip(String zip) {
        this.zip = zip;
    }

    public String getFullName() {
        return fullName;
    }

    public void setFullName(String fullName) {
        this.fullName = fullName;
    }

    public String getRegionId() {
        return regionId;
    }

    public void setRegionId(String regionId) {
        this.regionId = regionId;
    }

    public String getCountry() {
        return country;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    public String getRegion() {
        return region;
    }

    public void setRegion(String region) {
        this.region = region;
    }

    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public String getDistrict() {
        return district;
    }

    public void setDistrict(String district) {
        this.district = district;
    }

    public String getStreet() {
        return street;
    }

    public void setStreet(String street) {
        this.street = street;
    }

    public String getBuilding() {
        return building;
    }

    public void setBuilding(String building) {
        this.building = building;
    }

    public String getHouse() {
        return house;
    }

    public void setHouse(String house) {
        this.house = house;
    }

    public String getFloor() {
        return floor;
    }

    public void setFloor(String floor) {
        this.floor = floor;
    }

    public String getOffice() {
        return office;
    }

    public void setOffice(String office) {
        this.office = office;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getSubType() {
        return subType;
    }

    public void setSubType(String subType) {
        this.subType = subType;
    }

    public String getSerialNumber() {
        return serialNumber;
    }

    public void setSerialNumber(String serialNumber) {
        this.serialNumber = serialNumber;
    }

    public float getLat() {
        return lat;
    }

    public void setLat(float lat) {
        this.lat = lat;
    }

    public float getLon() {
        return lon;
    }

    public void setLon(float lon) {
        this.lon = lon;
    }

    public int getEsrmode() {
        return esrmode;
    }

    public void setEsrmode(int esrmode) {
        this.esrmode = esrmode;
    }
}
