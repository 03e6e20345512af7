/*
 * Removes a PCRF script. The required DOMAIN is checked for the caller, the storage resolves the
 * title from the request in SOME_RES mode, and the script of that title and domain is deleted.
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
 * Deletes the PCRF script NAME of DOMAIN; storages call it in-process when they remove what a
 * domain owns.
 */
@Component
@Lazy
public class DeleteScriptCmd extends SimpleCommander<NbiResponse> {

    @Autowired
    private PcrfScriptsStorage storage;

    @Override
    public NbiResponse handle(INbiRequest request) throws CyberixException {
        String domain = request.getStringParam(INbiRequest.NbiRequestKey.DOMAIN, ErrorCode.INCORRECT_DOMAIN, "domain", true);
        // The arguments false, false here match EditScriptCmd and differ from the false, true in
        // AddScriptCmd.
        DomainUtils.checkDomain(domain, RequestInfo.getCurrent().getUserDetails(), false, false);
        // SOME_RES is also the mode of EditScriptCmd, while AddScriptCmd passes NO_RES.
        String title = storage.getTitle(request, domain, PcrfScriptsStorage.CHECK_MODE.SOME_RES);
        storage.deleteScript(title, domain);
        return new NbiResponse();
    }
}
