/*
 * Holds one user as a plain bean: its name and domain, its MAC entries, its tariff code, password
 * and attributes, and a certificate path. The constructor fills only the first three.
 */
package org.cyberix.radius.nbi.object.response;

/**
 * A RADIUS user with its MAC bindings, tariff, password, attributes and certificate path.
 */
public class NbiRadiusUserWithMacs {
    private String name;
    private String domain;
    /**
     * The given array is stored itself rather than copied, and it stays null when the no-arg
     * constructor is used.
     */
    private NbiMacExpiresInfo[] macs;
    private String tariffCode;
    /**
     * Stored and returned as plain text, exactly as the setter receives it.
     */
    private String password;
    private NbiAttrArray attributes;
    private String crtPath;

    public NbiRadiusUserWithMacs() {
    }

    /**
     * Leaves the tariff code, password, attributes and certificate path null until their setters
     * are called.
     */
    public NbiRadiusUserWithMacs(String name, String domain, NbiMacExpiresInfo[] macs) {
        this.name = name;
        this.domain = domain;
        this.macs = macs;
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

    public NbiMacExpiresInfo[] getMacs() {
        return macs;
    }

    public void setMacs(NbiMacExpiresInfo[] macs) {
        this.macs = macs;
    }

    public String getTariffCode() {
        return tariffCode;
    }

    public void setTariffCode(String tariffCode) {
        this.tariffCode = tariffCode;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public NbiAttrArray getAttributes() {
        return attributes;
    }

    public void setAttributes(NbiAttrArray attributes) {
        this.attributes = attributes;
    }

    public String getCrtPath() {
        return crtPath;
    }

    public void setCrtPath(String crtPath) {
        this.crtPath = crtPath;
    }
}
