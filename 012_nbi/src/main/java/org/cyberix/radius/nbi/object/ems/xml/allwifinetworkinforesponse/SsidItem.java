/*
 * Describes one SSID with its id, name, domain name, status text and three counts.
 */
package org.cyberix.radius.nbi.object.ems.xml.allwifinetworkinforesponse;

/**
 * One SSID with its access points and users.
 */
public class SsidItem {
    /**
     * The id and the counts are boxed Integers, so they stay null when missing instead of
     * defaulting to 0 as primitives would.
     */
    private Integer id;
    private String name;
    private String domainName;
    /**
     * A free-form string; no set of allowed values is enforced here.
     */
    private String status;
    private Integer apCount;
    /**
     * Kept apart from apCount, and nothing here ties the two together, for instance by requiring
     * it not to exceed apCount.
     */
    private Integer apVapUpCount;
    private Integer usrCount;

    public SsidItem() {
    }

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDomainName() {
        return domainName;
    }

    public void setDomainName(String domainName) {
        this.domainName = domainName;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public Integer getApCount() {
        return apCount;
    }

    public void setApCount(Integer apCount) {
        this.apCount = apCount;
    }

    public Integer getApVapUpCount() {
        return apVapUpCount;
    }

    public void setApVapUpCount(Integer apVapUpCount) {
        this.apVapUpCount = apVapUpCount;
    }

    public Integer getUsrCount() {
        return usrCount;
    }

    public void setUsrCount(Integer usrCount) {
        this.usrCount = usrCount;
    }
}
