/*
 * Edits an existing domain. It builds the full name from NAME and the parent DOMAIN, approves that
 * full name for the caller, and loads the parent. It then checks the ATTR_LIST parameters against
 * the domain's own id and stores the description, parameters and filtered profile ids.
 */
package org.cyberix.radius.nbi.commander.domain;

import java.util.Map;

import org.cyberix.radius.nbi.auth.UserDetails;
import org.cyberix.radius.nbi.exception.CyberixException;
import org.cyberix.radius.nbi.object.Domain;
import org.cyberix.radius.nbi.object.ErrorCode;
import org.cyberix.radius.nbi.object.domain.DomainR;
import org.cyberix.radius.nbi.object.request.INbiRequest;
import org.cyberix.radius.nbi.object.request.INbiRequest.NbiRequestKey;
import org.cyberix.radius.nbi.object.response.NbiResponse;
import org.cyberix.radius.nbi.tools.DomainUtils;
import org.cyberix.radius.nbi.tools.sso.Result;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Component;

/**
 * Изменяет описание и параметры домена NAME под родителем DOMAIN.
 */
@Component
@Lazy
public class EditDomainCommander extends ModifyDomainCommander {

    @Override
    public NbiResponse handle(INbiRequest request) throws CyberixException {
        Result<String, NbiResponse> nameResult = getNameResult(request);
        if (nameResult.isErr()) {
            return nameResult.getErr();
        }
        String name = nameResult.unwrap();
        String parent = request.getStringParam(NbiRequestKey.DOMAIN, null);
        UserDetails role = request.getParam(NbiRequestKey.CLIENT_ROLE);
        // NAME "lab" and DOMAIN "north" give "lab.north". The access check runs on this full name,
        // not on the parent alone.
        String fullName = name + "." + parent;
        DomainR check = DomainUtils.checkDomainR(fullName, role, false, true);
        if (check.getResponse().getCode() != ErrorCode.SUCCESS.getCode()) {
            return check.getResponse();
        }
        Domain parentDomain = getDomainStorage().checkDomain(parent);
        Map<String, String> params = getParams(request);
        // Passes the edited domain's id where CreateDomainCommander passes 0. A null result means
        // the parameters passed.
        NbiResponse response = checkParams(params, parentDomain, parent, name, check.getDomain().getId());
        if (response != null) {
            return response;
        }
        // The profile ids are derived from the same params map that was just checked.
        getDomainStorage().editDomain(parentDomain, name, fullName, request.getStringParam(NbiRequestKey.DESCR, null),
                params, getFilteredDomainProfileIds(params));
        return new NbiResponse();
    }
}
