/*
 * Searches accounting sessions by a client IP address and an optional start and end time, scoped
 * by the caller's role. The IP must be present and pass Convert.isIp; otherwise an error response
 * is returned before storage is touched. The calendars are turned into Dates, or null when absent.
 * The storage result pair supplies the sessions and a number that is passed on in the response.
 */
package org.cyberix.radius.nbi.commander.user;

import java.util.Calendar;
import java.util.List;

import org.cyberix.radius.nbi.auth.UserDetails;
import org.cyberix.radius.nbi.commander.SimpleCommander;
import org.cyberix.radius.nbi.exception.CyberixException;
import org.cyberix.radius.nbi.object.CyberixPair;
import org.cyberix.radius.nbi.object.ErrorCode;
import org.cyberix.radius.nbi.object.request.INbiRequest;
import org.cyberix.radius.nbi.object.request.INbiRequest.NbiRequestKey;
import org.cyberix.radius.nbi.object.response.NbiAcct;
import org.cyberix.radius.nbi.object.response.NbiCodeAcctResponse;
import org.cyberix.radius.nbi.storage.RadiusStorage;
import org.cyberix.radius.nbi.tools.Convert;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Component;

/**
 * The accounting sessions of the client address IP started between TIME_START and TIME_END
 * (RetrieveRadiusUserAcctData), in the caller's domains; at most 1000.
 */
@Component
@Lazy
public class RetrieveRadiusUserAcctDataCommander extends SimpleCommander<NbiCodeAcctResponse> {

    @Autowired
    private RadiusStorage radiusStorage;

    @Override
    public NbiCodeAcctResponse handle(INbiRequest request) throws CyberixException {
        String ip = request.getStringParam(NbiRequestKey.IP);
        // A missing or malformed IP is answered with INCORRECT_REQUEST_PARAM. The message is
        // localized with the request's LOCALE and names userIp.
        if (ip == null || !Convert.isIp(ip)) {
            return new NbiCodeAcctResponse(ErrorCode.INCORRECT_REQUEST_PARAM, ErrorCode.INCORRECT_REQUEST_PARAM
                    .getMsg(request.getParam(NbiRequestKey.LOCALE), "userIp"));
        }
        UserDetails role = request.getParam(NbiRequestKey.CLIENT_ROLE);
        Calendar start = request.getParam(NbiRequestKey.TIME_START);
        Calendar end = request.getParam(NbiRequestKey.TIME_END);
        // A missing TIME_START or TIME_END is passed to storage as null, not replaced by a
        // default.
        CyberixPair<List<NbiAcct>, Integer> result = radiusStorage.searchAccountingList(ip,
                start == null ? null : start.getTime(), end == null ? null : end.getTime(), role);
        return new NbiCodeAcctResponse(result.getParamOne().toArray(new NbiAcct[0]), result.getParamTwo());
    }
}
