/*
 * Changes the address of an existing NAS. The stored NAS is found from IP and passes the caller's
 * domain check, and then the storage moves it to NAS_IP with the request locale.
 */
package org.cyberix.radius.nbi.commander.nas;

import java.util.Locale;

import org.cyberix.radius.nbi.exception.CyberixException;
import org.cyberix.radius.nbi.object.ErrorCode;
import org.cyberix.radius.nbi.object.request.INbiRequest;
import org.cyberix.radius.nbi.object.request.INbiRequest.NbiRequestKey;
import org.cyberix.radius.nbi.object.response.NbiResponse;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Component;

/**
 * Moves the NAS of IP to the address NAS_IP.
 */
@Component
@Lazy
public class EditNasIpCommander extends NasCommander<NbiResponse> {

    @Override
    public NbiResponse handle(INbiRequest request) throws CyberixException {
        // The old address comes from the stored NAS, after getNas has checked the caller's rights
        // on its domain.
        String ip = getNas(request).getIp();
        String newIp = request.getStringParam(NbiRequestKey.NAS_IP, null);
        // Null and empty NAS_IP are both rejected; nothing else about the new address is checked
        // here.
        if (newIp == null || newIp.isEmpty()) {
            return NbiResponse.localized(ErrorCode.PARAM_NOT_SPECIFIED, "NAS_IP");
        }
        getRadiusStorage().setNasIp(ip, newIp, (Locale) request.getParam(NbiRequestKey.LOCALE));
        return new NbiResponse();
    }
}
