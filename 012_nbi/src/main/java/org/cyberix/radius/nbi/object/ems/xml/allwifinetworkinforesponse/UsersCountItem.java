/*
 * Names one access point by name, type and domain, with its client count.
 */
package org.cyberix.radius.nbi.object.ems.xml.allwifinetworkinforesponse;

/**
 * The clients of one access point.
 */
public class UsersCountItem {
    private String name;
    /**
     * A plain string; no fixed set of type values is enforced.
     */
    private String type;
    private String domain;
    /**
     * A boxed Integer, so a missing count stays null, and summing over the items needs a null
     * check before unboxing.
     */
    private Integer clientSize;

    public UsersCountItem() {
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getDomain() {
        return domain;
    }

    public void setDomain(String domain) {
        this.domain = domain;
    }

    public Integer getClientSize() {
        return clientSize;
    }

    public void setClientSize(Integer clientSize) {
        this.clientSize = clientSize;
    }
}
