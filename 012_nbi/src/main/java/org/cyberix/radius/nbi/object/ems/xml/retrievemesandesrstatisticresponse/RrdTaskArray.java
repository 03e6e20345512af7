/*
 * Wraps a device's task array as a single field of MesEsrDeviceItem; it stays null until it is
 * set.
 */
package org.cyberix.radius.nbi.object.ems.xml.retrievemesandesrstatisticresponse;

/**
 * The RRD tasks of a device.
 */
public class RrdTaskArray {
    private RrdTask[] rrdTasks;

    public RrdTaskArray() {
    }

    public RrdTask[] getRrdTasks() {
        return rrdTasks;
    }

    public void setRrdTasks(RrdTask[] rrdTasks) {
        this.rrdTasks = rrdTasks;
    }
}
