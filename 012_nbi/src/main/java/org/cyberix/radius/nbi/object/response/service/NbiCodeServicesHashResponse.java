package org.cyberix.radius.nbi.object.response.service;

import org.cyberix.radius.nbi.object.response.NbiResponse;

/**
 * BRAS services with the change counter of the service table; no services when the caller's counter is current.
 */
public class NbiCodeServicesHashResponse extends NbiResponse {
    private Integer hash;
    private NbiBrasService[] services;

    public NbiCodeServicesHashResponse() {
    }

    public NbiCodeServicesHashResponse(NbiResponse response) {
        super(response.getCode(), response.getDetail());
    }

    public Integer getHash() {
        return hash;
    }

    public void setHash(Integer hash) {
        this.hash = hash;
    }

    public NbiBrasService[] getServices() {
        return services;
    }

    public void setServices(NbiBrasService[] services) {
        this.services = services;
    }
}
