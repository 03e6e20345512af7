/*
 * Builds the JSON body that ServiceApi.evictSubnet posts, which wraps a list of SubnetKey entries
 * under the subnets key.
 */
package org.cyberix.softwlc.pcrf.client.model;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

/**
 * Body of POST /subnet/evict: {"subnets": [{"nas_ip": ..., "l2interface": ...}, ...]}.
 */
public class SubnetKeyRequest {

    @JsonProperty("subnets")
    private List<SubnetKey> subnets;

    /**
     * Keeps the given list itself and returns this so calls can be chained.
     */
    public SubnetKeyRequest subnets(List<SubnetKey> subnets) {
        this.subnets = subnets;
        return this;
    }

    @Override
    public String toString() {
        return "{subnets=" + subnets + "}";
    }
}
