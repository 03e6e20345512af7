/*
 * Wraps the time points of a statistics series as an array.
 */
package org.cyberix.radius.nbi.object.response;

/**
 * Time points of a statistics series.
 */
public class NbiRadiusStatisticArray {
    private NbiRadiusStatisticItemArray[] item;

    public NbiRadiusStatisticArray() {
    }

    public NbiRadiusStatisticArray(NbiRadiusStatisticItemArray[] item) {
        this.item = item;
    }

    public NbiRadiusStatisticItemArray[] getItem() {
        return item;
    }

    public void setItem(NbiRadiusStatisticItemArray[] item) {
        this.item = item;
    }
}
