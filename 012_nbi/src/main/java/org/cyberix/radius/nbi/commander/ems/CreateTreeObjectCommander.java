/*
 * Validates the type, name and optional IP of a new tree object, then checks the caller's rights
 * on the parent, or on the tree root for parent 0, and on the optional node domain. It posts the
 * fields to the EMS and returns the id read from the XML reply.
 */
package org.cyberix.radius.nbi.commander.ems;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.cyberix.radius.nbi.auth.UserDetails;
import org.cyberix.radius.nbi.exception.CyberixException;
import org.cyberix.radius.nbi.object.ErrorCode;
import org.cyberix.radius.nbi.object.request.INbiRequest;
import org.cyberix.radius.nbi.object.response.NbiCodeResponse;
import org.cyberix.radius.nbi.object.response.NbiResponse;
import org.cyberix.radius.nbi.service.NbiCons;
import org.cyberix.radius.nbi.tools.Convert;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Component;

/**
 * Has the EMS create an object of the tree under a parent (PARENT): TYPE, SUBTYPE, NAME and the
 * optional IP and NODE_DOMAIN; the response holds the id the EMS gave it.
 */
@Component
@Lazy
public class CreateTreeObjectCommander extends EmsTreeObjectCmd<NbiCodeResponse> {

    @Override
    public NbiCodeResponse handle(INbiRequest request) throws CyberixException {
        UserDetails role = request.getParam(INbiRequest.NbiRequestKey.CLIENT_ROLE);
        // PARENT is read as an Integer through the typed getter, which receives
        // INCORRECT_REQUEST_PARAM and the label "pid".
        Integer pid = request.getParam(INbiRequest.NbiRequestKey.PARENT, ErrorCode.INCORRECT_REQUEST_PARAM, Integer.class, "pid", true);
        String type = request.getStringParam(INbiRequest.NbiRequestKey.TYPE, null);
        String subtype = request.getStringParam(INbiRequest.NbiRequestKey.SUBTYPE, null);
        String name = request.getStringParam(INbiRequest.NbiRequestKey.NAME, null);
        String ip = request.getStringParam(INbiRequest.NbiRequestKey.IP, null);
        String nodeDomain = request.getStringParam(INbiRequest.NbiRequestKey.NODE_DOMAIN, null);
        // The checks run type, then name, then IP, so a request that is bad in several ways
        // reports the first of these.
        if (StringUtils.isBlank(type)) {
            return new NbiCodeResponse(NbiResponse.localized(ErrorCode.INCORRECT_DEVICE_TYPE, type));
        }
        if (StringUtils.isBlank(name)) {
            return new NbiCodeResponse(NbiResponse.localized(ErrorCode.INCORRECT_NAME, name));
        }
        if (ip != null && !Convert.isIp(ip)) {
            return new NbiCodeResponse(NbiResponse.localized(ErrorCode.INCORRECT_REQUEST_PARAM, NbiCons.IP_PARAM + "=" + ip));
        }
        // Parent 0 stands for the tree root, and checkDomain with null lets only superusers
        // through for it. Any other id must be an existing object in a domain the caller may use.
        // Rights failures are thrown, not returned.
        if (pid != 0) {
            checkObject(role, pid);
        } else {
            checkDomain(role, null);
        }
        // An empty node domain counts as absent, so it is neither checked nor sent.
        if (StringUtils.isNotEmpty(nodeDomain)) {
            checkDomain(role, nodeDomain);
        }
        Map<String, String[]> params = new HashMap<>();
        params.put(NbiCons.PID, new String[]{pid.toString()});
        params.put(NbiCons.TYPE, new String[]{type});
        params.put(NbiCons.NAME, new String[]{name});
        // Subtype and IP are forwarded whenever they are non-null, even when empty.
        if (subtype != null) {
            params.put(NbiCons.SUBTYPE, new String[]{subtype});
        }
        if (ip != null) {
            params.put(NbiCons.IP_PARAM, new String[]{ip});
        }
        if (StringUtils.isNotEmpty(nodeDomain)) {
            params.put(NbiCons.NODE_DOMAIN, new String[]{nodeDomain});
        }
        String reply = httpSender.sendPost(NbiCons.CREATE_TREE_OBJECT, params);
        // The id is the text of the ID_PARAM element of the reply, passed on as the response code.
        return new NbiCodeResponse(Convert.getXmlData(reply, NbiCons.ID_PARAM));
    }
}
