/*
 * Validates the filters of a session query and hands them to the RADIUS storage, whose result is
 * returned as the response. A non-empty DOMAIN is checked against the caller's role first, and the
 * SSID type must resolve before any storage call. Either failure comes back as an error response
 * rather than being thrown.
 */
package org.cyberix.radius.nbi.commander.statistic;

import java.time.Instant;

import org.cyberix.radius.nbi.auth.UserDetails;
import org.cyberix.radius.nbi.exception.CyberixException;
import org.cyberix.radius.nbi.object.ErrorCode;
import org.cyberix.radius.nbi.object.request.INbiRequest;
import org.cyberix.radius.nbi.object.request.INbiRequest.NbiRequestKey;
import org.cyberix.radius.nbi.object.response.NbiResponse;
import org.cyberix.radius.nbi.object.ssid.SsidType;
import org.cyberix.radius.nbi.object.response.userSessions.NbiUserSessionsResponse;
import org.cyberix.radius.nbi.tools.CommonUtils;
import org.cyberix.radius.nbi.tools.DomainUtils;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Component;

/**
 * A page (COUNT from START_INDEX) of the sessions of USER_NAME and/or MAC at the access points of DOMAIN
 * between TIME_START and TIME_END, of the SSID type SSID_TYPE, in ORDER_TYPE (ascending/descending) of
 * start; QUERY_TOTAL asks for the total too.
 */
@Component
@Lazy
public class RetrieveUserSessionsCmd extends StatisticCommander<NbiUserSessionsResponse> {

    @Override
    public NbiUserSessionsResponse handle(INbiRequest request) throws CyberixException {
        String domain = request.getStringParam(NbiRequestKey.DOMAIN, null);
        // An empty or absent DOMAIN skips the role check and is passed to the storage as given.
        if (!CommonUtils.isEmpty(domain)) {
            UserDetails role = request.getParam(NbiRequestKey.CLIENT_ROLE);
            NbiResponse check = DomainUtils.checkDomainWithDotR(domain, role, false, true).getResponse();
            // Any code other than SUCCESS is copied into the sessions response, so the caller sees
            // the check's own error.
            if (check.getCode() != ErrorCode.SUCCESS.getCode()) {
                return new NbiUserSessionsResponse(check);
            }
        }
        String type = request.getStringParam(NbiRequestKey.SSID_TYPE, null);
        SsidType ssidType = SsidType.getByNameOrNumber(type);
        // An SSID_TYPE that resolves to nothing fails with INCORRECT_REQUEST_PARAM naming
        // ssidType.
        if (ssidType == null) {
            return new NbiUserSessionsResponse(NbiResponse.localized(ErrorCode.INCORRECT_REQUEST_PARAM, "ssidType"));
        }
        String orderType = request.getStringParam(NbiRequestKey.ORDER_TYPE, null);
        // Any text starting with "desc" in any case gives DESC, e.g. "Descending". Any other text,
        // e.g. "up", gives ASC, and no ORDER_TYPE passes null on.
        String order = orderType == null ? null : orderType.toLowerCase().startsWith("desc") ? "DESC" : "ASC";
        Integer count = request.getParam(NbiRequestKey.COUNT);
        Integer offset = request.getParam(NbiRequestKey.START_INDEX);
        Boolean total = request.getParam(NbiRequestKey.QUERY_TOTAL);
        Instant end = getTime(request, NbiRequestKey.TIME_END);
        // TIME_START must be given and TIME_END falls back to the current moment. An absent COUNT
        // or START_INDEX becomes 0, and the total is asked for only on an explicit true.
        return getRadiusStorage().getSessions(request.getStringParam(NbiRequestKey.USER_NAME, null),
                request.getStringParam(NbiRequestKey.MAC, null), domain, ssidType,
                getMandatoryTime(request, NbiRequestKey.TIME_START), end == null ? Instant.now() : end, order,
                count == null ? 0 : count, offset == null ? 0 : offset, Boolean.TRUE.equals(total));
    }
}
