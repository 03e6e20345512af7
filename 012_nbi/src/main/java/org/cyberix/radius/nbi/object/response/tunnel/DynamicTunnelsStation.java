package org.cyberix.radius.nbi.object.response.tunnel;

/**
 * A station (access point) holding a dynamic tunnel to an ESR: its MAC and domain.
 */
public class DynamicTunnelsStation {
    private String mac;
    private String domain;

    public DynamicTunnelsStation() {
    }

    public DynamicTunnelsStation(String mac, String domain) {
        this.mac = mac;
        this.domain = domain;
    }

    public String getMac() {
        return mac;
    }

    public void setMac(String mac) {
        this.mac = mac;
    }

    public String getDomain() {
        return domain;
    }

    public void setDomain(String domain) {
        this.domain = domain;
    }
}
