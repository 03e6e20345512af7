/*
 * Lists the accounting records of one user within a domain and period. After the mandatory domain
 * check, RadiusStorage.searchAccountingListForUser is called with the caller's role, USER_NAME,
 * the checked domain and the two mandatory times. The records and an Integer come back as a pair
 * and are wrapped in an NbiCodeAcctResponse.
 */
package org.cyberix.radius.nbi.commander.statistic;

import java.util.Date;
import java.util.List;

import org.cyberix.radius.nbi.auth.UserDetails;
import org.cyberix.radius.nbi.exception.CyberixException;
import org.cyberix.radius.nbi.object.ErrorCode;
import org.cyberix.radius.nbi.object.ErrorCodeWith;
import org.cyberix.radius.nbi.object.request.INbiRequest;
import org.cyberix.radius.nbi.object.request.INbiRequest.NbiRequestKey;
import org.cyberix.radius.nbi.object.response.NbiResponse;
import org.cyberix.radius.nbi.object.CyberixPair;
import org.cyberix.radius.nbi.object.response.NbiAcct;
import org.cyberix.radius.nbi.object.response.NbiCodeAcctResponse;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Component;

/**
 * Accounting records of the user USER_NAME of DOMAIN between TIME_START and TIME_END (up to 1000).
 */
@Component
@Lazy
public class RetrieveRadiusUserTimeStatisticsCommander extends StatisticCommander<NbiCodeAcctResponse> {

    @Override
    public NbiCodeAcctResponse handle(INbiRequest request) throws CyberixException {
        // A failed domain check returns its error response before anything is searched.
        ErrorCodeWith<String> check = getMandatoryDomain(request, true);
        if (!check.isSuccess()) {
            return new NbiCodeAcctResponse((NbiResponse) check.getResponse());
        }
        // The caller's role is passed to storage with the search.
        UserDetails role = request.getParam(NbiRequestKey.CLIENT_ROLE);
        // USER_NAME may be null when it is absent. The two null arguments and the limit of 1000
        // are fixed for every call.
        CyberixPair<List<NbiAcct>, Integer> result = getRadiusStorage().searchAccountingListForUser(role,
                request.getStringParam(NbiRequestKey.USER_NAME, null), check.getObject(),
                Date.from(getMandatoryTime(request, NbiRequestKey.TIME_START)),
                Date.from(getMandatoryTime(request, NbiRequestKey.TIME_END)), null, null, 1000);
        // The records become an array in storage order, and the pair's Integer is passed as the
        // second value.
        return new NbiCodeAcctResponse(result.getParamOne().toArray(new NbiAcct[0]), result.getParamTwo());
    }
}
