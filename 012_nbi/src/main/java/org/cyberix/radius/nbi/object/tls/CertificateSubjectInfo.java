/*
 * Mutable bean with the optional subject fields of a user's client certificate and a validity
 * period. TlsCertManager.createCertificate reads it, adds each non-blank field to the certificate
 * subject and skips blank or null ones.
 */
package org.cyberix.radius.nbi.object.tls;

/**
 * Subject of a TLS client certificate of a RADIUS user and its validity in days.
 */
public class CertificateSubjectInfo {
    /**
     * Validity in days. As an int field it is 0 until setPeriod is called. createCertificate does
     * not read it and takes the days as its own argument.
     */
    private int period;
    private String organization;
    private String organizationUnit;
    private String email;
    private String country;
    private String state;
    private String location;

    public CertificateSubjectInfo() {
    }

    public int getPeriod() {
        return period;
    }

    public void setPeriod(int period) {
        this.period = period;
    }

    public String getOrganization() {
        return organization;
    }

    public void setOrganization(String organization) {
        this.organization = organization;
    }

    public String getOrganizationUnit() {
        return organizationUnit;
    }

    public void setOrganizationUnit(String organizationUnit) {
        this.organizationUnit = organizationUnit;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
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
}
