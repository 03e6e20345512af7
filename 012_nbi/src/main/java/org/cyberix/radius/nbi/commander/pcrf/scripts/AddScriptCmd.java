/*
 * Adds a PCRF script. The required DOMAIN is checked for the caller, the storage resolves the
 * title from the request in NO_RES mode, and the services parsed from the request are stored under
 * that title and domain.
 */
package org.cyberix.radius.nbi.commander.pcrf.scripts;

import org.cyberix.radius.nbi.commander.SimpleCommander;
import org.cyberix.radius.nbi.exception.CyberixException;
import org.cyberix.radius.nbi.object.ErrorCode;
import org.cyberix.radius.nbi.object.request.INbiRequest;
import org.cyberix.radius.nbi.object.response.NbiResponse;
import org.cyberix.radius.nbi.storage.pcrf.PcrfScriptsStorage;
import org.cyberix.radius.nbi.tools.DomainUtils;
import org.cyberix.radius.nbi.tools.RequestInfo;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Component;

/**
 * Adds the PCRF script NAME to DOMAIN: the services of PCRF_SERVICES in their order, each a
 * service of the domain ("again" repeats the steps before it).
 */
@Component
@Lazy
public class AddScriptCmd extends SimpleCommander<NbiResponse> {

    @Autowired
    private PcrfScriptsStorage storage;

    @Override
    public NbiResponse handle(INbiRequest request) throws CyberixException {
        String domain = request.getStringParam(INbiRequest.NbiRequestKey.DOMAIN, ErrorCode.INCORRECT_DOMAIN, "domain", true);
        // The arguments false, true differ from the false, false passed by the edit and delete
        // commands.
        DomainUtils.checkDomain(domain, RequestInfo.getCurrent().getUserDetails(), false, true);
        // NO_RES is used only here; the edit and delete commands pass SOME_RES.
        String title = storage.getTitle(request, domain, PcrfScriptsStorage.CHECK_MODE.NO_RES);
        // Java evaluates arguments left to right, so getServices runs after getTitle has returned.
        storage.addScript(title, domain, storage.getServices(request, domain));
        return new NbiResponse();
    }
}
