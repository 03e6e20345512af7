/*
 * Pairs one time point with the labelled values recorded at that point.
 */
package org.cyberix.radius.nbi.object.response;

/**
 * The values of one time point (epoch milliseconds) of a statistics series.
 */
public class NbiRadiusStatisticItemArray {
    /**
     * A primitive long, so an item built with the no-arg constructor, or one whose time is never
     * set, has time 0.
     */
    private long time;
    private NbiRadiusItemGraphArray item;

    public NbiRadiusStatisticItemArray() {
    }

    public NbiRadiusStatisticItemArray(long time, NbiRadiusItemGraphArray item) {
        this.time = time;
        this.item = item;
    }

    public long getTime() {
        return time;
    }

    public void setTime(long time) {
        this.time = time;
    }

    public NbiRadiusItemGraphArray getItem() {
        return item;
    }

    public void setItem(NbiRadiusItemGraphArray item) {
        this.item = item;
    }
}
