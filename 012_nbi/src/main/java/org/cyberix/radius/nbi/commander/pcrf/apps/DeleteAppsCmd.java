/*
 * Deletes an apps list after the inherited getApps has found it by NAME and checked its domain for
 * the caller.
 */
package org.cyberix.radius.nbi.commander.pcrf.apps;

import org.cyberix.radius.nbi.exception.CyberixException;
import org.cyberix.radius.nbi.object.request.INbiRequest;
import org.cyberix.radius.nbi.object.response.NbiResponse;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Component;

/**
 * Deletes the apps list NAME.
 */
@Component
@Lazy
public class DeleteAppsCmd extends AppsCommander<NbiResponse> {

    @Override
    public NbiResponse handle(INbiRequest request) throws CyberixException {
        // A name with no stored list throws PCRF_TITLE_NOT_FOUND inside getApps, before deleteApps
        // is called.
        storage.deleteApps(getApps(request).getName());
        return new NbiResponse();
    }
}
