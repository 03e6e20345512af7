/*
 * Replaces a NAS's name, domain, secret and description, using its IP to find it. The caller needs
 * rights on both the NAS's current domain and the domain in the request.
 */
package org.cyberix.radius.nbi.commander.nas;

import org.cyberix.radius.nbi.exception.CyberixException;
import org.cyberix.radius.nbi.object.ErrorCode;
import org.cyberix.radius.nbi.object.request.INbiRequest;
import org.cyberix.radius.nbi.object.request.INbiRequest.NbiRequestKey;
import org.cyberix.radius.nbi.object.response.NbiNas;
import org.cyberix.radius.nbi.object.response.NbiResponse;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Component;

/**
 * Changes the name, domain, secret and description of the NAS with the given IP.
 */
@Component
@Lazy
public class EditNasCommander extends NasCommander<NbiResponse> {

    @Override
    public NbiResponse handle(INbiRequest request) throws CyberixException {
        // Called only for its checks: it throws when the caller lacks rights on the stored NAS's
        // current domain, and its returned NAS is not used.
        getNas(request);
        NbiNas nas = readNas(request);
        NbiResponse check = checkDomain(request, nas.getDomain());
        if (check.getCode() != ErrorCode.SUCCESS.getCode()) {
            return check;
        }
        getRadiusStorage().setNas(nas);
        return new NbiResponse();
    }
}
