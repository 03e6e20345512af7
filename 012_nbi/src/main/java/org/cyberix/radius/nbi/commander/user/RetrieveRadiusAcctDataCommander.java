/*
 * Looks up accounting sessions by optional filters: user name, domain, MAC, IP, a point in time,
 * and the NASes of a NAS domain. Empty strings are turned into null by empty, so an unused filter
 * reaches storage as null. When NAS_DOMAIN is set, it first fetches the NAS list for that domain,
 * limited by the caller's role, and passes on its IPs as an extra filter.
 */
package org.cyberix.radius.nbi.commander.user;

import java.util.Calendar;
import java.util.List;
import java.util.stream.Collectors;

import org.cyberix.radius.nbi.auth.UserDetails;
import org.cyberix.radius.nbi.commander.SimpleCommander;
import org.cyberix.radius.nbi.exception.CyberixException;
import org.cyberix.radius.nbi.object.CyberixPair;
import org.cyberix.radius.nbi.object.request.INbiRequest;
import org.cyberix.radius.nbi.object.request.INbiRequest.NbiRequestKey;
import org.cyberix.radius.nbi.object.response.NbiAcct;
import org.cyberix.radius.nbi.object.response.NbiCodeAcctResponse;
import org.cyberix.radius.nbi.object.response.NbiNas;
import org.cyberix.radius.nbi.storage.RadiusStorage;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Component;

/**
 * The accounting sessions open at TIME (RetrieveRadiusAcctData) of the user USER_NAME of DOMAIN,
 * the client MAC and the NAS IP, on the NASes of NAS_DOMAIN when given; at most 1000.
 */
@Component
@Lazy
public class RetrieveRadiusAcctDataCommander extends SimpleCommander<NbiCodeAcctResponse> {

    @Autowired
    private RadiusStorage radiusStorage;

    @Override
    public NbiCodeAcctResponse handle(INbiRequest request) throws CyberixException {
        UserDetails role = request.getParam(NbiRequestKey.CLIENT_ROLE);
        String domain = empty(request.getStringParam(NbiRequestKey.DOMAIN));
        // The domain is optional here. Only a non-empty domain is validated, with
        // getMandatoryDomain called with the flag false.
        if (domain != null) {
            UserCommands.checked(getMandatoryDomain(request, false));
        }
        Calendar time = request.getParam(NbiRequestKey.TIME);
        String nasDomain = empty(request.getStringParam(NbiRequestKey.NAS_DOMAIN));
        List<String> nasIps = null;
        if (nasDomain != null) {
            // The pair holds the WHERE text and its bound values, which getNasList takes as a
            // string and an array. Only each NAS's IP is kept.
            CyberixPair<StringBuilder, List<Object>> where = radiusStorage.buildRadiusNasListWhereClause(null, nasDomain,
                    null, null, role);
            nasIps = radiusStorage.getNasList(where.getParamOne().toString(), where.getParamTwo().toArray()).stream()
                    .map(NbiNas::getIp).collect(Collectors.toList());
        }
        // The TIME calendar becomes a Date, or null when absent. nasIps stays null when no NAS
        // domain was given. The sessions and the pair's second value go into the response.
        CyberixPair<List<NbiAcct>, Integer> result = radiusStorage.searchAccountingList(
                empty(request.getStringParam(NbiRequestKey.USER_NAME)), domain, empty(request.getStringParam(NbiRequestKey.MAC)),
                empty(request.getStringParam(NbiRequestKey.IP)), time == null ? null : time.getTime(), role, nasIps);
        return new NbiCodeAcctResponse(result.getParamOne().toArray(new NbiAcct[0]), result.getParamTwo());
    }

    /**
     * Maps null and the empty string to null and returns any other value unchanged, including
     * blank ones such as a single space. RetrieveRadiusUserAcctDataCommander2 also uses it.
     */
    static String empty(String value) {
        return value == null || value.isEmpty() ? null : value;
    }
}
