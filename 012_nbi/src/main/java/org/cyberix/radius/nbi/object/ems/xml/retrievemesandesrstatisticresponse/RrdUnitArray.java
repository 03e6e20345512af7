/*
 * Wraps the points of one series as a single field of RrdTask; the array stays null until it is
 * set.
 */
package org.cyberix.radius.nbi.object.ems.xml.retrievemesandesrstatisticresponse;

/**
 * The points of an RRD series.
 */
public class RrdUnitArray {
    private RrdUnit[] rrdUnits;

    public RrdUnitArray() {
    }

    public RrdUnit[] getRrdUnits() {
        return rrdUnits;
    }

    public void setRrdUnits(RrdUnit[] rrdUnits) {
        this.rrdUnits = rrdUnits;
    }
}
