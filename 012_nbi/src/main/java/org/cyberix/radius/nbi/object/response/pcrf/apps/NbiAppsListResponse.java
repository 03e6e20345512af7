/*
 * Adds an array of NbiApps and a separate long total to NbiResponse. total is set on its own and
 * is not derived from apps.length, so it can report more lists than the array holds; when unset it
 * reads 0.
 */
package org.cyberix.radius.nbi.object.response.pcrf.apps;

import org.cyberix.radius.nbi.object.ErrorCode;
import org.cyberix.radius.nbi.object.response.NbiResponse;

/**
 * Result code with apps lists and their total count.
 */
public class NbiAppsListResponse extends NbiResponse {
    private NbiApps[] apps;
    private long total;

    public NbiAppsListResponse() {
    }

    public NbiAppsListResponse(NbiResponse response) {
        super(response.getCode(), response.getDetail());
    }

    public NbiAppsListResponse(ErrorCode code, String detail) {
        super(code, detail);
    }

    public NbiApps[] getApps() {
        return apps;
    }

    public void setApps(NbiApps[] apps) {
        this.apps = apps;
    }

    public long getTotal() {
        return total;
    }

    public void setTotal(long total) {
        this.total = total;
    }
}
