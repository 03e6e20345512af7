/*
 * Wraps an array of OnlineByApType groups so the list forms one field of the Wi-Fi summary; the
 * array stays null until it is set.
 */
package org.cyberix.radius.nbi.object.ems.xml.allwifinetworkinforesponse;

/**
 * The online/offline access points by AP type.
 */
public class OnlineByApTypeArray {
    private OnlineByApType[] onlineByApTypes;

    public OnlineByApTypeArray() {
    }

    public OnlineByApType[] getOnlineByApTypes() {
        return onlineByApTypes;
    }

    public void setOnlineByApTypes(OnlineByApType[] onlineByApTypes) {
        this.onlineByApTypes = onlineByApTypes;
    }
}
