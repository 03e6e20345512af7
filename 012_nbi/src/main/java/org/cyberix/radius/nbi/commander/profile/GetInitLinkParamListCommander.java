/*
 * Lists every InitLinkParam constant by name, in declaration order, each paired with a single
 * mandatory flag taken from the storage setting.
 */
package org.cyberix.radius.nbi.commander.profile;

import java.util.Arrays;

import org.cyberix.radius.nbi.exception.CyberixException;
import org.cyberix.radius.nbi.object.profile.InitLinkParam;
import org.cyberix.radius.nbi.object.request.INbiRequest;
import org.cyberix.radius.nbi.object.response.NbiCodeParameterListResponse;
import org.cyberix.radius.nbi.object.response.NbiParameter;
import org.cyberix.radius.nbi.object.response.NbiParameterArray;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Component;

/**
 * The parameters an initialization link may carry, each with whether links must carry them.
 */
@Component
@Lazy
public class GetInitLinkParamListCommander extends InitRuleCommander<NbiCodeParameterListResponse> {

    @Override
    public NbiCodeParameterListResponse handle(INbiRequest request) throws CyberixException {
        // The flag is read once per request and applies to all parameters at once. Its text is
        // "true" or "false", and it becomes every parameter's value.
        String mandatory = String.valueOf(storage.isRequiredMandatoryParam());
        NbiCodeParameterListResponse response = new NbiCodeParameterListResponse();
        response.setResponse(new NbiParameterArray(Arrays.stream(InitLinkParam.values())
                .map(param -> new NbiParameter(param.name(), mandatory)).toArray(NbiParameter[]::new)));
        return response;
    }
}
