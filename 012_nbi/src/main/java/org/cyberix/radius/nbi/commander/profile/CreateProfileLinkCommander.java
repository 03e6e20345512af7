/*
 * Validates a link request before anything is stored. It checks that keys are given, that the rule
 * exists for the caller, that the node domain is allowed, that the optional device name is well
 * formed, and that every parameter is a known InitLinkParam with an acceptable value. Storage then
 * creates the links for the keys, and the parameters are attached to the links it returned.
 * Because every check runs before addLink, a refused request creates no link.
 */
package org.cyberix.radius.nbi.commander.profile;

import java.util.List;
import java.util.Map;

import org.cyberix.radius.nbi.exception.CyberixException;
import org.cyberix.radius.nbi.object.CyberixPair;
import org.cyberix.radius.nbi.object.ErrorCode;
import org.cyberix.radius.nbi.object.profile.InitLinkParam;
import org.cyberix.radius.nbi.object.profile.TechnicalProfile;
import org.cyberix.radius.nbi.object.profile.TechnicalProfileLink;
import org.cyberix.radius.nbi.object.request.INbiRequest;
import org.cyberix.radius.nbi.object.request.INbiRequest.NbiRequestKey;
import org.cyberix.radius.nbi.object.request.NbiKeyArray;
import org.cyberix.radius.nbi.object.response.NbiCodeProfileLinkResponse;
import org.cyberix.radius.nbi.object.response.NbiParameter;
import org.cyberix.radius.nbi.service.NbiCons;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Component;

/**
 * Links device KEYS to the initialization rule (NAME, DOMAIN) for devices of NODE_DOMAIN, with the
 * device name NEW_NAME and the link parameters of ATTR_LIST (InitLinkParam names; required when
 * the EMS setting mandatory.initialization.link.params is true).
 */
@Component
@Lazy
public class CreateProfileLinkCommander extends InitRuleCommander<NbiCodeProfileLinkResponse> {

    @Override
    public NbiCodeProfileLinkResponse handle(INbiRequest request) throws CyberixException {
        NbiKeyArray keys = request.getParam(NbiRequestKey.KEYS);
        // A null holder, a null array and an empty array are all refused.
        if (keys == null || keys.getKey() == null || keys.getKey().length == 0) {
            throw CyberixException.localized(ErrorCode.PARAM_NOT_SPECIFIED, "keys");
        }
        TechnicalProfile rule = getRule(request);
        String nodeDomain = request.getStringParam(NbiRequestKey.NODE_DOMAIN);
        // The node domain is checked against the caller's role, which the request carries under
        // CLIENT_ROLE.
        checkDomain(nodeDomain, request.getParam(NbiRequestKey.CLIENT_ROLE));
        String deviceName = request.getStringParam(NbiRequestKey.NEW_NAME);
        // A null device name is accepted. A given name must match DEVICE_NAME_REGEX as a whole,
        // because String.matches anchors the pattern at both ends.
        if (deviceName != null && !deviceName.matches(NbiCons.DEVICE_NAME_REGEX)) {
            throw CyberixException.localized(ErrorCode.NODE_NAME_INCORRECT, deviceName);
        }
        NbiParameter[] params = request.getParam(NbiRequestKey.ATTR_LIST);
        // Parameters may be left out unless the storage setting makes them mandatory.
        if ((params == null || params.length == 0) && storage.isRequiredMandatoryParam()) {
            throw CyberixException.localized(ErrorCode.PARAM_NOT_SPECIFIED, "params");
        }
        // A null parameter array is iterated as empty, so the checks are skipped.
        for (NbiParameter param : params == null ? new NbiParameter[0] : params) {
            try {
                // Enum valueOf needs the exact constant name, case included. A null name throws
                // NullPointerException, which is reported the same way as an unknown name.
                InitLinkParam.valueOf(param.getName());
            } catch (IllegalArgumentException | NullPointerException e) {
                throw CyberixException.localized(ErrorCode.UNKNOWN_PROFILE_PARAM, param.getName());
            }
            // An empty value passes because only null and values longer than
            // INIT_LINK_PARAM_VALUE_MAX are refused. Repeated parameter names are not rejected
            // here.
            if (param.getValue() == null || param.getValue().length() > NbiCons.INIT_LINK_PARAM_VALUE_MAX) {
                throw CyberixException.localized(ErrorCode.INCORRECT_ATTR_VALUE, param.getName(), param.getValue());
            }
        }
        List<TechnicalProfileLink> links = storage.addLink(rule, keys.getKey(), nodeDomain, deviceName);
        // The parameters are set on the links returned by addLink, so they attach to the rows just
        // created.
        storage.setInitLinkParams(links, params);
        return new NbiCodeProfileLinkResponse(links.toArray(new TechnicalProfileLink[0]));
    }

    /**
     * Returns the shared reread request, as do the other commanders that change rules or links.
     */
    @Override
    public CyberixPair<String, Map<String, String[]>> getEmsNbiRequestParams() {
        return rereadInitRules();
    }
}
