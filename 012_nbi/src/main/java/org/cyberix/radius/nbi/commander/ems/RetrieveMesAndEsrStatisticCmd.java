package org.cyberix.radius.nbi.commander.ems;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

import org.cyberix.radius.nbi.auth.UserDetails;
import org.cyberix.radius.nbi.exception.CyberixException;
import org.cyberix.radius.nbi.object.ErrorCode;
import org.cyberix.radius.nbi.object.ems.xml.retrievemesandesrstatisticresponse.RetrieveMesAndEsrStatisticResponse;
import org.cyberix.radius.nbi.object.request.INbiRequest;
import org.cyberix.radius.nbi.object.request.INbiRequest.NbiRequestKey;
import org.cyberix.radius.nbi.object.response.NbiParameter;
import org.cyberix.radius.nbi.object.response.NbiParameterArray;
import org.cyberix.radius.nbi.service.NbiCons;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Component;

/**
 * The MES and ESR devices of DOMAIN with their RRD series between TIME_START and TIME_END, one
 * point per STEP seconds, as the EMS computes them (getMesAndEsrStatistic); STATISTIC_PARAMS are
 * passed on. The domain, with or without its leading dot, must be the caller's.
 */
@Component
@Lazy
public class RetrieveMesAndEsrStatisticCmd extends EmsTreeObjectCmd<RetrieveMesAndEsrStatisticResponse> {

    @Override
    public RetrieveMesAndEsrStatisticResponse handle(INbiRequest request) throws CyberixException {
        String domain = request.getStringParam(NbiRequestKey.DOMAIN, null);
        UserDetails role = request.getParam(NbiRequestKey.CLIENT_ROLE);
        // A leading dot asks for the domain and the ones below it (the EMS takes it as it is).
        checkDomain(role, domain != null && domain.startsWith(".") ? domain.substring(1) : domain);
        Map<String, String[]> params = new HashMap<>();
        NbiParameterArray extra = request.getParam(NbiRequestKey.STATISTIC_PARAMS);
        if (extra != null && extra.getParameter() != null) {
            for (NbiParameter parameter : extra.getParameter()) {
                params.put(parameter.getName(), new String[] {parameter.getValue()});
            }
        }
        params.put(NbiCons.DOMAIN_PARAM, new String[] {domain});
        params.put(NbiCons.FROM, new String[] {time(request, NbiRequestKey.TIME_START)});
        params.put(NbiCons.TO, new String[] {time(request, NbiRequestKey.TIME_END)});
        Integer step = request.getParam(NbiRequestKey.STEP);
        if (step == null || step <= 0) {
            throw CyberixException.localized(ErrorCode.INCORRECT_REQUEST_PARAM, "step=" + step);
        }
        params.put(NbiCons.STEP, new String[] {step.toString()});
        return sendPost(NbiCons.RETRIEVE_MES_AND_ESR_STATISTIC, params, RetrieveMesAndEsrStatisticResponse.class);
    }

    /** The time of the key in epoch milliseconds. */
    private static String time(INbiRequest request, NbiRequestKey key) throws CyberixException {
        Calendar time = request.getParam(key);
        if (time == null) {
            throw CyberixException.localized(ErrorCode.PARAM_NOT_SPECIFIED, key.name());
        }
        return Long.toString(time.getTimeInMillis());
    }
}
