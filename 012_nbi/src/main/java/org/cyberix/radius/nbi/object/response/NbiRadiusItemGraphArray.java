/*
 * Wraps an array of labelled graph values.
 */
package org.cyberix.radius.nbi.object.response;

/**
 * Labelled values of a graph.
 */
public class NbiRadiusItemGraphArray {
    private NbiRadiusItemGraphSingle[] item;

    public NbiRadiusItemGraphArray() {
    }

    /**
     * Stores the given array itself rather than a copy.
     */
    public NbiRadiusItemGraphArray(NbiRadiusItemGraphSingle[] item) {
        this.item = item;
    }

    public NbiRadiusItemGraphSingle[] getItem() {
        return item;
    }

    public void setItem(NbiRadiusItemGraphSingle[] item) {
        this.item = item;
    }
}
