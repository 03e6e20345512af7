/*
 * Takes no request parameters: it asks the VRF storage for the VRF names and wraps them as a name
 * array in a new list response.
 */
package org.cyberix.radius.nbi.commander.pcrf.vrf;

import org.cyberix.radius.nbi.commander.SimpleCommander;
import org.cyberix.radius.nbi.exception.CyberixException;
import org.cyberix.radius.nbi.object.request.INbiRequest;
import org.cyberix.radius.nbi.object.response.NbiNameArray;
import org.cyberix.radius.nbi.object.response.pcrf.vrf.NbiVrfListResponse;
import org.cyberix.radius.nbi.storage.pcrf.VrfStorage;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Component;

/**
 * The names of the VRFs of the PCRF.
 */
@Component
@Lazy
public class GetVrfListCmd extends SimpleCommander<NbiVrfListResponse> {

    @Autowired
    @Qualifier("pcrfVrfStorage")
    private VrfStorage vrfStorage;

    @Override
    public NbiVrfListResponse handle(INbiRequest request) throws CyberixException {
        NbiVrfListResponse response = new NbiVrfListResponse();
        // The storage's collection is copied into a String array in its iteration order. An empty
        // collection gives an empty array, not a null field.
        response.setVrf(new NbiNameArray(vrfStorage.getVrfList().toArray(new String[0])));
        return response;
    }
}
