package org.cyberix.softwlc.pcrf.client.model;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Key of a cached subnet of the PCRF: the NAS address and the L2 interface (location).
 */
public class SubnetKey {

    @JsonProperty("nas_ip")
    private String nasIp;
    @JsonProperty("l2interface")
    private String l2interface;

    public SubnetKey nasIp(String nasIp) {
        this.nasIp = nasIp;
        return this;
    }

    public SubnetKey l2interface(String l2interface) {
        this.l2interface = l2interface;
        return this;
    }

    @Override
    public String toString() {
        return "{nas_ip=" + nasIp + ", l2interface=" + l2interface + "}";
    }
}
