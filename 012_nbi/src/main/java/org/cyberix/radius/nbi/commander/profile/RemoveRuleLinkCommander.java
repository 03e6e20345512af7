/*
 * Lowercases the device keys, reads their links as superuser, and asks storage to remove the links
 * under the caller's role. The parameters of the links read earlier are removed only when that
 * removal reports success. A non-success outcome is returned as the response rather than thrown.
 */
package org.cyberix.radius.nbi.commander.profile;

import java.util.List;
import java.util.Map;

import org.cyberix.radius.nbi.auth.UserDetails;
import org.cyberix.radius.nbi.exception.CyberixException;
import org.cyberix.radius.nbi.object.CyberixPair;
import org.cyberix.radius.nbi.object.ErrorCode;
import org.cyberix.radius.nbi.object.profile.TechnicalProfileLink;
import org.cyberix.radius.nbi.object.request.INbiRequest;
import org.cyberix.radius.nbi.object.request.INbiRequest.NbiRequestKey;
import org.cyberix.radius.nbi.object.request.NbiKeyArray;
import org.cyberix.radius.nbi.object.response.NbiResponse;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Component;

/**
 * Removes the initialization links of the device KEYS with their parameters.
 */
@Component
@Lazy
public class RemoveRuleLinkCommander extends InitRuleCommander<NbiResponse> {

    @Override
    public NbiResponse handle(INbiRequest request) throws CyberixException {
        NbiKeyArray keys = request.getParam(NbiRequestKey.KEYS);
        // Only a missing holder or a null array is refused; an empty key array passes through.
        if (keys == null || keys.getKey() == null) {
            throw CyberixException.localized(ErrorCode.PARAM_NOT_SPECIFIED, "keys");
        }
        String[] lowerKeys = new String[keys.getKey().length];
        for (int i = 0; i < lowerKeys.length; i++) {
            // Keys are lowercased, the same way RetrieveRuleLinkListCommander lowercases a device
            // key before filtering on it.
            lowerKeys[i] = keys.getKey()[i].toLowerCase();
        }
        UserDetails role = request.getParam(NbiRequestKey.CLIENT_ROLE);
        // The links must be read before removeLink runs, because afterwards they can no longer be
        // found to clear their parameters.
        List<TechnicalProfileLink> links = storage.getProfileLinksByKeys(UserDetails.SUPERUSER, lowerKeys, false);
        NbiResponse response = storage.removeLink(lowerKeys, role);
        // When the removal fails, the parameters are kept and the failure response goes back to
        // the caller.
        if (response.getCode() == ErrorCode.SUCCESS.getCode()) {
            for (TechnicalProfileLink link : links) {
                storage.removeInitLinkParams(link);
            }
        }
        return response;
    }

    @Override
    public CyberixPair<String, Map<String, String[]>> getEmsNbiRequestParams() {
        return rereadInitRules();
    }
}
