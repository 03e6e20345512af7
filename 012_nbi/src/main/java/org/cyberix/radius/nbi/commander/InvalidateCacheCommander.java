package org.cyberix.radius.nbi.commander;

import org.cyberix.radius.nbi.exception.CyberixException;
import org.cyberix.radius.nbi.object.request.INbiRequest;
import org.cyberix.radius.nbi.object.response.NbiResponse;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Component;

/**
 * Drops what the service holds of the portal database (InvalidatePortalDatabaseCache). The portal
 * DAOs of this build read the database on every call and hold nothing, so there is nothing to drop
 * and the answer is always success.
 */
@Component
@Lazy
public class InvalidateCacheCommander extends SimpleCommander<NbiResponse> {

    @Override
    public NbiResponse handle(INbiRequest request) throws CyberixException {
        return new NbiResponse();
    }
}
