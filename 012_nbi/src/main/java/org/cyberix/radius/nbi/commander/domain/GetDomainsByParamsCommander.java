/*
 * Asks the storage for the domains that carry the ATTR_LIST parameters. It keeps only the names
 * that match the caller's role domain regex and answers with them as an array.
 */
package org.cyberix.radius.nbi.commander.domain;

import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.cyberix.radius.nbi.auth.UserDetails;
import org.cyberix.radius.nbi.exception.CyberixException;
import org.cyberix.radius.nbi.object.ErrorCode;
import org.cyberix.radius.nbi.object.request.INbiRequest;
import org.cyberix.radius.nbi.object.request.INbiRequest.NbiRequestKey;
import org.cyberix.radius.nbi.object.response.NbiCodeNameResponse;
import org.cyberix.radius.nbi.object.response.NbiNameArray;
import org.cyberix.radius.nbi.object.response.NbiParameterArray;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Component;

/**
 * Домены оператора, у которых заданы все параметры ATTR_LIST с указанными значениями.
 */
@Component
@Lazy
public class GetDomainsByParamsCommander extends DomainCommander<NbiCodeNameResponse> {

    @Override
    public NbiCodeNameResponse handle(INbiRequest request) throws CyberixException {
        Map<String, String> params = NbiParameterArray.toMap(request.getParam(NbiRequestKey.ATTR_LIST));
        UserDetails role = request.getParam(NbiRequestKey.CLIENT_ROLE);
        // The pattern is compiled once per request and reused for every name.
        Pattern roleDomains = Pattern.compile(role.getRoleDomainRegex());
        List<String> domains = getDomainStorage().getDomainsByParams(params).stream()
                .filter(domain -> roleDomains.matcher(domain).matches()).collect(Collectors.toList());
        NbiCodeNameResponse response = new NbiCodeNameResponse();
        response.setResponse(new NbiNameArray(domains.toArray(new String[0])));
        return response;
    }
}
