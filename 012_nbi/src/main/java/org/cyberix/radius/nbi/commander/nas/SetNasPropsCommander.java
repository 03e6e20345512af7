/*
 * Updates the parameters of one NAS. getNas resolves the NAS from the request, its stored
 * parameters are loaded into it, and then setNasParams applies the ATTR_LIST array against them.
 */
package org.cyberix.radius.nbi.commander.nas;

import java.util.Collections;

import org.cyberix.radius.nbi.exception.CyberixException;
import org.cyberix.radius.nbi.object.ErrorCode;
import org.cyberix.radius.nbi.object.request.INbiRequest;
import org.cyberix.radius.nbi.object.request.INbiRequest.NbiRequestKey;
import org.cyberix.radius.nbi.object.response.NbiNas;
import org.cyberix.radius.nbi.object.response.NbiParameter;
import org.cyberix.radius.nbi.object.response.NbiResponse;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Component;

/**
 * Sets the parameters (nas_props) of the NAS with the given IP: known names are updated, new ones added.
 */
@Component
@Lazy
public class SetNasPropsCommander extends NasCommander<NbiResponse> {

    @Override
    public NbiResponse handle(INbiRequest request) throws CyberixException {
        NbiNas nas = getNas(request);
        NbiParameter[] params = request.getParam(NbiRequestKey.ATTR_LIST);
        // The existing parameters are loaded first, so setNasParams can tell names to update from
        // names to add.
        getRadiusStorage().getNasParams(Collections.singletonList(nas));
        // A missing ATTR_LIST becomes an empty array, so setNasParams is never given null.
        getRadiusStorage().setNasParams(nas, params == null ? new NbiParameter[0] : params);
        return new NbiResponse();
    }
}
