/*
 * Counts users created today by passing a list of domains to getTodayNewUsersCount. With an empty
 * DOMAIN the list is the caller's own domains. Otherwise it is the single DOMAIN, once
 * checkDomainR has approved it for the caller.
 */
package org.cyberix.radius.nbi.commander.dashboard;

import java.math.BigInteger;
import java.util.Collections;

import org.cyberix.radius.nbi.auth.UserDetails;
import org.cyberix.radius.nbi.exception.CyberixException;
import org.cyberix.radius.nbi.object.ErrorCode;
import org.cyberix.radius.nbi.object.request.INbiRequest;
import org.cyberix.radius.nbi.object.request.INbiRequest.NbiRequestKey;
import org.cyberix.radius.nbi.object.response.NbiCodeBigIntegerResponse;
import org.cyberix.radius.nbi.object.response.NbiResponse;
import org.cyberix.radius.nbi.tools.CommonUtils;
import org.cyberix.radius.nbi.tools.DomainUtils;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Component;

/**
 * The users created today in DOMAIN (or in every domain of the caller); users are not bound to an SSID,
 * so SSID does not narrow the count.
 */
@Component
@Lazy
public class RetrieveTodayNewUsersCountCommander extends DashboardCommander<NbiCodeBigIntegerResponse> {

    @Override
    public NbiCodeBigIntegerResponse handle(INbiRequest request) throws CyberixException {
        String domain = request.getStringParam(NbiRequestKey.DOMAIN, null);
        UserDetails role = request.getParam(NbiRequestKey.CLIENT_ROLE);
        // An empty DOMAIN skips the check, since only the caller's own domain list is queried
        // then.
        if (!CommonUtils.isEmpty(domain)) {
            NbiResponse check = DomainUtils.checkDomainR(domain, role, false, true).getResponse();
            if (check.getCode() != ErrorCode.SUCCESS.getCode()) {
                return new NbiCodeBigIntegerResponse(check);
            }
        }
        // For example, DOMAIN "lab.north" gives the list ["lab.north"], and no DOMAIN gives
        // role.getDomains().
        BigInteger count = getRadiusStorage().getTodayNewUsersCount(
                CommonUtils.isEmpty(domain) ? role.getDomains() : Collections.singletonList(domain));
        // A null count from the storage is reported as zero.
        return new NbiCodeBigIntegerResponse(count == null ? BigInteger.ZERO : count);
    }
}
