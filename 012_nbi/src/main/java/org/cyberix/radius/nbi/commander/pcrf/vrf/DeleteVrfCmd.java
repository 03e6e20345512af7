/*
 * Reads the required VRF name and returns the VRF storage's delete response unchanged.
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
 * Deletes the VRF of the PCRF named VRF.
 */
@Component
@Lazy
public class DeleteVrfCmd extends SimpleCommander<NbiResponse> {

    @Autowired
    @Qualifier("pcrfVrfStorage")
    private VrfStorage vrfStorage;

    @Override
    public NbiResponse handle(INbiRequest request) throws CyberixException {
        // The vrf key uses INCORRECT_NAME as its error code. Unlike SetVrfCmd, no pattern check is
        // applied to the name before the storage is asked.
        String vrf = request.getStringParam(INbiRequest.NbiRequestKey.VRF, ErrorCode.INCORRECT_NAME, "vrf", true);
        // The result code, including the one for an unknown name, comes from the storage's
        // response.
        return vrfStorage.deleteVrf(vrf);
    }
}
