/*
 * Carries one NbiApps beside the inherited code and detail; the copying constructors leave apps
 * null, so a response built only from a result has no list in it.
 */
package org.cyberix.radius.nbi.object.response.pcrf.apps;

import org.cyberix.radius.nbi.object.ErrorCode;
import org.cyberix.radius.nbi.object.response.NbiResponse;

/**
 * Result code with one apps list.
 */
public class NbiAppsResponse extends NbiResponse {
    private NbiApps apps;

    public NbiAppsResponse() {
    }

    public NbiAppsResponse(NbiResponse response) {
        super(response.getCode(), response.getDetail());
    }

    public NbiAppsResponse(ErrorCode code, String detail) {
        super(code, detail);
    }

    public NbiApps getApps() {
        return apps;
    }

    public void setApps(NbiApps apps) {
        this.apps = apps;
    }
}
