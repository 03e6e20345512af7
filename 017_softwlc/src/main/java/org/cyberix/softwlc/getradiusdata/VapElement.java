/*
 * Serializable MAC and SSID pair ordered by MAC, then SSID, with equality defined by that
 * ordering. Setters ignore null, so both fields stay non-null and compareTo cannot meet a null.
 */
package org.cyberix.softwlc.getradiusdata;

import java.io.Serializable;

public class VapElement  implements Serializable, Comparable<VapElement> {
    private String mac = "";
    private String ssid = "";

    @Override
    public int compareTo(VapElement o) {
        int result = getMac().compareTo(o.getMac());
        if (result == 0)
            result = getSsid().compareTo(o.getSsid());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof VapElement))
            return false;
        return compareTo((VapElement) obj) == 0;
    }

    @Override
    public String toString() {
        return mac + ":" + ssid;
    }

    public String getMac() {
        return mac;
    }

    public void setMac(String mac) {
        if (mac != null) {
            // Colons become dashes, so aa:bb and aa-bb are stored alike and compare equal.
            this.mac = mac.replaceAll(":", "-");
        }
    }

    public String getSsid() {
        return ssid;
    }

    public void setSsid(String ssid) {
        if (ssid != null)
            this.ssid = ssid;
    }
}
