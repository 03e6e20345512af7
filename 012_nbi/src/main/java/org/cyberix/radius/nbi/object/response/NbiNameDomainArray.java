/*
 * Wraps an array of name and domain pairs.
 */
package org.cyberix.radius.nbi.object.response;

/**
 * An array of name and domain pairs.
 */
public class NbiNameDomainArray {
    private NbiNameDomain[] nameDomain;

    public NbiNameDomainArray() {
    }

    /**
     * Stores the given array itself rather than a copy.
     */
    public NbiNameDomainArray(NbiNameDomain[] nameDomain) {
        this.nameDomain = nameDomain;
    }

    public NbiNameDomain[] getNameDomain() {
        return nameDomain;
    }

    public void setNameDomain(NbiNameDomain[] nameDomain) {
        this.nameDomain = nameDomain;
    }
}
