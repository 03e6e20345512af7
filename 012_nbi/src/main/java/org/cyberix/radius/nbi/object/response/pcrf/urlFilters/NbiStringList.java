/*
 * Wraps a String array as one nestable value; the getter and setter share the caller's array
 * without copying it.
 */
package org.cyberix.radius.nbi.object.response.pcrf.urlFilters;

/**
 * A list of strings.
 */
public class NbiStringList {
    private String[] str;

    public NbiStringList() {
    }

    public String[] getStr() {
        return str;
    }

    public void setStr(String[] str) {
        this.str = str;
    }
}
