/*
 * Returns the setting names and descriptions from the config manager's getAvailableParams, which
 * is the list GetPortalParamsCommander iterates.
 */
package org.cyberix.radius.nbi.commander.portal;

import org.cyberix.radius.nbi.exception.CyberixException;
import org.cyberix.radius.nbi.object.request.INbiRequest;
import org.cyberix.radius.nbi.object.response.NbiCodeEntryDescrResponse;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Component;

/**
 * The portal settings GetPortalParams reads and EditPortalParams edits, with their descriptions.
 */
@Component
@Lazy
public class RetrieveAvailablePortalParamsCommander extends PortalCommander<NbiCodeEntryDescrResponse> {

    @Override
    public NbiCodeEntryDescrResponse handle(INbiRequest request) throws CyberixException {
        // Neither the request nor the caller's identity affects the result.
        return new NbiCodeEntryDescrResponse(getPortalStorage().getPortalConfigManager().getAvailableParams());
    }
}
