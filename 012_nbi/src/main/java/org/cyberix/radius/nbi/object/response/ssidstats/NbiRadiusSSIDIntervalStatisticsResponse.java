/*
 * Returns an array of per-interval statistics items with the inherited result code and detail. The
 * two-argument constructor sets items and totalCount and leaves code and detail to NbiResponse's
 * no-argument constructor; the copying constructors leave items null.
 */
package org.cyberix.radius.nbi.object.response.ssidstats;

import org.cyberix.radius.nbi.object.ErrorCode;
import org.cyberix.radius.nbi.object.response.NbiResponse;

/**
 * Result code with per-interval SSID statistics; total is set when capped.
 */
public class NbiRadiusSSIDIntervalStatisticsResponse extends NbiResponse {
    private NbiRadiusSSIDIntervalStatisticsItem[] items;
    /**
     * A Long rather than long so that null can mean no count was given, which is distinct from 0;
     * passing null to the two-argument constructor keeps it absent.
     */
    private Long totalCount;

    public NbiRadiusSSIDIntervalStatisticsResponse() {
    }

    public NbiRadiusSSIDIntervalStatisticsResponse(NbiResponse response) {
        super(response.getCode(), response.getDetail());
    }

    public NbiRadiusSSIDIntervalStatisticsResponse(ErrorCode code, String detail) {
        super(code, detail);
    }

    public NbiRadiusSSIDIntervalStatisticsResponse(NbiRadiusSSIDIntervalStatisticsItem[] items, Long totalCount) {
        this.items = items;
        this.totalCount = totalCount;
    }

    public NbiRadiusSSIDIntervalStatisticsItem[] getItems() {
        return items;
    }

    public void setItems(NbiRadiusSSIDIntervalStatisticsItem[] items) {
        this.items = items;
    }

    public Long getTotalCount() {
        return totalCount;
    }

    public void setTotalCount(Long totalCount) {
        this.totalCount = totalCount;
    }
}
