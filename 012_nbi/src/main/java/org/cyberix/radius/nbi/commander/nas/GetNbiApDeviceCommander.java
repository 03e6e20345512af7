/*
 * Returns the access point devices that the EMS geo storage lists for a domain, once the caller
 * passes the mandatory domain check.
 */
package org.cyberix.radius.nbi.commander.nas;

import java.util.List;

import org.cyberix.radius.nbi.exception.CyberixException;
import org.cyberix.radius.nbi.object.ErrorCode;
import org.cyberix.radius.nbi.object.request.INbiRequest;
import org.cyberix.radius.nbi.object.request.INbiRequest.NbiRequestKey;
import org.cyberix.radius.nbi.commander.SimpleCommander;
import org.cyberix.radius.nbi.object.ErrorCodeWith;
import org.cyberix.radius.nbi.object.response.NbiResponse;
import org.cyberix.radius.nbi.object.response.apList.NbiApDeviceItem;
import org.cyberix.radius.nbi.object.response.apList.NbiApDeviceResponse;
import org.cyberix.radius.nbi.storage.geo.EmsGeoStorage;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Component;

/**
 * The access point devices the EMS holds in DOMAIN (a leading dot takes the subdomains too).
 */
@Component
@Lazy
public class GetNbiApDeviceCommander extends SimpleCommander<NbiApDeviceResponse> {

    @Autowired
    private EmsGeoStorage emsGeoStorage;

    @Override
    public NbiApDeviceResponse handle(INbiRequest request) throws CyberixException {
        String domain = request.getStringParam(NbiRequestKey.DOMAIN, null);
        // The domain is stored back into the request without its leading dot, so the check sees a
        // plain name; ".corp" becomes "corp" in the request.
        request.setParam(NbiRequestKey.DOMAIN, domain != null && domain.startsWith(".") ? domain.substring(1) : domain);
        // A failed check's response is cast to NbiResponse and wrapped in a device response, with
        // no device list.
        ErrorCodeWith<String> check = getMandatoryDomain(request, true);
        if (!check.isSuccess()) {
            return new NbiApDeviceResponse((NbiResponse) check.getResponse());
        }
        // The local variable still holds the original text, so ".corp" reaches the storage with
        // its dot, while the check used "corp".
        List<NbiApDeviceItem> devices = emsGeoStorage.getAPDevicesList(domain);
        return new NbiApDeviceResponse(devices.toArray(new NbiApDeviceItem[0]));
    }
}
