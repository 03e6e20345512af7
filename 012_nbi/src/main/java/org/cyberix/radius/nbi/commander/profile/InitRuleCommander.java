package org.cyberix.radius.nbi.commander.profile;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.cyberix.radius.nbi.auth.UserDetails;
import org.cyberix.radius.nbi.commander.SimpleCommander;
import org.cyberix.radius.nbi.exception.CyberixException;
import org.cyberix.radius.nbi.object.CyberixPair;
import org.cyberix.radius.nbi.object.ErrorCode;
import org.cyberix.radius.nbi.object.profile.TechnicalProfile;
import org.cyberix.radius.nbi.object.request.INbiRequest;
import org.cyberix.radius.nbi.object.request.INbiRequest.NbiRequestKey;
import org.cyberix.radius.nbi.object.response.IResponse;
import org.cyberix.radius.nbi.object.response.NbiResponse;
import org.cyberix.radius.nbi.service.NbiCons;
import org.cyberix.radius.nbi.service.http.NbiHttpSender;
import org.cyberix.radius.nbi.storage.TechnicalProfileStorage;
import org.cyberix.radius.nbi.tools.Convert;
import org.cyberix.radius.nbi.tools.DomainUtils;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Base of the commanders of initialization rules, their links to device keys and the profiles and
 * rules set on devices through the EMS.
 */
public abstract class InitRuleCommander<T extends IResponse> extends SimpleCommander<T> {

    @Autowired
    protected TechnicalProfileStorage storage;

    @Autowired
    protected NbiHttpSender httpSender;

    @Autowired
    private RetrieveProfileListCommander profileListCommander;

    /** Throws the refusal of the check when the caller may not use the (existing) domain. */
    protected static void checkDomain(String domain, UserDetails role) throws CyberixException {
        NbiResponse response = DomainUtils.checkDomainR(domain, role, false, true).getResponse();
        if (response.getCode() != ErrorCode.SUCCESS.getCode()) {
            throw new CyberixException(ErrorCode.getByCode(response.getCode()), response.getDetail());
        }
    }

    /** The rule of NAME and DOMAIN that the caller sees; TECHNICAL_PROFILE_NOT_EXISTS otherwise. */
    protected TechnicalProfile getRule(INbiRequest request) throws CyberixException {
        String name = request.getStringParam(NbiRequestKey.NAME);
        String domain = request.getStringParam(NbiRequestKey.DOMAIN);
        List<TechnicalProfile> rules = storage.getProfiles(request.getParam(NbiRequestKey.CLIENT_ROLE), false,
                "name = ? AND domain_name = ?", true, name, domain);
        if (rules.isEmpty()) {
            throw CyberixException.localized(ErrorCode.TECHNICAL_PROFILE_NOT_EXISTS, name, domain, "");
        }
        return rules.get(0);
    }

    /**
     * The device key of the request as the EMS parameter that carries it: ip (IP), mac (MAC) or
     * domain (the NAS domain under the given key).
     */
    protected static CyberixPair<String, String> getDeviceKey(INbiRequest request, NbiRequestKey domainKey)
            throws CyberixException {
        String ip = request.getStringParam(NbiRequestKey.IP);
        String mac = request.getStringParam(NbiRequestKey.MAC);
        if (ip != null || (mac == null && domainKey == null)) {
            if (!Convert.isIp(ip)) {
                throw CyberixException.localized(ErrorCode.INCORRECT_NAS_KEY_VALUE, ip);
            }
            return new CyberixPair<>(NbiCons.IP_PARAM, ip);
        }
        if (mac != null) {
            if (!Convert.isMac(mac)) {
                throw CyberixException.localized(ErrorCode.INCORRECT_MAC, mac);
            }
            return new CyberixPair<>(NbiCons.MAC_PARAM, mac);
        }
        String domain = request.getStringParam(domainKey);
        checkDomain(domain, request.getParam(NbiRequestKey.CLIENT_ROLE));
        return new CyberixPair<>(NbiCons.DOMAIN_PARAM, domain);
    }

    /** Posts the action for the device key with the further parameters (name, value, ...). */
    protected void associate(String action, CyberixPair<String, String> key, String... params) throws CyberixException {
        Map<String, String[]> map = new HashMap<>();
        map.put(key.getParamOne(), new String[] {key.getParamTwo()});
        for (int i = 0; i < params.length; i += 2) {
            map.put(params[i], new String[] {params[i + 1]});
        }
        httpSender.sendPost(action, map);
    }

    /** Checks the profile and asks the EMS to set it on the device of the key. */
    protected NbiResponse setProfile(INbiRequest request, CyberixPair<String, String> key) throws CyberixException {
        String profile = request.getStringParam(NbiRequestKey.NAME, ErrorCode.PARAM_NOT_SPECIFIED, "profile", true);
        String[] profiles = profileListCommander.getProfileList(request.getParam(NbiRequestKey.CLIENT_ROLE), null).getName();
        boolean known = false;
        for (String entry : profiles == null ? new String[0] : profiles) {
            // entries are name:devType
            known |= entry.substring(0, entry.indexOf(':') < 0 ? entry.length() : entry.indexOf(':')).equals(profile);
        }
        if (!known) {
            throw CyberixException.localized(ErrorCode.NO_SUCH_AP_PROFILE, profile);
        }
        associate(NbiCons.ASSOCIATE_PROFILE_NAS, key, NbiCons.PROFILE_PARAM, profile);
        return new NbiResponse();
    }

    /** Checks the rule and asks the EMS to apply it to the device of the key. */
    protected NbiResponse setRule(INbiRequest request, CyberixPair<String, String> key) throws CyberixException {
        TechnicalProfile rule = getRule(request);
        associate(NbiCons.ASSOCIATE_RULE_NAS, key, NbiCons.RULENAME_PARAM, rule.getName(),
                NbiCons.RULEDOMAIN_PARAM, rule.getDomain());
        return new NbiResponse();
    }

    /** Rules and links are read by the EMS: it rereads them after a change. */
    protected static CyberixPair<String, Map<String, String[]>> rereadInitRules() {
        return new CyberixPair<>(NbiCons.REREAD_INIT_RULES, null);
    }
}
