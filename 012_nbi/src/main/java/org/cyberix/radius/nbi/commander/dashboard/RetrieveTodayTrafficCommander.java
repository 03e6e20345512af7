/*
 * Sums today's in and out octets over the sessions that match buildWhere's clause. handle
 * validates the request and builds the clause. getTodayTraffic then adds the today test and runs
 * the sum.
 */
package org.cyberix.radius.nbi.commander.dashboard;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.List;

import org.cyberix.radius.nbi.exception.CyberixException;
import org.cyberix.radius.nbi.object.ErrorCode;
import org.cyberix.radius.nbi.object.request.INbiRequest;
import org.cyberix.radius.nbi.object.response.NbiCodeBigIntegerResponse;
import org.cyberix.radius.nbi.object.response.NbiResponse;
import org.cyberix.radius.nbi.storage.RadiusDBConstants.Radacct;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Component;

/**
 * The traffic (in and out octets) of today's sessions of the SSID (SSID, DOMAIN) or of the domain.
 */
@Component
@Lazy
public class RetrieveTodayTrafficCommander extends DashboardCommander<NbiCodeBigIntegerResponse> {

    @Override
    public NbiCodeBigIntegerResponse handle(INbiRequest request) throws CyberixException {
        StringBuilder where = new StringBuilder();
        List<Object> params = new ArrayList<>();
        NbiResponse check = buildWhere(request, where, params);
        if (check.getCode() != ErrorCode.SUCCESS.getCode()) {
            return new NbiCodeBigIntegerResponse(check);
        }
        return new NbiCodeBigIntegerResponse(getTodayTraffic(where, params));
    }

    /** In and out octets of today's sessions that match the clause. */
    BigInteger getTodayTraffic(StringBuilder where, List<Object> params) throws CyberixException {
        // append writes TODAY into the caller's builder, so a builder passed twice would carry the
        // test twice. Pass a clause built for this one call.
        List<BigInteger> sums = getRadiusStorage().getAccountingFieldsSum(where.append(TODAY), params,
                Radacct.acctinputoctets, Radacct.acctoutputoctets);
        // The result adds positions 1 and 2 of the returned list, the entries for the two fields
        // requested.
        return sums.get(1).add(sums.get(2));
    }
}
