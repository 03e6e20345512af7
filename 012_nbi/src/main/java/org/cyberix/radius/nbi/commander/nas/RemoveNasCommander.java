package org.cyberix.radius.nbi.commander.nas;

import org.cyberix.radius.nbi.exception.CyberixException;
import org.cyberix.radius.nbi.object.ErrorCode;
import org.cyberix.radius.nbi.object.request.INbiRequest;
import org.cyberix.radius.nbi.object.request.INbiRequest.NbiRequestKey;
import org.cyberix.radius.nbi.object.response.NbiResponse;
import org.cyberix.radius.nbi.auth.UserDetails;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Component;

/**
 * Removes the NAS with the given IP from the caller's domains. Storages call it in-process when they
 * remove what a domain owns.
 */
@Component
@Lazy
public class RemoveNasCommander extends NasCommander<NbiResponse> {

    @Override
    public NbiResponse handle(INbiRequest request) throws CyberixException {
        getNas(request);
        UserDetails role = request.getParam(NbiRequestKey.CLIENT_ROLE);
        getRadiusStorage().deleteNasByIp(request.getStringParam(NbiRequestKey.IP, null), role);
        return new NbiResponse();
    }
}
