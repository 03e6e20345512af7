/*
 * Carries a result code and detail together with name and domain items and a long total.
 */
package org.cyberix.radius.nbi.object.response;

import org.cyberix.radius.nbi.object.ErrorCode;

/**
 * Result code with names in domains and their total count.
 */
public class NbiNameDomainTotalResponse extends NbiResponse {
    private NbiNameDomain[] items;
    /**
     * Set separately from items, so nothing here ties it to items.length. The total can count more
     * entries than the array holds.
     */
    private long total;

    public NbiNameDomainTotalResponse() {
    }

    public NbiNameDomainTotalResponse(NbiResponse response) {
        super(response.getCode(), response.getDetail());
    }

    public NbiNameDomainTotalResponse(ErrorCode code, String detail) {
        super(code, detail);
    }

    public NbiNameDomain[] getItems() {
        return items;
    }

    public void setItems(NbiNameDomain[] items) {
        this.items = items;
    }

    public long getTotal() {
        return total;
    }

    public void setTotal(long total) {
        this.total = total;
    }
}
