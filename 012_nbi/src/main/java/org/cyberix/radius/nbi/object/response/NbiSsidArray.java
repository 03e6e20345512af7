/*
 * Holds an NbiSsid array under item; the array given to the constructor or to setItem is stored as
 * passed, not copied.
 */
package org.cyberix.radius.nbi.object.response;

/**
 * An array of SSIDs.
 */
public class NbiSsidArray {
    private NbiSsid[] item;

    public NbiSsidArray() {
    }

    public NbiSsidArray(NbiSsid[] item) {
        this.item = item;
    }

    public NbiSsid[] getItem() {
        return item;
    }

    public void setItem(NbiSsid[] item) {
        this.item = item;
    }
}
