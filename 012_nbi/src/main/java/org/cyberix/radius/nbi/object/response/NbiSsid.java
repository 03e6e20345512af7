package org.cyberix.radius.nbi.object.response;

import java.sql.Timestamp;

/**
 * An SSID: name, domain, description, dates and attributes.
 */
public class NbiSsid {
    private String name;
    private String domain;
    private String descr;
    private Timestamp createDate;
    private Timestamp updateDate;
    private NbiParameter[] attr;

    public NbiSsid() {
    }

    public NbiSsid(String name, String domain, String descr) {
        this.name = name;
        this.domain = domain;
        this.descr = descr;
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

    public String getDescr() {
        return descr;
    }

    public void setDescr(String descr) {
        this.descr = descr;
    }

    public Timestamp getCreateDate() {
        return createDate;
    }

    public void setCreateDate(Timestamp createDate) {
        this.createDate = createDate;
    }

    public Timestamp getUpdateDate() {
        return updateDate;
    }

    public void setUpdateDate(Timestamp updateDate) {
        this.updateDate = updateDate;
    }

    public NbiParameter[] getAttr() {
        return attr;
    }

    public void setAttr(NbiParameter[] attr) {
        this.attr = attr;
    }
}
