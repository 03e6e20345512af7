/*
 * Adapts the older generate-users request to the V2 handler. It turns the TLS_CRT_DATA of the
 * request into a certificate subject, stores that subject as CRT_SUBJ_INFO and lets
 * GenerateRadiusUserCommanderV2 do all checks and generation.
 */
package org.cyberix.radius.nbi.commander.user;

import org.cyberix.radius.nbi.exception.CyberixException;
import org.cyberix.radius.nbi.object.request.INbiRequest;
import org.cyberix.radius.nbi.object.response.NbiCodeRadiusUserGItemResponse;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Component;

/**
 * Generates RADIUS users (deprecated GenerateRadiusUser and GenerateRadiusUserNew): as
 * GenerateRadiusUserCommanderV2, the certificates being described by TLS_CRT_DATA.
 */
@Component
@Lazy
public class GenerateRadiusUserCommander extends ModifyRadiusUserCommander<NbiCodeRadiusUserGItemResponse> {

    @Autowired
    private GenerateRadiusUserCommanderV2 commanderV2;

    @Override
    public NbiCodeRadiusUserGItemResponse handle(INbiRequest request) throws CyberixException {
        // This must be set before delegating. V2 reads the subject through
        // getCertSubjectInfoOrNull and issues certificates only when that subject is non-null.
        request.setParam(INbiRequest.NbiRequestKey.CRT_SUBJ_INFO, UserCommands.subject(getCreateTlsOrNull(request), ""));
        return commanderV2.handle(request);
    }
}
