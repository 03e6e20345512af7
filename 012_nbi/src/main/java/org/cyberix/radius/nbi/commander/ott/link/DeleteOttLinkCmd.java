package org.cyberix.radius.nbi.commander.ott.link;

import org.cyberix.radius.nbi.commander.SimpleCommander;
import org.cyberix.radius.nbi.exception.CyberixException;
import org.cyberix.radius.nbi.object.ErrorCode;
import org.cyberix.radius.nbi.object.request.INbiRequest;
import org.cyberix.radius.nbi.object.response.NbiResponse;
import org.cyberix.radius.nbi.object.response.pcrf.urlFilters.NbiStringList;
import org.cyberix.radius.nbi.storage.ott.OttXauthStorage;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Component;

/**
 * Deletes the OTT links whose column PARAM_NAME (one of Keys) holds one of the values of
 * STRING_LIST; the detail tells how many values were handled.
 */
@Component
@Lazy
public class DeleteOttLinkCmd extends SimpleCommander<NbiResponse> {

    /** Columns of the OTT link (table xauth) a deletion may select by. */
    public enum Keys {
        mac, esr_ip, ipsec_login, ap_domain, key
    }

    @Autowired
    private OttXauthStorage ottXauthStorage;

    @Override
    public NbiResponse handle(INbiRequest request) throws CyberixException {
        String name = request.getStringParam(INbiRequest.NbiRequestKey.PARAM_NAME, null);
        NbiStringList values = request.getParam(INbiRequest.NbiRequestKey.STRING_LIST);
        Keys key;
        try {
            key = Keys.valueOf(String.valueOf(name));
        } catch (IllegalArgumentException e) {
            return NbiResponse.localized(ErrorCode.INCORRECT_REQUEST_PARAM, name);
        }
        if (values == null || values.getStr() == null || values.getStr().length == 0) {
            return NbiResponse.localized(ErrorCode.PARAM_NOT_SPECIFIED, "values");
        }
        return new NbiResponse(ErrorCode.SUCCESS, String.valueOf(ottXauthStorage.deleteOttLink(key, values)));
    }
}
