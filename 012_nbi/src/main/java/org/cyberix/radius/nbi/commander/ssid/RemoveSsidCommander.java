/*
 * Removes an SSID. It checks the domain, looks the SSID up by name and domain, and deletes it from
 * SSID storage. It then clears the SSID's shapers and schedules in their own storages, each only
 * when that storage is enabled. The bean is prototype-scoped, so each lookup gets a fresh
 * instance. The steps depend on order: the SSID must be found before it is deleted, and the
 * cleanup uses the name and domain read from the stored SSID.
 */
package org.cyberix.radius.nbi.commander.ssid;

import org.cyberix.radius.nbi.exception.CyberixException;
import org.cyberix.radius.nbi.object.CyberixPair;
import org.cyberix.radius.nbi.object.ErrorCodeWith;
import org.cyberix.radius.nbi.object.request.INbiRequest;
import org.cyberix.radius.nbi.object.request.INbiRequest.NbiRequestKey;
import org.cyberix.radius.nbi.object.response.NbiNameDomain;
import org.cyberix.radius.nbi.object.response.NbiResponse;
import org.cyberix.radius.nbi.object.response.NbiSsid;
import org.cyberix.radius.nbi.storage.SSIDStorage;
import org.cyberix.radius.nbi.tools.RequestInfo;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Removes an SSID (NAME, DOMAIN) that has no links, with its VLAN shapers (the PCRF is told of
 * each AP domain whose shapers changed) and its work-time schedules.
 */
@Lazy
@Component
@Scope(value = "prototype")
public class RemoveSsidCommander extends ModifySsidCommander<NbiResponse> {

    @Autowired
    private SSIDStorage ssidStorage;

    @Override
    public NbiResponse handle(INbiRequest request) throws CyberixException {
        String name = request.getStringParam(NbiRequestKey.NAME);
        ErrorCodeWith<String> domain = getDomain(request, false);
        // A failed domain check returns the response prepared by getDomain unchanged, before any
        // storage is touched.
        if (!domain.isSuccess()) {
            return (NbiResponse) domain.getResponse();
        }
        CyberixPair<Integer, NbiSsid> ssid = ssidStorage.getSsid(name, domain.getObject(),
                RequestInfo.getCurrent().getLocale());
        ssidStorage.deleteSsid(ssid.getParamOne(), ssid.getParamTwo(), RequestInfo.getCurrent().getLocale());
        // The name and domain come from the stored SSID rather than the request, so the shaper and
        // schedule cleanup matches the stored values.
        NbiNameDomain removed = new NbiNameDomain(ssid.getParamTwo().getName(), ssid.getParamTwo().getDomain());
        // Disabled Mongo storages are skipped, as DomainCommander does.
        if (shaperStorage.isEnabled()) {
            removeSsidShaper(removed);
        }
        if (schedulerStorage.isEnabled()) {
            removeSsidSchedules(removed);
        }
        return new NbiResponse();
    }
}
