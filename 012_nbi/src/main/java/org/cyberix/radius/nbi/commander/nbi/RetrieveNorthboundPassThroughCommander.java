package org.cyberix.radius.nbi.commander.nbi;

import java.util.HashMap;
import java.util.Map;

import org.cyberix.radius.nbi.commander.SimpleCommander;
import org.cyberix.radius.nbi.exception.CyberixException;
import org.cyberix.radius.nbi.object.request.INbiRequest;
import org.cyberix.radius.nbi.object.response.NbiResponse;
import org.cyberix.radius.nbi.service.http.NbiHttpSender;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Passes a request on to the EMS northbound: a subclass names the action and fills the
 * parameters; the EMS reply comes back as the detail.
 */
public abstract class RetrieveNorthboundPassThroughCommander extends SimpleCommander<NbiResponse> {

    protected final Map<String, String> paramMap = new HashMap<>();

    @Autowired
    protected NbiHttpSender httpSender;

    protected abstract String getAction();

    protected abstract void initParams(INbiRequest request) throws CyberixException;

    @Override
    public NbiResponse handle(INbiRequest request) throws CyberixException {
        initParams(request);
        NbiResponse response = new NbiResponse();
        response.setDetail(httpSender.sendPostSimple(getAction(), paramMap));
        return response;
    }
}
