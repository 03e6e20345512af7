/*
 * Serves the older certificate request. It reads TLS_CRT_DATA and passes its period, together with
 * a subject built from that data and the request's user name, to
 * GenerateUserTLSCertificateCommanderV2.create, which does the checks and issues the certificate.
 */
package org.cyberix.radius.nbi.commander.user;

import org.cyberix.radius.nbi.exception.CyberixException;
import org.cyberix.radius.nbi.object.ErrorCode;
import org.cyberix.radius.nbi.object.request.INbiRequest;
import org.cyberix.radius.nbi.object.response.NbiResponse;
import org.cyberix.radius.nbi.object.tls.TlsCrtData;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Component;

/**
 * Issues the TLS client certificate of a RADIUS user (deprecated CreateUserTLSCertificate): as
 * GenerateUserTLSCertificateCommanderV2, period and subject coming from TLS_CRT_DATA.
 */
@Component
@Lazy
public class GenerateUserTLSCertificateCommander extends ModifyRadiusUserCommander<NbiResponse> {

    @Autowired
    private GenerateUserTLSCertificateCommanderV2 commanderV2;

    @Override
    public NbiResponse handle(INbiRequest request) throws CyberixException {
        TlsCrtData data = getCreateTlsOrNull(request);
        // Without TLS data there is no period, so the answer is an INCORRECT_CERT_PERIOD response
        // naming Period, not an exception.
        if (data == null) {
            return NbiResponse.localized(ErrorCode.INCORRECT_CERT_PERIOD, "Period");
        }
        return commanderV2.create(request, data.getPeriod(), UserCommands.subject(data, getUsername(request)));
    }
}
