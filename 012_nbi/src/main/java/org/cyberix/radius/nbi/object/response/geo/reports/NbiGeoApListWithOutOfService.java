/*
 * Holds the report items in one array that the no-argument constructor leaves null; getItems
 * returns that same array, so changes to its elements show in this holder.
 */
package org.cyberix.radius.nbi.object.response.geo.reports;

/**
 * The access points of an out-of-service report.
 */
public class NbiGeoApListWithOutOfService {
    private NbiGeoApListItemWithOutOfService[] items;

    public NbiGeoApListWithOutOfService() {
    }

    public NbiGeoApListItemWithOutOfService[] getItems() {
        return items;
    }

    public void setItems(NbiGeoApListItemWithOutOfService[] items) {
        this.items = items;
    }
}
