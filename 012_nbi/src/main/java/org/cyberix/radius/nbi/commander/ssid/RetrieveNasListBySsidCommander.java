/*
 * Lists the NAS that an SSID is linked to by IP. handle resolves the SSID, fetches all of its link
 * keys, and passes them with NAS_DOMAIN and the caller's role to getLinkedNas.
 * GetAPDomainListBySSIDCommander also calls getLinkedNas. getLinkedNas keeps only the IP keys and
 * extends the NAS where clause that the radius storage builds for the role and domain with a
 * placeholder list, so the IPs travel as bound parameters.
 */
package org.cyberix.radius.nbi.commander.ssid;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.cyberix.radius.nbi.auth.UserDetails;
import org.cyberix.radius.nbi.exception.CyberixException;
import org.cyberix.radius.nbi.object.CyberixPair;
import org.cyberix.radius.nbi.object.request.INbiRequest;
import org.cyberix.radius.nbi.object.request.INbiRequest.NbiRequestKey;
import org.cyberix.radius.nbi.object.response.NbiCodeNasResponse;
import org.cyberix.radius.nbi.object.response.NbiNas;
import org.cyberix.radius.nbi.storage.RadiusStorage;
import org.cyberix.radius.nbi.tools.Convert;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Component;

/**
 * The NAS (of the caller's domains, within NAS_DOMAIN when given) that the SSID (NAME, DOMAIN) is
 * linked to by IP.
 */
@Component
@Lazy
public class RetrieveNasListBySsidCommander extends SsidLinkCommander<NbiCodeNasResponse> {

    @Autowired
    private RadiusStorage radiusStorage;

    @Override
    public NbiCodeNasResponse handle(INbiRequest request) throws CyberixException {
        List<NbiNas> nas = getLinkedNas(radiusStorage, ssidStorage.getIpListBySsid(getSsid(request).getParamOne(), 0),
                request.getStringParam(NbiRequestKey.NAS_DOMAIN), request.getParam(NbiRequestKey.CLIENT_ROLE));
        // The reported total is the size of the returned list; no separate count query runs.
        return new NbiCodeNasResponse(nas.toArray(new NbiNas[0]), nas.size());
    }

    /** The NAS of the IP keys among the link keys, in the role's domains and the NAS domain. */
    static List<NbiNas> getLinkedNas(RadiusStorage radiusStorage, List<String> keys, String nasDomain, UserDetails role)
            throws CyberixException {
        List<String> ips = keys.stream().filter(Convert::isIp).collect(Collectors.toList());
        // With no IP keys it returns an empty list without querying, which also avoids generating
        // an empty "IN ()" that SQL would not accept.
        if (ips.isEmpty()) {
            return new ArrayList<>();
        }
        CyberixPair<StringBuilder, List<Object>> where = radiusStorage.buildRadiusNasListWhereClause(null, nasDomain,
                null, null, role);
        where.getParamOne().append(" AND nasname IN (").append(String.join(",", Collections.nCopies(ips.size(), "?")))
                .append(")");
        where.getParamTwo().addAll(ips);
        return radiusStorage.getNasList(where.getParamOne().toString(), where.getParamTwo().toArray());
    }
}
