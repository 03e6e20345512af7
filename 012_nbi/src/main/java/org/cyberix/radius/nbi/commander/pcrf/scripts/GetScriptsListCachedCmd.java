/*
 * Returns the script list with a cache check. The storage's current hash is always set on the
 * response. The scripts, fetched for the caller's details, are added only when the request's HASH
 * is missing or differs from it.
 */
package org.cyberix.radius.nbi.commander.pcrf.scripts;

import org.cyberix.radius.nbi.commander.SimpleCommander;
import org.cyberix.radius.nbi.exception.CyberixException;
import org.cyberix.radius.nbi.object.request.INbiRequest;
import org.cyberix.radius.nbi.object.response.NbiPCRFScriptArrayHashResponse;
import org.cyberix.radius.nbi.storage.pcrf.PcrfScriptsStorage;
import org.cyberix.radius.nbi.tools.RequestInfo;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Component;

/**
 * The PCRF scripts of the caller's domains with the change counter of the scripts table; only the
 * counter when the caller's HASH already equals it.
 */
@Component
@Lazy
public class GetScriptsListCachedCmd extends SimpleCommander<NbiPCRFScriptArrayHashResponse> {

    @Autowired
    private PcrfScriptsStorage storage;

    @Override
    public NbiPCRFScriptArrayHashResponse handle(INbiRequest request) throws CyberixException {
        Integer hash = request.getParam(INbiRequest.NbiRequestKey.HASH);
        NbiPCRFScriptArrayHashResponse response = new NbiPCRFScriptArrayHashResponse();
        response.setHash(storage.getScriptsHash());
        // For example, HASH 7 with a current hash of 7 returns only the hash, while HASH 6 or no
        // HASH also returns the scripts.
        if (hash == null || !hash.equals(response.getHash())) {
            // getList receives null for its first two arguments and the caller's UserDetails.
            response.setScripts(storage.getList(null, null, RequestInfo.getCurrent().getUserDetails()));
        }
        return response;
    }
}
