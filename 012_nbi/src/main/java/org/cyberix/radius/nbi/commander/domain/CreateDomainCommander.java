/*
 * Creates a child domain in a fixed order. It reads and checks the name, approves the parent
 * DOMAIN for the caller, validates the name against the parent in the request locale, checks the
 * ATTR_LIST parameters, then stores the domain. Each step returns its error response at once, so
 * nothing is written unless every step passes.
 */
package org.cyberix.radius.nbi.commander.domain;

import java.util.Locale;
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
 * Создаёт дочерний домен: DOMAIN - родитель, NAME - имя, DESCR, ATTR_LIST - параметры домена.
 */
@Component
@Lazy
public class CreateDomainCommander extends ModifyDomainCommander {

    @Override
    public NbiResponse handle(INbiRequest request) throws CyberixException {
        // getNameResult yields either the name or a ready error response.
        Result<String, NbiResponse> nameResult = getNameResult(request);
        if (nameResult.isErr()) {
            return nameResult.getErr();
        }
        String name = nameResult.unwrap();
        String parent = request.getStringParam(NbiRequestKey.DOMAIN, null);
        UserDetails role = request.getParam(NbiRequestKey.CLIENT_ROLE);
        DomainR parentCheck = DomainUtils.checkDomainR(parent, role, false, true);
        if (parentCheck.getResponse().getCode() != ErrorCode.SUCCESS.getCode()) {
            return parentCheck.getResponse();
        }
        Domain parentDomain = parentCheck.getDomain();
        Map<String, String> params = getParams(request);
        NbiResponse response = validate(parent, name, (Locale) request.getParam(NbiRequestKey.LOCALE));
        if (response.getCode() != ErrorCode.SUCCESS.getCode()) {
            return response;
        }
        // checkParams signals success with null. The 0 stands where EditDomainCommander passes the
        // id of the domain being edited.
        response = checkParams(params, parentDomain, parent, name, 0);
        if (response != null) {
            return response;
        }
        // The last argument is the full name: name "lab" under parent "north" gives "lab.north".
        getDomainStorage().addDomain(parentDomain, name, request.getStringParam(NbiRequestKey.DESCR, null), params,
                name + "." + parent);
        return new NbiResponse();
    }
}
