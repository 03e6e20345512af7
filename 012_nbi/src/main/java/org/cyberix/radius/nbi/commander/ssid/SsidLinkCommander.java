package org.cyberix.radius.nbi.commander.ssid;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.cyberix.radius.nbi.auth.UserDetails;
import org.cyberix.radius.nbi.commander.SimpleCommander;
import org.cyberix.radius.nbi.exception.CyberixException;
import org.cyberix.radius.nbi.object.CyberixPair;
import org.cyberix.radius.nbi.object.ErrorCode;
import org.cyberix.radius.nbi.object.domain.DomainR;
import org.cyberix.radius.nbi.object.request.INbiRequest;
import org.cyberix.radius.nbi.object.request.INbiRequest.NbiRequestKey;
import org.cyberix.radius.nbi.object.response.IResponse;
import org.cyberix.radius.nbi.object.response.NbiResponse;
import org.cyberix.radius.nbi.object.response.NbiSsid;
import org.cyberix.radius.nbi.service.NbiCons;
import org.cyberix.radius.nbi.service.http.NbiHttpSender;
import org.cyberix.radius.nbi.storage.SSIDStorage;
import org.cyberix.radius.nbi.tools.CommonUtils;
import org.cyberix.radius.nbi.tools.Convert;
import org.cyberix.radius.nbi.tools.DomainUtils;
import org.cyberix.radius.nbi.tools.RequestInfo;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Base of the SSID commanders that read an SSID (NAME, DOMAIN) and its links to NAS keys. A link
 * key is the IP of a NAS, the MAC of an access point (stored as CommonUtils.dbFormatMac gives it)
 * or an AP domain; the EMS is told of every link change and answers with the ids of the processes
 * that carry it to the devices.
 */
public abstract class SsidLinkCommander<T extends IResponse> extends SimpleCommander<T> {
    private static final Pattern PROCESS_ID = Pattern.compile("<id>(\\d+)</id>");

    @Autowired
    protected SSIDStorage ssidStorage;

    @Autowired
    protected NbiHttpSender httpSender;

    /** Throws the refusal of the check when the caller may not use the domain. */
    protected static void checkDomain(String domain, UserDetails role, boolean parentAllowed) throws CyberixException {
        DomainR check = DomainUtils.checkDomainR(domain, role, parentAllowed, true);
        NbiResponse response = check.getResponse();
        if (response.getCode() != ErrorCode.SUCCESS.getCode()) {
            throw new CyberixException(ErrorCode.getByCode(response.getCode()), response.getDetail());
        }
    }

    /** The id and the SSID of NAME and DOMAIN; NO_SUCH_SSID when it is not stored. */
    protected CyberixPair<Integer, NbiSsid> getSsid(INbiRequest request) throws CyberixException {
        String name = request.getStringParam(NbiRequestKey.NAME, ErrorCode.PARAM_NOT_SPECIFIED, "name", true);
        String domain = request.getStringParam(NbiRequestKey.DOMAIN);
        checkDomain(domain, request.getParam(NbiRequestKey.CLIENT_ROLE), true);
        return ssidStorage.getSsid(name, domain, RequestInfo.getCurrent().getLocale());
    }

    /** The link key of the request: the IP, the MAC or the NAS domain (whose rights are checked). */
    protected String getNasKey(INbiRequest request) throws CyberixException {
        String ip = request.getStringParam(NbiRequestKey.IP);
        String mac = request.getStringParam(NbiRequestKey.MAC);
        String nasDomain = request.getStringParam(NbiRequestKey.NAS_DOMAIN);
        if (ip != null) {
            if (!Convert.isIp(ip)) {
                throw CyberixException.localized(ErrorCode.INCORRECT_NAS_KEY_VALUE, ip);
            }
            return ip;
        }
        if (mac != null) {
            if (!Convert.isMac(mac)) {
                throw CyberixException.localized(ErrorCode.INCORRECT_MAC, mac);
            }
            return CommonUtils.dbFormatMac(mac);
        }
        checkDomain(nasDomain, request.getParam(NbiRequestKey.CLIENT_ROLE), false);
        return nasDomain;
    }

    /**
     * Posts the (dis)association of the SSID with the NAS key to the EMS and returns the ids of the
     * processes it started.
     */
    protected List<Integer> notifyEms(String action, NbiSsid ssid, String nasKey, String oldName) throws CyberixException {
        Map<String, String[]> params = new HashMap<>();
        params.put(NbiCons.SSID_NAME_PARAM, new String[] {ssid.getName()});
        params.put(NbiCons.DOMAIN_PARAM, new String[] {ssid.getDomain()});
        params.put(NbiCons.NAS_KEY_PARAM, new String[] {nasKey});
        if (oldName != null) {
            params.put(NbiCons.OLD_SSID_NAME_PARAM, new String[] {oldName});
        }
        List<Integer> ids = new ArrayList<>();
        Matcher matcher = PROCESS_ID.matcher(httpSender.sendPost(action, params));
        while (matcher.find()) {
            ids.add(Integer.valueOf(matcher.group(1)));
        }
        return ids;
    }

    protected static int[] toArray(List<Integer> ids) {
        return ids.stream().mapToInt(Integer::intValue).toArray();
    }
}
