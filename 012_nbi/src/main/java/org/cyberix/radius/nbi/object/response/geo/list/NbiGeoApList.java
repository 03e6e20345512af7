package org.cyberix.radius.nbi.object.response.geo.list;

/**
 * A page of the geo object list.
 */
public class NbiGeoApList {
    private NbiGeoApListItem[] items;

    public NbiGeoApList() {
    }

    public NbiGeoApListItem[] getItems() {
        return items;
    }

    public void setItems(NbiGeoApListItem[] items) {
        this.items = items;
    }
}
