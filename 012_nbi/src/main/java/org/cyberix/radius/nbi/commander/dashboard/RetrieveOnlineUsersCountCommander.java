/*
 * Counts the radacct rows that match buildWhere's SSID and domain clause plus the open-session
 * test. When the domain check fails, the response carries that error in place of a count.
 */
package org.cyberix.radius.nbi.commander.dashboard;

import java.util.ArrayList;
import java.util.List;

import org.cyberix.radius.nbi.exception.CyberixException;
import org.cyberix.radius.nbi.object.ErrorCode;
import org.cyberix.radius.nbi.object.request.INbiRequest;
import org.cyberix.radius.nbi.object.response.NbiCodeBigIntegerResponse;
import org.cyberix.radius.nbi.object.response.NbiResponse;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Component;

/**
 * The sessions open now of the SSID (SSID, DOMAIN) or of the domain.
 */
@Component
@Lazy
public class RetrieveOnlineUsersCountCommander extends DashboardCommander<NbiCodeBigIntegerResponse> {

    @Override
    public NbiCodeBigIntegerResponse handle(INbiRequest request) throws CyberixException {
        StringBuilder where = new StringBuilder();
        List<Object> params = new ArrayList<>();
        NbiResponse check = buildWhere(request, where, params);
        if (check.getCode() != ErrorCode.SUCCESS.getCode()) {
            return new NbiCodeBigIntegerResponse(check);
        }
        // append writes ONLINE into the builder itself. That is harmless here because the clause
        // serves this single query.
        return new NbiCodeBigIntegerResponse(getRadiusStorage().getAccountingEntriesCount(where.append(ONLINE), params));
    }
}
