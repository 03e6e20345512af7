/*
 * Registers a new NAS built from the request fields. The IP must be present, and the caller must
 * pass the domain check for the requested domain, before the storage adds the NAS.
 */
package org.cyberix.radius.nbi.commander.nas;

import java.util.Locale;

import org.cyberix.radius.nbi.exception.CyberixException;
import org.cyberix.radius.nbi.object.ErrorCode;
import org.cyberix.radius.nbi.object.request.INbiRequest;
import org.cyberix.radius.nbi.object.request.INbiRequest.NbiRequestKey;
import org.cyberix.radius.nbi.object.response.NbiNas;
import org.cyberix.radius.nbi.object.response.NbiResponse;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Component;

/**
 * Adds a NAS (IP, NAME, DOMAIN, SECRET, DESCR) in one of the caller's domains.
 */
@Component
@Lazy
public class CreateNasCommander extends NasCommander<NbiResponse> {

    @Override
    public NbiResponse handle(INbiRequest request) throws CyberixException {
        NbiNas nas = readNas(request);
        // The IP is checked before the domain, so a missing address is reported first; the other
        // fields are not required here.
        if (nas.getIp() == null || nas.getIp().isEmpty()) {
            return NbiResponse.localized(ErrorCode.PARAM_NOT_SPECIFIED, "IP");
        }
        NbiResponse check = checkDomain(request, nas.getDomain());
        if (check.getCode() != ErrorCode.SUCCESS.getCode()) {
            return check;
        }
        // The request locale is passed on to the storage, and success is a default response.
        getRadiusStorage().addNas(nas, (Locale) request.getParam(NbiRequestKey.LOCALE));
        return new NbiResponse();
    }
}
