/*
 * Lists the SSIDs linked to one NAS given by IP or MAC. An optional DOMAIN is checked first, with
 * parent domains allowed, and getNasKey turns the IP or MAC into the link key. The command
 * collects SSIDs linked directly to that key. It then adds the SSIDs linked to the domain of each
 * RADIUS NAS row whose nasname equals the key, skipping duplicates. Finally it keeps only the
 * SSIDs of DOMAIN when one was given.
 */
package org.cyberix.radius.nbi.commander.ssid;

import java.util.ArrayList;
import java.util.List;

import org.cyberix.radius.nbi.exception.CyberixException;
import org.cyberix.radius.nbi.object.ErrorCode;
import org.cyberix.radius.nbi.object.request.INbiRequest;
import org.cyberix.radius.nbi.object.request.INbiRequest.NbiRequestKey;
import org.cyberix.radius.nbi.object.response.NbiCodeNameDomainResponse;
import org.cyberix.radius.nbi.object.response.NbiNameDomain;
import org.cyberix.radius.nbi.object.response.NbiNameDomainArray;
import org.cyberix.radius.nbi.object.response.NbiNas;
import org.cyberix.radius.nbi.storage.RadiusStorage;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Component;

/**
 * The SSIDs a NAS (IP, else MAC) carries: those linked to its key and, for a NAS of the RADIUS
 * NAS table, those linked to its domain or a parent domain; only those of DOMAIN when given.
 */
@Component
@Lazy
public class RetrieveSsidListByNasCommander extends SsidLinkCommander<NbiCodeNameDomainResponse> {

    @Autowired
    private RadiusStorage radiusStorage;

    @Override
    public NbiCodeNameDomainResponse handle(INbiRequest request) throws CyberixException {
        String ssidDomain = request.getStringParam(NbiRequestKey.DOMAIN);
        if (ssidDomain != null) {
            checkDomain(ssidDomain, request.getParam(NbiRequestKey.CLIENT_ROLE), true);
        }
        // Without this check getNasKey would fall back to NAS_DOMAIN. This command accepts only an
        // IP or a MAC, and a request with neither is refused with an empty detail.
        if (request.getStringParam(NbiRequestKey.IP) == null && request.getStringParam(NbiRequestKey.MAC) == null) {
            throw CyberixException.localized(ErrorCode.INCORRECT_NAS_KEY_VALUE, "");
        }
        String key = getNasKey(request);
        List<NbiNameDomain> ssids = new ArrayList<>(ssidStorage.getSsidLinkByKey(key));
        // The key is passed as the bound value of the nasname condition. Each matching NAS row
        // contributes the SSIDs linked to its domain.
        for (NbiNas nas : radiusStorage.getNasList("nasname = ?", key)) {
            for (NbiNameDomain ssid : ssidStorage.getSsidLinkByDomain(nas.getDomain())) {
                // Duplicates are detected with NbiNameDomain.equals, so an SSID that is linked
                // both directly and through the domain is listed once only if that class compares
                // by value.
                if (!ssids.contains(ssid)) {
                    ssids.add(ssid);
                }
            }
        }
        // The filter runs after the merge, so it covers both direct and domain links. For example,
        // with DOMAIN "a.b", an SSID in domain "a.c" is dropped, and so is one whose domain is
        // null.
        if (ssidDomain != null) {
            ssids.removeIf(ssid -> !ssidDomain.equals(ssid.getDomain()));
        }
        return new NbiCodeNameDomainResponse(new NbiNameDomainArray(ssids.toArray(new NbiNameDomain[0])));
    }
}
