/*
 * Validates the required DOMAIN against the caller's details, then asks the PCRF through PcrfCall
 * to disconnect the domain's sessions. A success gives an empty response, and any PCRF failure
 * surfaces as PCRF_API_ERROR.
 */
package org.cyberix.radius.nbi.commander.pcrf.session;

import org.cyberix.radius.nbi.commander.SimpleCommander;
import org.cyberix.radius.nbi.exception.CyberixException;
import org.cyberix.radius.nbi.object.ErrorCode;
import org.cyberix.radius.nbi.object.request.INbiRequest;
import org.cyberix.radius.nbi.object.response.NbiResponse;
import org.cyberix.radius.nbi.service.pcrf.PcrfApi;
import org.cyberix.radius.nbi.tools.DomainUtils;
import org.cyberix.radius.nbi.tools.RequestInfo;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Component;

/**
 * Disconnects the sessions of the service domain DOMAIN through the PCRF.
 */
@Component
@Lazy
public class DisconnectDomainCmd extends SimpleCommander<NbiResponse> {

    @Autowired
    private PcrfApi pcrfApi;

    @Override
    public NbiResponse handle(INbiRequest request) throws CyberixException {
        String domain = request.getStringParam(INbiRequest.NbiRequestKey.DOMAIN, ErrorCode.INCORRECT_DOMAIN, "domain", true);
        // Checked before the PCRF call, so a rejected domain never reaches the PCRF. The final
        // flag is true here, while the session and SSID disconnects pass false.
        DomainUtils.checkDomain(domain, RequestInfo.getCurrent().getUserDetails(), false, true);
        // The text built here only labels PcrfCall's log entry and error message, e.g.
        // disconnectDomain(example.org). The reply is validated there and then discarded.
        PcrfCall.call(pcrfApi, "disconnectDomain(" + domain + ")", api -> api.disconnectDomain(domain));
        return new NbiResponse();
    }
}
