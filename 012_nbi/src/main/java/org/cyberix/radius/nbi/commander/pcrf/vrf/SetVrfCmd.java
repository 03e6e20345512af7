/*
 * Validates the VRF name, then adds or edits that VRF in the VRF storage with the request's
 * ATTR_LIST, returning the storage's response.
 */
package org.cyberix.radius.nbi.commander.pcrf.vrf;

import org.cyberix.radius.nbi.commander.SimpleCommander;
import org.cyberix.radius.nbi.exception.CyberixException;
import org.cyberix.radius.nbi.object.ErrorCode;
import org.cyberix.radius.nbi.object.request.INbiRequest;
import org.cyberix.radius.nbi.object.response.NbiResponse;
import org.cyberix.radius.nbi.storage.pcrf.VrfStorage;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Component;

/**
 * Adds (ACTION false) or edits (ACTION true) the VRF of the PCRF named VRF with the parameters of
 * ATTR_LIST.
 */
@Component
@Lazy
public class SetVrfCmd extends SimpleCommander<NbiResponse> {

    @Autowired
    @Qualifier("pcrfVrfStorage")
    private VrfStorage vrfStorage;

    @Override
    public NbiResponse handle(INbiRequest request) throws CyberixException {
        String vrf = request.getStringParam(INbiRequest.NbiRequestKey.VRF, ErrorCode.INCORRECT_NAME, "vrf", true);
        // Requires one to 64 letters, digits, underscores, dots or dashes. For example vrf_1.a-b
        // passes, while "vrf 1" or a 65-character name fails with INCORRECT_NAME.
        if (!vrf.matches("[\\w.-]{1,64}")) {
            throw CyberixException.localized(ErrorCode.INCORRECT_NAME, vrf);
        }
        Boolean edit = request.getParam(INbiRequest.NbiRequestKey.ACTION);
        // Only an explicit TRUE edits; an absent ACTION (null) or false adds. ATTR_LIST is passed
        // on as given, null included.
        return vrfStorage.setVrf(vrf, request.getParam(INbiRequest.NbiRequestKey.ATTR_LIST), Boolean.TRUE.equals(edit));
    }
}
