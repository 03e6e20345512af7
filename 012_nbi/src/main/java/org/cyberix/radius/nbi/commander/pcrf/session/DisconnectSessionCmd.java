/*
 * Disconnects a user's sessions through the PCRF radius API. It reads the required NAME and
 * DOMAIN, checks the domain for the caller and validates the optional MAC. It then calls
 * disconnectAccount via PcrfCall and returns the reply's message as the response detail.
 */
package org.cyberix.radius.nbi.commander.pcrf.session;

import java.util.regex.Pattern;

import org.cyberix.radius.nbi.commander.SimpleCommander;
import org.cyberix.radius.nbi.exception.CyberixException;
import org.cyberix.radius.nbi.object.ErrorCode;
import org.cyberix.radius.nbi.object.request.INbiRequest;
import org.cyberix.radius.nbi.object.response.NbiDisconnectSessionResponse;
import org.cyberix.radius.nbi.service.pcrf.PcrfApi;
import org.cyberix.radius.nbi.tools.DomainUtils;
import org.cyberix.radius.nbi.tools.RequestInfo;
import org.cyberix.softwlc.pcrf.client.model.Reply;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Component;

/**
 * Disconnects the sessions of the user NAME of DOMAIN through the PCRF; with MAC, only those of that
 * device, whose MAC binding the PCRF removes too.
 */
@Component
@Lazy
public class DisconnectSessionCmd extends SimpleCommander<NbiDisconnectSessionResponse> {
    /**
     * Six hex pairs separated by colons or dashes, e.g. 00:1A:2b:3C:4d:5E or 00-1a-2b-3c-4d-5e.
     * Each separator is matched on its own, so mixed separators such as 00:1a-2b:3c-4d:5e also
     * pass.
     */
    private static final Pattern MAC = Pattern.compile("^([0-9a-fA-F]{2}[:-]){5}([0-9a-fA-F]{2})$");

    @Autowired
    private PcrfApi pcrfApi;

    @Override
    public NbiDisconnectSessionResponse handle(INbiRequest request) throws CyberixException {
        String name = request.getStringParam(INbiRequest.NbiRequestKey.NAME, ErrorCode.INCORRECT_USERNAME, "username", true);
        String domain = request.getStringParam(INbiRequest.NbiRequestKey.DOMAIN, ErrorCode.INCORRECT_DOMAIN, "domain", true);
        DomainUtils.checkDomain(domain, RequestInfo.getCurrent().getUserDetails(), false, false);
        String mac = request.getStringParam(INbiRequest.NbiRequestKey.MAC, null);
        // Only a given MAC is checked; null skips straight to the call, and a malformed value
        // fails with INCORRECT_MAC before the PCRF is contacted.
        if (mac != null && !MAC.matcher(mac).matches()) {
            throw CyberixException.localized(ErrorCode.INCORRECT_MAC, mac);
        }
        // The last argument is true exactly when a MAC was given, and the MAC itself is passed
        // alongside it. The first four arguments are always null, null, null and false.
        Reply reply = PcrfCall.call(pcrfApi, "disconnectAccount(" + name + ", " + domain + ")", api -> api.getRadiusApi()
                .disconnectAccount(null, null, null, false, name, domain, mac, mac != null));
        NbiDisconnectSessionResponse response = new NbiDisconnectSessionResponse();
        // A null reply leaves the detail null instead of failing.
        response.setDetail(reply == null ? null : reply.getMessage());
        return response;
    }
}
