/*
 * Wraps an NbiDomain array in an item field, giving the list its own object that
 * NbiCodeNameDescrResponse carries.
 */
package org.cyberix.radius.nbi.object.response;

/**
 * An array of domains.
 */
public class NbiDomainArray {
    private NbiDomain[] item;

    public NbiDomainArray() {
    }

    public NbiDomainArray(NbiDomain[] item) {
        this.item = item;
    }

    public NbiDomain[] getItem() {
        return item;
    }

    public void setItem(NbiDomain[] item) {
        this.item = item;
    }
}
