/*
 * Pairs the inherited result code and detail with a used flag and an array of usage strings, set
 * together by the two-value constructor or separately by setters.
 */
package org.cyberix.radius.nbi.object.response;

import org.cyberix.radius.nbi.object.ErrorCode;

/**
 * Result code with whether a domain is used and the objects that use it.
 */
public class NbiDomainUsage extends NbiResponse {
    private boolean used;
    private String[] usages;

    public NbiDomainUsage() {
    }

    public NbiDomainUsage(NbiResponse response) {
        super(response.getCode(), response.getDetail());
    }

    public NbiDomainUsage(ErrorCode code, String detail) {
        super(code, detail);
    }

    /**
     * Takes the flag and the array as given; no check ties used to whether usages is null or
     * empty.
     */
    public NbiDomainUsage(boolean used, String[] usages) {
        this.used = used;
        this.usages = usages;
    }

    public boolean isUsed() {
        return used;
    }

    public void setUsed(boolean used) {
        this.used = used;
    }

    public String[] getUsages() {
        return usages;
    }

    public void setUsages(String[] usages) {
        this.usages = usages;
    }
}
