/*
 * Handles the older create request by turning its TLS description into a certificate subject. It
 * stores that subject as CRT_SUBJ_INFO on the request and hands the request to the V2 commander,
 * which does the creation.
 */
package org.cyberix.radius.nbi.commander.user;

import org.cyberix.radius.nbi.exception.CyberixException;
import org.cyberix.radius.nbi.object.request.INbiRequest;
import org.cyberix.radius.nbi.object.response.NbiCodeRadiusUserItemSingleResponse;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Component;

/**
 * Creates a RADIUS user (deprecated CreateRadiusUser): as CreateRadiusUserCommanderV2, the
 * certificate being described by TLS_CRT_DATA (period, e-mail domain, country).
 */
@Component
@Lazy
public class CreateRadiusUserCommander extends ModifyRadiusUserCommander<NbiCodeRadiusUserItemSingleResponse> {

    @Autowired
    private CreateRadiusUserCommanderV2 commanderV2;

    @Override
    public NbiCodeRadiusUserItemSingleResponse handle(INbiRequest request) throws CyberixException {
        // The subject must be set before delegation, since the V2 handler reads CRT_SUBJ_INFO from
        // this same request object.
        request.setParam(INbiRequest.NbiRequestKey.CRT_SUBJ_INFO,
                UserCommands.subject(getCreateTlsOrNull(request), getUsername(request)));
        return commanderV2.handle(request);
    }
}
