/*
 * Returns one apps list, found by NAME through the inherited getApps, inside a response object.
 */
package org.cyberix.radius.nbi.commander.pcrf.apps;

import org.cyberix.radius.nbi.exception.CyberixException;
import org.cyberix.radius.nbi.object.request.INbiRequest;
import org.cyberix.radius.nbi.object.response.pcrf.apps.NbiAppsResponse;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Component;

/**
 * The apps list NAME with its applications.
 */
@Component
@Lazy
public class GetAppsCmd extends AppsCommander<NbiAppsResponse> {

    @Override
    public NbiAppsResponse handle(INbiRequest request) throws CyberixException {
        NbiAppsResponse response = new NbiAppsResponse();
        // A missing list throws PCRF_TITLE_NOT_FOUND instead of producing an empty response.
        response.setApps(getApps(request));
        return response;
    }
}
