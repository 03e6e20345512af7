/*
 * Wraps the device array so the statistic response holds it as one field; the array stays null
 * until setMesEsrDeviceItems is called.
 */
package org.cyberix.radius.nbi.object.ems.xml.retrievemesandesrstatisticresponse;

/**
 * The MES and ESR devices.
 */
public class MesEsrDeviceItemsArray {
    private MesEsrDeviceItem[] mesEsrDeviceItems;

    public MesEsrDeviceItemsArray() {
    }

    public MesEsrDeviceItem[] getMesEsrDeviceItems() {
        return mesEsrDeviceItems;
    }

    public void setMesEsrDeviceItems(MesEsrDeviceItem[] mesEsrDeviceItems) {
        this.mesEsrDeviceItems = mesEsrDeviceItems;
    }
}
