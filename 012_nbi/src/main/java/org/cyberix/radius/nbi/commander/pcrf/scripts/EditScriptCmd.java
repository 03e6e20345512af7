/*
 * Replaces a script's services by deleting the script and adding it back under the same title and
 * domain. The title is resolved in SOME_RES mode after DOMAIN passes checkDomain.
 */
package org.cyberix.radius.nbi.commander.pcrf.scripts;

import java.util.List;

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
 * Replaces the services of the PCRF script NAME of DOMAIN with those of PCRF_SERVICES.
 */
@Component
@Lazy
public class EditScriptCmd extends SimpleCommander<NbiResponse> {

    @Autowired
    private PcrfScriptsStorage storage;

    @Override
    public NbiResponse handle(INbiRequest request) throws CyberixException {
        String domain = request.getStringParam(INbiRequest.NbiRequestKey.DOMAIN, ErrorCode.INCORRECT_DOMAIN, "domain", true);
        DomainUtils.checkDomain(domain, RequestInfo.getCurrent().getUserDetails(), false, false);
        String title = storage.getTitle(request, domain, PcrfScriptsStorage.CHECK_MODE.SOME_RES);
        // The services are built before deleteScript is called, so the delete happens only once
        // the new list exists.
        List<String> services = storage.getServices(request, domain);
        // The delete and the add are two separate storage calls in this order, and they reuse the
        // same title and domain.
        storage.deleteScript(title, domain);
        storage.addScript(title, domain, services);
        return new NbiResponse();
    }
}
