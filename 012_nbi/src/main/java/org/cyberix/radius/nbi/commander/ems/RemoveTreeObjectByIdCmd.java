/*
 * Removes a tree object by asking the EMS over HTTP. After checkObject confirms that the caller
 * may reach object ID, the id is posted as the only parameter to removeTreeObjects.
 */
package org.cyberix.radius.nbi.commander.ems;

import java.util.HashMap;
import java.util.Map;

import org.cyberix.radius.nbi.exception.CyberixException;
import org.cyberix.radius.nbi.object.ErrorCode;
import org.cyberix.radius.nbi.object.request.INbiRequest;
import org.cyberix.radius.nbi.object.response.NbiResponse;
import org.cyberix.radius.nbi.service.NbiCons;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Component;

/**
 * Has the EMS remove an object of the tree (ID) with what lies under it.
 */
@Component
@Lazy
public class RemoveTreeObjectByIdCmd extends EmsTreeObjectCmd<NbiResponse> {

    @Override
    public NbiResponse handle(INbiRequest request) throws CyberixException {
        Integer id = request.getParam(INbiRequest.NbiRequestKey.ID, ErrorCode.INCORRECT_REQUEST_PARAM, Integer.class, "id", true);
        checkObject(request.getParam(INbiRequest.NbiRequestKey.CLIENT_ROLE), id);
        Map<String, String[]> params = new HashMap<>();
        params.put(NbiCons.ID_PARAM, new String[]{id.toString()});
        // The EMS reply is not read; unless sendPost throws, the caller gets a default
        // NbiResponse.
        httpSender.sendPost(NbiCons.removeTreeObjects, params);
        return new NbiResponse();
    }
}
