package org.cyberix.radius.nbi.commander.ssid;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.cyberix.radius.nbi.exception.CyberixException;
import org.cyberix.radius.nbi.object.request.INbiRequest;
import org.cyberix.radius.nbi.object.request.INbiRequest.NbiRequestKey;
import org.cyberix.radius.nbi.object.response.NbiCodeNameResponse;
import org.cyberix.radius.nbi.object.response.NbiNameArray;
import org.cyberix.radius.nbi.object.response.NbiNas;
import org.cyberix.radius.nbi.storage.RadiusStorage;
import org.cyberix.radius.nbi.tools.Convert;
import org.cyberix.radius.nbi.tools.DomainUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Component;

/**
 * The domains of the access points the SSID (NAME, DOMAIN) is linked to: the AP domains it is
 * linked to and the domains of the NAS it is linked to by IP.
 */
@Component
@Lazy
public class GetAPDomainListBySSIDCommander extends SsidLinkCommander<NbiCodeNameResponse> {

    @Autowired
    private RadiusStorage radiusStorage;

    @Override
    public NbiCodeNameResponse handle(INbiRequest request) throws CyberixException {
        List<String> keys = ssidStorage.getIpListBySsid(getSsid(request).getParamOne(), 0);
        Set<String> domains = new LinkedHashSet<>();
        for (String key : keys) {
            // a key is an IP, else a MAC, else a domain (as SSIDStorage.deleteSsidWithLinks reads it)
            if (!Convert.isIp(key) && !Convert.isMac(key) && DomainUtils.isDomain(key)) {
                domains.add(key);
            }
        }
        for (NbiNas nas : RetrieveNasListBySsidCommander.getLinkedNas(radiusStorage, keys, null,
                request.getParam(NbiRequestKey.CLIENT_ROLE))) {
            domains.add(nas.getDomain());
        }
        NbiCodeNameResponse response = new NbiCodeNameResponse();
        response.setResponse(new NbiNameArray(domains.toArray(new String[0])));
        return response;
    }
}
