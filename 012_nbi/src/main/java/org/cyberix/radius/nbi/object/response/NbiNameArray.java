/*
 * Wraps an array of names that can grow one name at a time.
 */
package org.cyberix.radius.nbi.object.response;

import java.util.Arrays;

/**
 * An array of names.
 */
public class NbiNameArray {
    private String[] name;

    public NbiNameArray() {
    }

    public NbiNameArray(String[] name) {
        this.name = name;
    }

    public String[] getName() {
        return name;
    }

    public void setName(String[] name) {
        this.name = name;
    }

    /**
     * Grows the array by one on each call and writes the new name at the end. For example, ["a"]
     * with "b" becomes ["a","b"].
     */
    public void addName(String value) {
        name = name == null ? new String[] {value} : Arrays.copyOf(name, name.length + 1);
        name[name.length - 1] = value;
    }
}
