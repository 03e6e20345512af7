/*
 * Adds an array of NbiEntryDescr entries to the code and detail of NbiResponse. Building it from
 * an NbiResponse, or from a code and detail, copies only those two and leaves apps null until
 * setApps runs.
 */
package org.cyberix.radius.nbi.object.response.pcrf.apps;

import org.cyberix.radius.nbi.object.ErrorCode;
import org.cyberix.radius.nbi.object.response.NbiEntryDescr;
import org.cyberix.radius.nbi.object.response.NbiResponse;

/**
 * Result code with the applications an apps list may name, with their descriptions.
 */
public class NbiAvailableAppsResponse extends NbiResponse {
    private NbiEntryDescr[] apps;

    public NbiAvailableAppsResponse() {
    }

    public NbiAvailableAppsResponse(NbiResponse response) {
        super(response.getCode(), response.getDetail());
    }

    public NbiAvailableAppsResponse(ErrorCode code, String detail) {
        super(code, detail);
    }

    public NbiEntryDescr[] getApps() {
        return apps;
    }

    public void setApps(NbiEntryDescr[] apps) {
        this.apps = apps;
    }
}
