/*
 * Wraps the SSID array so it forms one field of the Wi-Fi summary; the array stays null until it
 * is set.
 */
package org.cyberix.radius.nbi.object.ems.xml.allwifinetworkinforesponse;

/**
 * The SSIDs of the network.
 */
public class SsidItemsArray {
    private SsidItem[] ssidItems;

    public SsidItemsArray() {
    }

    public SsidItem[] getSsidItems() {
        return ssidItems;
    }

    public void setSsidItems(SsidItem[] ssidItems) {
        this.ssidItems = ssidItems;
    }
}
