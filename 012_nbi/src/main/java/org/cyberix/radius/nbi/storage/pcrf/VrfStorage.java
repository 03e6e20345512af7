package org.cyberix.radius.nbi.storage.pcrf;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.bson.Document;
import org.cyberix.radius.nbi.exception.CyberixException;
import org.cyberix.radius.nbi.object.ErrorCode;
import org.cyberix.radius.nbi.object.response.NbiParameter;
import org.cyberix.radius.nbi.object.response.NbiParameterArray;
import org.cyberix.radius.nbi.object.response.NbiResponse;
import org.cyberix.radius.nbi.object.response.pcrf.vrf.NbiVrfResponse;
import org.cyberix.softwlc.pcrf.common.pcrf.JsonMsgLabel;

import com.mongodb.client.model.Filters;
import com.mongodb.client.model.Sorts;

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

    /**
     * Stores the VRF with the parameters: edit replaces those of an existing VRF (PCRF_TITLE_NOT_FOUND
     * when there is none), add refuses a name in use (PCRF_TITLE_EXISTS).
     */
    public NbiResponse setVrf(String name, NbiParameterArray params, boolean edit) throws CyberixException {
        boolean exists = getCollection2().count(Filters.eq(JsonMsgLabel.vrf.name(), name)) > 0;
        if (edit != exists) {
            return NbiResponse.localized(edit ? ErrorCode.PCRF_TITLE_NOT_FOUND : ErrorCode.PCRF_TITLE_EXISTS, name);
        }
        Document doc = new Document(JsonMsgLabel.vrf.name(), name);
        Map<String, String> map = NbiParameterArray.toMap(params);
        if (map != null) {
            map.forEach((key, value) -> {
                if (!JsonMsgLabel._id.name().equals(key) && !JsonMsgLabel.vrf.name().equals(key)) {
                    doc.append(key, value);
                }
            });
        }
        if (edit) {
            getCollection2().replaceOne(Filters.eq(JsonMsgLabel.vrf.name(), name), doc);
        } else {
            getCollection2().insertOne(doc);
        }
        return new NbiResponse();
    }

    /** Removes the VRF; PCRF_TITLE_NOT_FOUND when there is none. */
    public NbiResponse deleteVrf(String name) throws CyberixException {
        if (getCollection2().deleteOne(Filters.eq(JsonMsgLabel.vrf.name(), name)).getDeletedCount() == 0) {
            return NbiResponse.localized(ErrorCode.PCRF_TITLE_NOT_FOUND, name);
        }
        return new NbiResponse();
    }

    /** The names of all VRFs, sorted. */
    public List<String> getVrfList() throws CyberixException {
        List<String> names = new ArrayList<>();
        for (Document doc : getCollection2().find().sort(Sorts.ascending(JsonMsgLabel.vrf.name()))) {
            names.add(doc.getString(JsonMsgLabel.vrf.name()));
        }
        return names;
    }
}
