/*
 * A plain holder, not an NbiResponse, for a domain's name, description and parameter wrapper;
 * NbiDomainArray collects these for the name-description response.
 */
package org.cyberix.radius.nbi.object.response;

/**
 * A domain: its full name, description and parameters.
 */
public class NbiDomain {
    private String name;
    private String descr;
    private NbiParameterArray params;

    public NbiDomain() {
    }

    /**
     * Sets all three fields at once and keeps params by reference; the no-argument constructor
     * leaves every field null.
     */
    public NbiDomain(String name, String descr, NbiParameterArray params) {
        this.name = name;
        this.descr = descr;
        this.params = params;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDescr() {
        return descr;
    }

    public void setDescr(String descr) {
        this.descr = descr;
    }

    public NbiParameterArray getParams() {
        return params;
    }

    public void setParams(NbiParameterArray params) {
        this.params = params;
    }
}
