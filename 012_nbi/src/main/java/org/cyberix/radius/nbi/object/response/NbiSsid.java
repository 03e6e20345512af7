/*
 * Holds one SSID as a plain bean: its name, domain and description, its create and update dates,
 * and its attributes. The two date setters accept a Date and store it as a Calendar through
 * Convert.dateToCalendar.
 */
package org.cyberix.radius.nbi.object.response;

import java.util.Calendar;
import java.util.Date;

import org.cyberix.radius.nbi.tools.Convert;

/**
 * An SSID: name, domain, description, dates and attributes. The dates are Calendars, which Axis2
 * writes as xs:dateTime; a Timestamp property it would write as a bean under an undeclared prefix.
 */
public class NbiSsid {
    private String name;
    private String domain;
    private String descr;
    private Calendar createDate;
    private Calendar updateDate;
    private NbiParameter[] attr;

    public NbiSsid() {
    }

    /**
     * Leaves both dates and the attributes null until their setters are called.
     */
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

    public Calendar getCreateDate() {
        return createDate;
    }

    /**
     * The setter takes a Date while the getter returns a Calendar, so the types of this pair
     * differ. A value read with the getter cannot be passed straight back to the setter.
     */
    public void setCreateDate(Date createDate) {
        this.createDate = Convert.dateToCalendar(createDate);
    }

    public Calendar getUpdateDate() {
        return updateDate;
    }

    /**
     * Converts the date with the same Convert.dateToCalendar call that the create-date setter
     * uses.
     */
    public void setUpdateDate(Date updateDate) {
        this.updateDate = Convert.dateToCalendar(updateDate);
    }

    public NbiParameter[] getAttr() {
        return attr;
    }

    /**
     * Stores the given array itself rather than a copy.
     */
    public void setAttr(NbiParameter[] attr) {
        this.attr = attr;
    }
}
