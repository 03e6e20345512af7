/*
 * A flat bean for one access point in a report, extended with two out-of-service fields; it has
 * only a no-argument constructor, getters and setters, and does no checking or conversion. Callers
 * set each property, and the holder NbiGeoApListWithOutOfService collects the items in an array.
 * It differs from NbiGeoApListItem in types as well as fields: lat and lon are double, times are
 * java.util.Date, uptime is a primitive long and subtype is in lower case, so copying between the
 * two needs explicit conversion.
 */
package org.cyberix.radius.nbi.object.response.geo.reports;

import java.util.Date;

/**
 * An access point of the geo list (CYBERIX_OBJ_GEO) with the date it went out of service and whether it is out
 * of service (status 3).
 */
public class NbiGeoApListItemWithOutOfService {
    /**
     * pid is a primitive long, so an item never given one reports 0.
     */
    private long pid;
    /**
     * Double coordinates keep about fifteen significant digits; assigning them to the float fields
     * of NbiGeoApListItem needs a cast and loses precision.
     */
    private double lat;
    private double lon;
    /**
     * coordinates is a separate String beside lat and lon; nothing here keeps it in step with
     * them, so whoever sets one has to set the others consistently.
     */
    private String coordinates;
    /**
     * geoHash is likewise stored as given and is not computed from lat and lon.
     */
    private String geoHash;
    private String type;
    private String name;
    private String domain;
    private String mac;
    private String ip;
    private String fwVersion;
    /**
     * available and status are plain ints taken as given; the bean does not restrict them to any
     * set of codes.
     */
    private int available;
    private int status;
    private String statusCause;
    /**
     * startTime and initTime are mutable Date objects that the getters return without copying, so
     * changing a returned Date changes this item.
     */
    private Date startTime;
    private int user24;
    private int user50;
    /**
     * vap24 and vap50 are int counts that default to 0 when not set.
     */
    private int vap24;
    private int vap50;
    private int maxUsers;
    private double maxTraffic;
    private String fullName;
    private String actNumber;
    private String zip;
    private String regionId;
    private String country;
    private String region;
    private String district;
    private String city;
    private String street;
    private String house;
    private String inn;
    private String building;
    private String floor;
    private String office;
    private String subtype;
    private Date initTime;
    private int ott;
    /**
     * uptime is a long here, not a BigInteger as in NbiGeoApListItem, so converting that value
     * into this field with longValue keeps only its low 64 bits and silently wraps anything above
     * Long.MAX_VALUE.
     */
    private long uptime;
    private int esrmode;
    private String serialNumber;
    /**
     * outOfServiceDate is a String, unlike the Date fields above, so its format is whatever the
     * caller writes; nothing parses or checks it.
     */
    private String outOfServiceDate;
    /**
     * outOfService is a separate boolean that defaults to false; it is not derived from status or
     * from outOfServiceDate, so setting one does not update the others.
     */
    private boolean outOfService;

    /**
     * Leaves every String and Date null, every number 0 and outOfService false until the setters
     * run.
     */
    public NbiGeoApListItemWithOutOfService() {
    }

    public long getPid() {
        return pid;
    }

    public void setPid(long pid) {
        this.pid = pid;
    }

    public double getLat() {
        return lat;
    }

    public void setLat(double lat) {
        this.lat = lat;
    }

    public double getLon() {
        return lon;
    }

    public void setLon(double lon) {
        this.lon = lon;
    }

    public String getCoordinates() {
        return coordinates;
    }

    public void setCoordinates(String coordinates) {
        this.coordinates = coordinates;
    }

    public String getGeoHash() {
        return geoHash;
    }

    public void setGeoHash(String geoHash) {
        this.geoHash = geoHash;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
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

    public String getMac() {
        return mac;
    }

    public void setMac(String mac) {
        this.mac = mac;
    }

    public String getIp() {
        return ip;
    }

    public void setIp(String ip) {
        this.ip = ip;
    }

    public String getFwVersion() {
        return fwVersion;
    }

    public void setFwVersion(String fwVersion) {
        this.fwVersion = fwVersion;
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

    public Date getStartTime() {
        return startTime;
    }

    public void setStartTime(Date startTime) {
        this.startTime = startTime;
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

    public int getVap24() {
        return vap24;
    }

    public void setVap24(int vap24) {
        this.vap24 = vap24;
    }

    public int getVap50() {
        return vap50;
    }

    public void setVap50(int vap50) {
        this.vap50 = vap50;
    }

    public int getMaxUsers() {
        return maxUsers;
    }

    public void setMaxUsers(int maxUsers) {
        this.maxUsers = maxUsers;
    }

    public double getMaxTraffic() {
        return maxTraffic;
    }

    public void setMaxTraffic(double maxTraffic) {
        this.maxTraffic = maxTraffic;
    }

    public String getFullName() {
        return fullName;
    }

    public void setFullName(String fullName) {
        this.fullName = fullName;
    }

    public String getActNumber() {
        return actNumber;
    }

    public void setActNumber(String actNumber) {
        this.actNumber = actNumber;
    }

    public String getZip() {
        return zip;
    }

    public void setZip(String zip) {
        this.zip = zip;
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

    public String getDistrict() {
        return district;
    }

    public void setDistrict(String district) {
        this.district = district;
    }

    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public String getStreet() {
        return street;
    }

    public void setStreet(String street) {
        this.street = street;
    }

    public String getHouse() {
        return house;
    }

    public void setHouse(String house) {
        this.house = house;
    }

    public String getInn() {
        return inn;
    }

    public void setInn(String inn) {
        this.inn = inn;
    }

    public String getBuilding() {
        return building;
    }

    public void setBuilding(String building) {
        this.building = building;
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

    public String getSubtype() {
        return subtype;
    }

    public void setSubtype(String subtype) {
        this.subtype = subtype;
    }

    public Date getInitTime() {
        return initTime;
    }

    public void setInitTime(Date initTime) {
        this.initTime = initTime;
    }

    public int getOtt() {
        return ott;
    }

    public void setOtt(int ott) {
        this.ott = ott;
    }

    public long getUptime() {
        return uptime;
    }

    public void setUptime(long uptime) {
        this.uptime = uptime;
    }

    public int getEsrmode() {
        return esrmode;
    }

    public void setEsrmode(int esrmode) {
        this.esrmode = esrmode;
    }

    public String getSerialNumber() {
        return serialNumber;
    }

    public void setSerialNumber(String serialNumber) {
        this.serialNumber = serialNumber;
    }

    public String getOutOfServiceDate() {
        return outOfServiceDate;
    }

    public void setOutOfServiceDate(String outOfServiceDate) {
        this.outOfServiceDate = outOfServiceDate;
    }

    /**
     * Bean introspection accepts the is prefix for a boolean getter and derives the property name
     * outOfService from it, so renaming this method renames the property that introspection sees.
     */
    public boolean isOutOfService() {
        return outOfService;
    }

    public void setOutOfService(boolean outOfService) {
        this.outOfService = outOfService;
    }
}
