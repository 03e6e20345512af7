package org.cyberix.radius.nbi.object.response;

/**
 * An entry (e.g. a tariff code) with a description (e.g. its title).
 */
public class NbiEntryDescr {
    private String entry;
    private String descr;

    public NbiEntryDescr() {
    }

    public String getEntry() {
        return entry;
    }

    public void setEntry(String entry) {
        this.entry = entry;
    }

    public String getDescr() {
        return descr;
    }

    public void setDescr(String descr) {
        this.descr = descr;
    }
}
