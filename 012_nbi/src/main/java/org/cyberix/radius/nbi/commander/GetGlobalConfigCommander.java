/*
 * Answers a global-configuration request by reporting three injected settings (the sorm3 and sorm2
 * flags and the pcrf URL) as name/value string pairs, ignoring the request's contents.
 */
package org.cyberix.radius.nbi.commander;

import java.util.ArrayList;
import java.util.List;

import org.cyberix.radius.nbi.exception.CyberixException;
import org.cyberix.radius.nbi.object.request.INbiRequest;
import org.cyberix.radius.nbi.object.response.NbiCodeParameterListResponse;
import org.cyberix.radius.nbi.object.response.NbiParameter;
import org.cyberix.radius.nbi.object.response.NbiParameterArray;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Component;

@Component
@Lazy
public class GetGlobalConfigCommander extends SimpleCommander<NbiCodeParameterListResponse> {

    /**
     * Each injected value falls back to the default after the colon when the property is unset, so
     * the response always carries all three entries.
     */
    @Value("${sorm3.enabled:false}")
    private boolean isSorm3Enabled;
    @Value("${pcrf.url:http://localhost:7070}")
    private String url;
    @Value("${sorm2.enabled:false}")
    private boolean enabled;

    @Override
    public NbiCodeParameterListResponse handle(final INbiRequest request) throws CyberixException {
        final List<NbiParameter> parameterList = new ArrayList<>();
        // The add order fixes the order of parameters in the returned array, and the booleans are
        // sent as "true" or "false".
        parameterList.add(new NbiParameter("sorm3.enabled", String.valueOf(isSorm3Enabled)));
        parameterList.add(new NbiParameter("pcrf.url", url));
        parameterList.add(new NbiParameter("sorm2.enabled", String.valueOf(enabled)));

        NbiCodeParameterListResponse response = new NbiCodeParameterListResponse();

        // The list is copied into an array of exactly its size.
        response.setResponse(new NbiParameterArray(parameterList.toArray(new NbiParameter[parameterList.size()])));
        return response;
    }
}
