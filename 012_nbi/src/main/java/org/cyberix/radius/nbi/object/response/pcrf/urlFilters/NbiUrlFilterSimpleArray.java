/*
 * Wraps an NbiUrlFilterSimple array as one value; the array-taking constructor and setFilter store
 * the caller's array by reference, and the no-argument constructor leaves it null.
 */
package org.cyberix.radius.nbi.object.response.pcrf.urlFilters;

/**
 * An array of URL filters.
 */
public class NbiUrlFilterSimpleArray {
    private NbiUrlFilterSimple[] filter;

    public NbiUrlFilterSimpleArray() {
    }

    public NbiUrlFilterSimpleArray(NbiUrlFilterSimple[] filter) {
        this.filter = filter;
    }

    public NbiUrlFilterSimple[] getFilter() {
        return filter;
    }

    public void setFilter(NbiUrlFilterSimple[] filter) {
        this.filter = filter;
    }
}
