/*
 * Counts the online and offline access points of the one AP type named by nameAp.
 */
package org.cyberix.radius.nbi.object.ems.xml.allwifinetworkinforesponse;

/**
 * Access points of one type online and offline.
 */
public class ApItem {
    private String nameAp;
    /**
     * A boxed Integer, so a count the reply lacks stays null instead of 0, and callers must check
     * it before unboxing.
     */
    private Integer online;
    private Integer offline;

    public ApItem() {
    }

    public String getNameAp() {
        return nameAp;
    }

    public void setNameAp(String nameAp) {
        this.nameAp = nameAp;
    }

    public Integer getOnline() {
        return online;
    }

    public void setOnline(Integer online) {
        this.online = online;
    }

    public Integer getOffline() {
        return offline;
    }

    public void setOffline(Integer offline) {
        this.offline = offline;
    }
}
