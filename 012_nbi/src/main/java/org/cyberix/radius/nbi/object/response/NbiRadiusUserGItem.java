/*
 * Holds one generated account as a plain bean: its name, its domain and its password.
 */
package org.cyberix.radius.nbi.object.response;

/**
 * A generated RADIUS user: name, domain and password.
 */
public class NbiRadiusUserGItem {
    private String name;
    private String domain;
    /**
     * Stored and returned as plain text, exactly as the constructor or setter receives it.
     */
    private String password;

    public NbiRadiusUserGItem() {
    }

    public NbiRadiusUserGItem(String name, String domain, String password) {
        this.name = name;
        this.domain = domain;
        this.password = password;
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

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }
}
