/*
 * Returns the RADIUS users assigned to one SSID. getSsid checks DOMAIN and loads the SSID, and its
 * name and domain are passed to the RADIUS storage. The users found are wrapped as a name-domain
 * array.
 */
package org.cyberix.radius.nbi.commander.ssid;

import org.cyberix.radius.nbi.exception.CyberixException;
import org.cyberix.radius.nbi.object.request.INbiRequest;
import org.cyberix.radius.nbi.object.response.NbiCodeNameDomainResponse;
import org.cyberix.radius.nbi.object.response.NbiNameDomain;
import org.cyberix.radius.nbi.object.response.NbiNameDomainArray;
import org.cyberix.radius.nbi.object.response.NbiSsid;
import org.cyberix.radius.nbi.storage.RadiusStorage;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Component;

/**
 * The RADIUS users assigned to the SSID (NAME, DOMAIN).
 */
@Component
@Lazy
public class RetrieveUserListBySsidCommander extends SsidLinkCommander<NbiCodeNameDomainResponse> {

    @Autowired
    private RadiusStorage radiusStorage;

    @Override
    public NbiCodeNameDomainResponse handle(INbiRequest request) throws CyberixException {
        // Only the SSID object is used. The user lookup runs only after getSsid returns, and it
        // takes the name and domain of the stored SSID, not the raw request values.
        NbiSsid ssid = getSsid(request).getParamTwo();
        return new NbiCodeNameDomainResponse(new NbiNameDomainArray(
                radiusStorage.getUsersBySsid(ssid.getName(), ssid.getDomain()).toArray(new NbiNameDomain[0])));
    }
}
