/*
 * Reads the required VRF name and returns the VRF storage's response for it as is, with no mapping
 * in between.
 */
package org.cyberix.radius.nbi.commander.pcrf.vrf;

import org.cyberix.radius.nbi.commander.SimpleCommander;
import org.cyberix.radius.nbi.exception.CyberixException;
import org.cyberix.radius.nbi.object.ErrorCode;
import org.cyberix.radius.nbi.object.request.INbiRequest;
import org.cyberix.radius.nbi.object.response.pcrf.vrf.NbiVrfResponse;
import org.cyberix.radius.nbi.storage.pcrf.VrfStorage;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Component;

/**
 * The VRF of the PCRF named VRF with its parameters.
 */
@Component
@Lazy
public class GetVrfCmd extends SimpleCommander<NbiVrfResponse> {

    @Autowired
    @Qualifier("pcrfVrfStorage")
    private VrfStorage vrfStorage;

    @Override
    public NbiVrfResponse handle(INbiRequest request) throws CyberixException {
        // A missing VRF fails with INCORRECT_NAME before the storage is reached.
        String vrf = request.getStringParam(INbiRequest.NbiRequestKey.VRF, ErrorCode.INCORRECT_NAME, "vrf", true);
        // The storage builds the whole NbiVrfResponse, parameters and result code included.
        return vrfStorage.getVrf(vrf);
    }
}
