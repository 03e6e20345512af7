/*
 * Carries a result code and detail from NbiResponse together with an array of per-SSID statistics
 * items and an optional total count. The error constructors copy only the code and detail and
 * leave items and totalCount null. The data constructor sets both fields and leaves the code and
 * detail to whatever the no-argument NbiResponse constructor sets.
 */
package org.cyberix.radius.nbi.object.response.ssidstats;

import org.cyberix.radius.nbi.object.ErrorCode;
import org.cyberix.radius.nbi.object.response.NbiResponse;

/**
 * Result code with per-SSID statistics; total is set when the list was capped.
 */
public class NbiRadiusSSIDStatisticsResponse extends NbiResponse {
    private NbiRadiusSSIDStatisticsItem[] items;
    /**
     * Boxed, so null can stand for no total given, as the error constructors leave it.
     */
    private Integer totalCount;

    public NbiRadiusSSIDStatisticsResponse() {
    }

    /**
     * Copies only the code and detail of the given response; a null argument throws
     * NullPointerException.
     */
    public NbiRadiusSSIDStatisticsResponse(NbiResponse response) {
        super(response.getCode(), response.getDetail());
    }

    public NbiRadiusSSIDStatisticsResponse(ErrorCode code, String detail) {
        super(code, detail);
    }

    public NbiRadiusSSIDStatisticsResponse(NbiRadiusSSIDStatisticsItem[] items, Integer totalCount) {
        this.items = items;
        this.totalCount = totalCount;
    }

    public NbiRadiusSSIDStatisticsItem[] getItems() {
        return items;
    }

    public void setItems(NbiRadiusSSIDStatisticsItem[] items) {
        this.items = items;
    }

    public Integer getTotalCount() {
        return totalCount;
    }

    public void setTotalCount(Integer totalCount) {
        this.totalCount = totalCount;
    }
}
