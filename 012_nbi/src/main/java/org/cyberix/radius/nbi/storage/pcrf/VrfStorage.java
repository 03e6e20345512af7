package org.cyberix.radius.nbi.storage.pcrf;

import java.util.ArrayList;
import java.util.List;

import org.bson.Document;
import org.cyberix.radius.nbi.exception.CyberixException;
import org.cyberix.radius.nbi.object.ErrorCode;
import org.cyberix.radius.nbi.object.response.NbiParameter;
import org.cyberix.radius.nbi.object.response.NbiParameterArray;
import org.cyberix.radius.nbi.object.response.NbiResponse;
import org.cyberix.radius.nbi.object.response.pcrf.vrf.NbiVrfResponse;
import org.cyberix.softwlc.pcrf.common.pcrf.JsonMsgLabel;

import com.mongodb.client.model.Filters;

/**
 * The VRFs of the PCRF (bean pcrfVrfStorage): one document per VRF name with its parameters.
 */
public class VrfStorage extends MongoStorage {

    /** The VRF of the name with its parameters; PCRF_TITLE_NOT_FOUND when there is none. */
    public NbiVrfResponse getVrf(String name) throws CyberixException {
        Document doc = getCollection2().find(Filters.eq(JsonMsgLabel.vrf.name(), name)).first();
        if (doc == null) {
            return new NbiVrfResponse(NbiResponse.localized(ErrorCode.PCRF_TITLE_NOT_FOUND, name));
        }
        List<NbiParameter> params = new ArrayList<>();
        for (String key : doc.keySet()) {
            if (!JsonMsgLabel._id.name().equals(key) && !JsonMsgLabel.vrf.name().equals(key)) {
                params.add(new NbiParameter(key, String.valueOf(doc.get(key))));
            }
        }
        NbiVrfResponse response = new NbiVrfResponse();
        response.setVrf(name);
        response.setParams(new NbiParameterArray(params.toArray(new NbiParameter[0])));
        return response;
    }
}
