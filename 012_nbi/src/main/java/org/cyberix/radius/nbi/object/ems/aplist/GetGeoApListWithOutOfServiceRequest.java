/*
 * Carries the filters of an out-of-service report request as three fields that are set
 * independently: domain filters, extra parameters and a free-text search.
 */
package org.cyberix.radius.nbi.object.ems.aplist;

import org.cyberix.radius.nbi.object.response.NbiParameterArray;

/**
 * Request of the out-of-service report: domains, extra parameters and free search.
 */
public class GetGeoApListWithOutOfServiceRequest {
    /**
     * Each entry names one domain, and its nested flag decides whether that domain's subdomains
     * are included.
     */
    private NbiDomainFilter[] domains;
    private NbiParameterArray params;
    private NbiFreeSearchFilter freeSearch;

    /**
     * The no-argument constructor and the setters let the request be filled field by field; fields
     * that are never set stay null.
     */
    public GetGeoApListWithOutOfServiceRequest() {
    }

    public NbiDomainFilter[] getDomains() {
        return domains;
    }

    public void setDomains(NbiDomainFilter[] domains) {
        this.domains = domains;
    }

    public NbiParameterArray getParams() {
        return params;
    }

    public void setParams(NbiParameterArray params) {
        this.params = params;
    }

    public NbiFreeSearchFilter getFreeSearch() {
        return freeSearch;
    }

    public void setFreeSearch(NbiFreeSearchFilter freeSearch) {
        this.freeSearch = freeSearch;
    }
}
