/*
 * Holds one geocoded address as plain properties that can be set one by one.
 */
package org.cyberix.radius.nbi.object.ems.xml;

/**
 * An address the EMS found: full text, KLADR code and coordinates.
 */
public class GeoAddress {
    private String address;
    private String kladr;
    /**
     * A boxed Double, so a missing coordinate stays null rather than reading as 0.0.
     */
    private Double latitude;
    /**
     * Follows the same null rule as latitude; the two are set independently, so one can be present
     * without the other.
     */
    private Double longitude;

    public GeoAddress() {
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public String getKladr() {
        return kladr;
    }

    public void setKladr(String kladr) {
        this.kladr = kladr;
    }

    public Double getLatitude() {
        return latitude;
    }

    public void setLatitude(Double latitude) {
        this.latitude = latitude;
    }

    public Double getLongitude() {
        return longitude;
    }

    public void setLongitude(Double longitude) {
        this.longitude = longitude;
    }
}
