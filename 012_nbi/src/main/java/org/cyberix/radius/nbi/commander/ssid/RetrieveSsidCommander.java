/*
 * Answers a request for one SSID. getSsid checks the caller's rights on DOMAIN, then resolves NAME
 * and DOMAIN to the stored id and the SSID object. The parameters stored under that id are added
 * after the SSID's own attributes, and the changed SSID is returned as the response.
 */
package org.cyberix.radius.nbi.commander.ssid;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.cyberix.radius.nbi.exception.CyberixException;
import org.cyberix.radius.nbi.object.CyberixPair;
import org.cyberix.radius.nbi.object.request.INbiRequest;
import org.cyberix.radius.nbi.object.response.NbiCodeSsidResponse;
import org.cyberix.radius.nbi.object.response.NbiParameter;
import org.cyberix.radius.nbi.object.response.NbiSsid;
import org.cyberix.radius.nbi.object.ssid.SSIDAttr;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Component;

/**
 * One SSID (NAME, DOMAIN) with its status, security type, SSID type and stored parameters.
 */
@Component
@Lazy
public class RetrieveSsidCommander extends SsidLinkCommander<NbiCodeSsidResponse> {

    @Override
    public NbiCodeSsidResponse handle(INbiRequest request) throws CyberixException {
        // The first element of the pair is the storage id, used only to fetch parameters. The
        // second is the SSID object that is changed and returned.
        CyberixPair<Integer, NbiSsid> ssid = getSsid(request);
        addParams(ssid.getParamTwo(), ssidStorage.getSsidParams(ssid.getParamOne()));
        return new NbiCodeSsidResponse(ssid.getParamTwo());
    }

    /** Appends the parameters, by attribute name, to the attributes the SSID row gives. */
    static void addParams(NbiSsid ssid, Map<SSIDAttr, String> params) {
        // The array is copied into an ArrayList because the list from Arrays.asList is fixed-size,
        // and add on it would throw UnsupportedOperationException.
        List<NbiParameter> attrs = new ArrayList<>(Arrays.asList(ssid.getAttr()));
        // Each parameter is named by its enum constant name and follows the existing attributes in
        // the map's iteration order. A name that is already an attribute appears twice.
        params.forEach((attr, value) -> attrs.add(new NbiParameter(attr.name(), value)));
        ssid.setAttr(attrs.toArray(new NbiParameter[0]));
    }
}
