/*
 * Response with one NbiDomainSsidTypeStatisticItem per SSID type of a domain, or with only a code
 * and detail when it fails.
 */
package org.cyberix.radius.nbi.object.response.domainTraffic;

import java.util.List;
import org.cyberix.radius.nbi.object.ErrorCode;
import org.cyberix.radius.nbi.object.response.NbiResponse;

/**
 * Result code with the traffic of a domain per SSID type.
 */
public class NbiDomainSsidTypeStatisticResponse extends NbiResponse {
    /**
     * A List rather than an array, unlike most responses here; it is null after the error
     * constructors.
     */
    private List<NbiDomainSsidTypeStatisticItem> items;

    public NbiDomainSsidTypeStatisticResponse() {
    }

    public NbiDomainSsidTypeStatisticResponse(NbiResponse response) {
        super(response.getCode(), response.getDetail());
    }

    public NbiDomainSsidTypeStatisticResponse(ErrorCode code, String detail) {
        super(code, detail);
    }

    /**
     * Keeps the given list itself, so later changes to that list show in the response.
     */
    public NbiDomainSsidTypeStatisticResponse(List<NbiDomainSsidTypeStatisticItem> items) {
        this.items = items;
    }

    public List<NbiDomainSsidTypeStatisticItem> getItems() {
        return items;
    }

    public void setItems(List<NbiDomainSsidTypeStatisticItem> items) {
        this.items = items;
    }
}
