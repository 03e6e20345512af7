/*
 * Returns the applications that the PCRF apps storage reports as available. It reads no request
 * parameters and does no domain check.
 */
package org.cyberix.radius.nbi.commander.pcrf.apps;

import org.cyberix.radius.nbi.commander.SimpleCommander;
import org.cyberix.radius.nbi.exception.CyberixException;
import org.cyberix.radius.nbi.object.request.INbiRequest;
import org.cyberix.radius.nbi.object.response.pcrf.apps.NbiAvailableAppsResponse;
import org.cyberix.radius.nbi.storage.pcrf.apps.AppsMongoStorage;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Component;

/**
 * The applications an apps list may name, with their descriptions.
 */
@Component
@Lazy
public class GetAvailableAppsListCmd extends SimpleCommander<NbiAvailableAppsResponse> {

    /**
     * This class needs neither NAME nor getApps, so it extends SimpleCommander and wires the same
     * qualified storage bean itself.
     */
    @Autowired
    @Qualifier("pcrfAppsStorage")
    private AppsMongoStorage storage;

    @Override
    public NbiAvailableAppsResponse handle(INbiRequest request) throws CyberixException {
        NbiAvailableAppsResponse response = new NbiAvailableAppsResponse();
        // SetAppsCmd validates every requested app against the entries of this same array.
        response.setApps(storage.getAvailableApps());
        return response;
    }
}
