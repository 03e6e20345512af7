/*
 * Carries a page of NbiUserSessionItem entries and a total count inside an NbiResponse result. The
 * list and the total are set independently: items may hold fewer entries than total, and nothing
 * here checks that they agree. The error constructors leave items null and total at 0.
 */
package org.cyberix.radius.nbi.object.response.userSessions;

import java.util.List;
import org.cyberix.radius.nbi.object.ErrorCode;
import org.cyberix.radius.nbi.object.response.NbiResponse;

/**
 * Result code with a page of user sessions and the total count.
 */
public class NbiUserSessionsResponse extends NbiResponse {
    private List<NbiUserSessionItem> items;
    /**
     * Primitive long, so an error result reports 0 rather than null.
     */
    private long total;

    public NbiUserSessionsResponse() {
    }

    public NbiUserSessionsResponse(NbiResponse response) {
        super(response.getCode(), response.getDetail());
    }

    public NbiUserSessionsResponse(ErrorCode code, String detail) {
        super(code, detail);
    }

    public NbiUserSessionsResponse(List<NbiUserSessionItem> items, long total) {
        this.items = items;
        this.total = total;
    }

    public List<NbiUserSessionItem> getItems() {
        return items;
    }

    public void setItems(List<NbiUserSessionItem> items) {
        this.items = items;
    }

    public long getTotal() {
        return total;
    }

    public void setTotal(long total) {
        this.total = total;
    }
}
