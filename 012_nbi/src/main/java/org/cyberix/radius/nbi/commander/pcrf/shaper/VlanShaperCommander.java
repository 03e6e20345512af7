package org.cyberix.radius.nbi.commander.pcrf.shaper;

import org.cyberix.radius.nbi.commander.SimpleCommander;
import org.cyberix.radius.nbi.exception.CyberixException;
import org.cyberix.radius.nbi.logger.Log;
import org.cyberix.radius.nbi.object.ErrorCode;
import org.cyberix.radius.nbi.object.request.INbiRequest;
import org.cyberix.radius.nbi.object.response.NbiNameDomain;
import org.cyberix.radius.nbi.object.response.NbiResponse;
import org.cyberix.radius.nbi.service.pcrf.PcrfApi;
import org.cyberix.radius.nbi.storage.pcrf.ShaperStorage;
import org.cyberix.radius.nbi.tools.DomainUtils;
import org.cyberix.radius.nbi.tools.RequestInfo;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;

/**
 * Base of the commands on the VLAN shaper (down or up) of the SSID in the AP domain DOMAIN. Get answers
 * the shaper's values as JSON in the detail ({} when none is set); delete removes them and tells the
 * PCRF that the shaper changed.
 */
abstract class VlanShaperCommander extends SimpleCommander<NbiResponse> {
    private final boolean down;
    private final boolean delete;

    @Autowired
    @Qualifier("pcrfShapersStorage")
    private ShaperStorage shaperStorage;

    @Autowired
    private PcrfApi pcrfApi;

    VlanShaperCommander(boolean down, boolean delete) {
        this.down = down;
        this.delete = delete;
    }

    @Override
    public NbiResponse handle(INbiRequest request) throws CyberixException {
        String apDomain = request.getStringParam(INbiRequest.NbiRequestKey.DOMAIN, ErrorCode.INCORRECT_DOMAIN, "domain", true);
        DomainUtils.checkDomain(apDomain, RequestInfo.getCurrent().getUserDetails(), false, false);
        NbiNameDomain ssid = request.getParam(INbiRequest.NbiRequestKey.SSID);
        if (ssid == null || ssid.getName() == null || ssid.getDomain() == null) {
            throw CyberixException.localized(ErrorCode.INCORRECT_SSID_NAME, String.valueOf(ssid));
        }
        if (!delete) {
            return new NbiResponse(ErrorCode.SUCCESS, shaperStorage.getVlanShaper(apDomain, ssid, down).toJson());
        }
        if (shaperStorage.deleteVlanShaper(apDomain, ssid, down) && pcrfApi.getShaperApi() != null) {
            // best effort, as for the other notices of the PCRF
            try {
                pcrfApi.getShaperApi().notifyShaperChanged(apDomain, ssid.getName(), ssid.getDomain());
            } catch (Exception e) {
                String cmd = String.format("notifyShaperChanged(%s, %s)", apDomain, ssid);
                Log.http.error(ErrorCode.PCRF_API_ERROR.getMsg(RequestInfo.getCurrent().getLocale(), cmd, e.getMessage()), e);
            }
        }
        return new NbiResponse();
    }
}
