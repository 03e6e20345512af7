/*
 * Answers a script list request. It passes the optional NAME and DOMAIN parameters, together with
 * the caller's user details from the current request context, to the PCRF scripts storage, and
 * returns the list it gives inside a new array response.
 */
package org.cyberix.radius.nbi.commander.pcrf.scripts;

import org.cyberix.radius.nbi.commander.SimpleCommander;
import org.cyberix.radius.nbi.exception.CyberixException;
import org.cyberix.radius.nbi.object.request.INbiRequest;
import org.cyberix.radius.nbi.object.response.NbiPCRFScriptArrayResponse;
import org.cyberix.radius.nbi.storage.pcrf.PcrfScriptsStorage;
import org.cyberix.radius.nbi.tools.RequestInfo;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Component;

/**
 * The PCRF scripts of the caller's domains with their steps, of the title NAME and of DOMAIN and its
 * subdomains when given.
 */
@Component
@Lazy
public class GetScriptsListCmd extends SimpleCommander<NbiPCRFScriptArrayResponse> {

    @Autowired
    private PcrfScriptsStorage storage;

    @Override
    public NbiPCRFScriptArrayResponse handle(INbiRequest request) throws CyberixException {
        NbiPCRFScriptArrayResponse response = new NbiPCRFScriptArrayResponse();
        // A filter that is absent arrives as null rather than raising an error. The caller's
        // details come from RequestInfo and not from the request, and the storage receives them
        // with the filters.
        response.setScripts(storage.getList(request.getStringParam(INbiRequest.NbiRequestKey.NAME, null),
                request.getStringParam(INbiRequest.NbiRequestKey.DOMAIN, null), RequestInfo.getCurrent().getUserDetails()));
        return response;
    }
}
