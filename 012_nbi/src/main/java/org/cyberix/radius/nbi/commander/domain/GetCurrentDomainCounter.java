/*
 * Returns the storage's domain change counter from getDomainsHash as the text of a success
 * response. GetFullDomainsChangedCmd and GetFullDomainsPartitionCmd report the same value, so a
 * client can compare it with the one it holds.
 */
package org.cyberix.radius.nbi.commander.domain;

import org.cyberix.radius.nbi.exception.CyberixException;
import org.cyberix.radius.nbi.object.request.INbiRequest;
import org.cyberix.radius.nbi.object.request.INbiRequest.NbiRequestKey;
import org.cyberix.radius.nbi.object.ErrorCode;
import org.cyberix.radius.nbi.object.response.NbiResponse;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Component;

/**
 * Текущее значение счётчика изменений доменов, в тексте ответа.
 */
@Component
@Lazy
public class GetCurrentDomainCounter extends DomainCommander<NbiResponse> {

    @Override
    public NbiResponse handle(INbiRequest request) throws CyberixException {
        // String.valueOf renders the int as decimal text.
        return new NbiResponse(ErrorCode.SUCCESS, String.valueOf(getDomainStorage().getDomainsHash()));
    }
}
