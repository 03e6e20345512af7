/*
 * Holds a caller's identity details next to the inherited result code; each of its own fields
 * starts unset and is filled through its setter after construction.
 */
package org.cyberix.radius.nbi.object.response;

/**
 * The caller as the service sees it: login, address, locale, superuser flag and domains.
 */
public class NbiCodeClientInfo extends NbiResponse {
    private String name;
    private String ip;
    private String locale;
    /**
     * A primitive flag, so it reads false until setSuperuser(true) is called, including on a
     * response built by copying another.
     */
    private boolean superuser;
    /**
     * Stored by reference, so changes a caller makes to the array after setDomains stay visible
     * through getDomains.
     */
    private String[] domains;

    public NbiCodeClientInfo() {
    }

    public NbiCodeClientInfo(NbiResponse response) {
        super(response.getCode(), response.getDetail());
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getIp() {
        return ip;
    }

    public void setIp(String ip) {
        this.ip = ip;
    }

    public String getLocale() {
        return locale;
    }

    public void setLocale(String locale) {
        this.locale = locale;
    }

    public boolean isSuperuser() {
        return superuser;
    }

    public void setSuperuser(boolean superuser) {
        this.superuser = superuser;
    }

    public String[] getDomains() {
        return domains;
    }

    public void setDomains(String[] domains) {
        this.domains = domains;
    }
}
