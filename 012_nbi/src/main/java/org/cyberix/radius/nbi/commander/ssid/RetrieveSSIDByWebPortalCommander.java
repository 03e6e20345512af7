package org.cyberix.radius.nbi.commander.ssid;

import java.util.ArrayList;
import java.util.List;

import org.cyberix.radius.nbi.exception.CyberixException;
import org.cyberix.radius.nbi.object.ErrorCode;
import org.cyberix.radius.nbi.object.StringPair;
import org.cyberix.radius.nbi.object.request.INbiRequest;
import org.cyberix.radius.nbi.object.request.INbiRequest.NbiRequestKey;
import org.cyberix.radius.nbi.object.response.NbiCodeNameDomainResponse;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Component;

/**
 * The SSIDs of the caller's domains whose captive portal (NAME) is the web portal and is on;
 * NO_CPI_WITH_WEB_PORTAL when no SSID names the portal, unless NOERROR is "true" (an empty list).
 */
@Component
@Lazy
public class RetrieveSSIDByWebPortalCommander extends SsidLinkCommander<NbiCodeNameDomainResponse> {

    @Override
    public NbiCodeNameDomainResponse handle(INbiRequest request) throws CyberixException {
        String webPortal = request.getStringParam(NbiRequestKey.NAME, ErrorCode.PARAM_NOT_SPECIFIED, "webPortal", true);
        List<StringPair> ssids;
        try {
            ssids = ssidStorage.getSsidByWebPortal(request.getParam(NbiRequestKey.CLIENT_ROLE), webPortal);
        } catch (CyberixException e) {
            if (e.getCode() != ErrorCode.NO_CPI_WITH_WEB_PORTAL || !"true".equals(request.getStringParam(NbiRequestKey.NOERROR))) {
                throw e;
            }
            ssids = new ArrayList<>();
        }
        return RetrieveSsidListCommander.toResponse(ssids);
    }
}
