/*
 * Pairs a String array with a type label for one content list of a URL filter; neither field is
 * checked, and the array is kept by reference.
 */
package org.cyberix.radius.nbi.object.response.pcrf.urlFilters;

/**
 * A list of strings of one content type.
 */
public class NbiTypedStringList {
    private String type;
    private String[] str;

    public NbiTypedStringList() {
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String[] getStr() {
        return str;
    }

    public void setStr(String[] str) {
        this.str = str;
    }
}
