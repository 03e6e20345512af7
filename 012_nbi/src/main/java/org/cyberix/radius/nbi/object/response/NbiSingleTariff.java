/*
 * Holds one tariff as a plain bean: its name, code, domain and description, its creation date, a
 * deactivated flag and an int users field. It also keeps five separate attribute arrays: check,
 * reply, groupcheck, groupreply and portal.
 */
package org.cyberix.radius.nbi.object.response;

import java.util.Calendar;

/**
 * A tariff with its attributes by kind.
 */
public class NbiSingleTariff {
    private String tariffName;
    private String tariffCode;
    private String tariffDomain;
    private String tariffDescr;
    /**
     * A Calendar that is stored by reference, so a later change to it shows through the getter.
     */
    private Calendar createDate;
    /**
     * A primitive boolean, so a tariff that is never marked reads as active (false).
     */
    private boolean deactivated;
    /**
     * A primitive int, so a value that is never set reads as 0 rather than null.
     */
    private int users;
    /**
     * Each of the five attribute arrays is set separately and stays null until its own setter is
     * called. Filling one of them leaves the other four unchanged.
     */
    private NbiAttrArray check;
    private NbiAttrArray reply;
    private NbiAttrArray groupcheck;
    private NbiAttrArray groupreply;
    private NbiAttrArray portal;

    public NbiSingleTariff() {
    }

    public String getTariffName() {
        return tariffName;
    }

    public void setTariffName(String tariffName) {
        this.tariffName = tariffName;
    }

    public String getTariffCode() {
        return tariffCode;
    }

    public void setTariffCode(String tariffCode) {
        this.tariffCode = tariffCode;
    }

    public String getTariffDomain() {
        return tariffDomain;
    }

    public void setTariffDomain(String tariffDomain) {
        this.tariffDomain = tariffDomain;
    }

    public String getTariffDescr() {
        return tariffDescr;
    }

    public void setTariffDescr(String tariffDescr) {
        this.tariffDescr = tariffDescr;
    }

    public Calendar getCreateDate() {
        return createDate;
    }

    public void setCreateDate(Calendar createDate) {
        this.createDate = createDate;
    }

    public boolean isDeactivated() {
        return deactivated;
    }

    public void setDeactivated(boolean deactivated) {
        this.deactivated = deactivated;
    }

    public int getUsers() {
        return users;
    }

    public void setUsers(int users) {
        this.users = users;
    }

    public NbiAttrArray getCheck() {
        return check;
    }

    public void setCheck(NbiAttrArray check) {
        this.check = check;
    }

    public NbiAttrArray getReply() {
        return reply;
    }

    public void setReply(NbiAttrArray reply) {
        this.reply = reply;
    }

    public NbiAttrArray getGroupcheck() {
        return groupcheck;
    }

    public void setGroupcheck(NbiAttrArray groupcheck) {
        this.groupcheck = groupcheck;
    }

    public NbiAttrArray getGroupreply() {
        return groupreply;
    }

    public void setGroupreply(NbiAttrArray groupreply) {
        this.groupreply = groupreply;
    }

    public NbiAttrArray getPortal() {
        return portal;
    }

    public void setPortal(NbiAttrArray portal) {
        this.portal = portal;
    }
}
