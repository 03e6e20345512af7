/*
 * Deletes tree objects named by a mix of MAC, IP and domain keys. Each key is sorted into one of
 * three sets by its format, and the request is rejected at the first key that matches none. The
 * caller's role is then checked against every domain, and against the domain that owns each IP or
 * MAC, before anything is removed. Matching node ids are gathered from EmsTreeStorage and posted
 * in one removeTreeObjects call through NbiHttpSender.
 */
package org.cyberix.radius.nbi.commander.ems;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeSet;

import org.cyberix.radius.nbi.auth.UserDetails;
import org.cyberix.radius.nbi.commander.SimpleCommander;
import org.cyberix.radius.nbi.exception.CyberixException;
import org.cyberix.radius.nbi.logger.Log;
import org.cyberix.radius.nbi.object.ErrorCode;
import org.cyberix.radius.nbi.object.domain.DomainR;
import org.cyberix.radius.nbi.object.ems.AccessParamEnum;
import org.cyberix.radius.nbi.object.request.INbiRequest;
import org.cyberix.radius.nbi.object.request.NbiKeyArray;
import org.cyberix.radius.nbi.object.response.NbiResponse;
import org.cyberix.radius.nbi.service.http.NbiHttpSender;
import org.cyberix.radius.nbi.storage.EmsTreeStorage;
import org.cyberix.radius.nbi.tools.CommonUtils;
import org.cyberix.radius.nbi.tools.Convert;
import org.cyberix.radius.nbi.tools.DomainUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Component;

@Component
@Lazy
public class RemoveTreeObjectsCmd extends SimpleCommander<NbiResponse> {

    @Autowired
    private EmsTreeStorage emsTreeStorage;
    @Autowired
    private NbiHttpSender httpSender;

    @Override
    public NbiResponse handle(INbiRequest request) throws CyberixException {

        UserDetails role = request.getParam(INbiRequest.NbiRequestKey.CLIENT_ROLE);
        Object obj = request.getParam(INbiRequest.NbiRequestKey.KEYS);
        // A missing or wrongly typed KEYS parameter and an empty key array both return
        // INCORRECT_REQUEST_PARAM naming keys.
        if (obj == null || !(obj instanceof NbiKeyArray)) {
            return NbiResponse.localized(ErrorCode.INCORRECT_REQUEST_PARAM, Pars.keys);
        }

        NbiKeyArray keys = (NbiKeyArray) obj;
        if (keys.getKey().length == 0) {
            return NbiResponse.localized(ErrorCode.INCORRECT_REQUEST_PARAM, Pars.keys);
        }
        // TreeSets drop duplicate keys, so each object is checked and looked up only once; MACs
        // are normalised with dbFormatMac first, so different spellings of one MAC collapse into
        // one entry.
        TreeSet<String> macs = new TreeSet<>();
        TreeSet<String> ips = new TreeSet<>();
        TreeSet<String> domains = new TreeSet<>();

        // Formats are tested in the order MAC, IP, domain, so a key that fits several formats is
        // classified by the first one it matches.
        for (String key : keys.getKey()) {
            if (Convert.isMac(key)) {
                macs.add(CommonUtils.dbFormatMac(key));
            } else if (Convert.isIp(key)) {
                ips.add(key);
            } else if (DomainUtils.isDomain(key)) {
                domains.add(key);
            } else {
                return NbiResponse.localized(ErrorCode.UNKNOWN_OBJECT_KEY, key);
            }
        }

        // All permission checks finish before any node lookup or removal, so a single forbidden
        // key aborts the whole request with nothing deleted.
        DomainR domainR;
        if (!domains.isEmpty()) {
            for (String domain : domains) {
                domainR = DomainUtils.checkDomainR(domain, role, false, false);
                if (domainR.getResponse().getCode() != ErrorCode.SUCCESS.getCode()) {
                    return domainR.getResponse();
                }
            }
        }

        if (!ips.isEmpty()) {
            for (String ip : ips) {
                // For IPs and MACs, the permission check uses the domain that storage reports for
                // the object rather than the key itself.
                domainR = DomainUtils.checkDomainR(emsTreeStorage.getDomainOfObject(AccessParamEnum.IpAddress.name(), ip), role, false, false);
                if (domainR.getResponse().getCode() != ErrorCode.SUCCESS.getCode()) {
                    return domainR.getResponse();
                }
            }
        }

        if (!macs.isEmpty()) {
            for (String mac : macs) {
                domainR = DomainUtils.checkDomainR(emsTreeStorage.getDomainOfObject(AccessParamEnum.MacAddress.name(), mac), role, false, false);
                if (domainR.getResponse().getCode() != ErrorCode.SUCCESS.getCode()) {
                    return domainR.getResponse();
                }
            }
        }

        // Ids from the three lookups are appended into a list, so an id returned by more than one
        // lookup is not merged.
        ArrayList<Integer> nodes = new ArrayList<>();

        if (!domains.isEmpty()) {
            nodes.addAll(emsTreeStorage.getNodeByProp(AccessParamEnum.Domain.name(), domains));
        }

        if (!ips.isEmpty()) {
            nodes.addAll(emsTreeStorage.getNodeByProp(AccessParamEnum.IpAddress.name(), ips));
        }

        if (!macs.isEmpty()) {
            nodes.addAll(emsTreeStorage.getNodeByProp(AccessParamEnum.MacAddress.name(), macs));
        }

        // Finding no matching nodes counts as success, not an error.
        if (nodes.isEmpty()) {
            Log.l.debug("No device, nodes found");
            return new NbiResponse();
        }

        // Ids are sent as decimal strings under the single parameter name id; the returned
        // response does not depend on what sendPost yields.
        String[] array = nodes.stream().map(i -> Integer.toString(i)).toArray(String[]::new);
        Map<String, String[]> params = new HashMap<>();
        params.put("id", array);
        httpSender.sendPost("removeTreeObjects", params);

        return new NbiResponse();
    }

    /**
     * Parameter names used in localized error responses.
     */
    private enum Pars {
        keys
    }

}
