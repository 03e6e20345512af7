package org.cyberix.radius.nbi.commander.ems;

import org.cyberix.radius.nbi.exception.CyberixException;
import org.cyberix.radius.nbi.object.request.INbiRequest;
import org.cyberix.radius.nbi.object.response.apList.NbiTreeObj;
import org.cyberix.radius.nbi.object.response.apList.NbiTreeObjResponse;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Component;

/**
 * The objects of the EMS tree node of a domain (DOMAIN): subnodes with their domains and devices
 * with their addresses.
 */
@Component
@Lazy
public class GetTreeObjectListCmd extends EmsTreeObjectCmd<NbiTreeObjResponse> {

    @Override
    public NbiTreeObjResponse handle(INbiRequest request) throws CyberixException {
        String domain = request.getStringParam(INbiRequest.NbiRequestKey.DOMAIN, null);
        checkDomain(request.getParam(INbiRequest.NbiRequestKey.CLIENT_ROLE), domain);
        NbiTreeObjResponse response = new NbiTreeObjResponse();
        response.setTreeObj(emsTreeStorage.getTreeObjectList(domain).toArray(new NbiTreeObj[0]));
        return response;
    }
}
