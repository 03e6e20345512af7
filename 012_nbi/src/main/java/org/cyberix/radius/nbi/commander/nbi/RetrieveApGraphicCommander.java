/*
 * Asks the EMS for a graphic of one tree object. It checks ID and CODE, then checks that the
 * caller may reach the object, then builds a map of one-element string arrays. That map is posted
 * under ACTION through the inherited httpSender, and the "graphic" element of the XML reply
 * becomes the response content.
 */
package org.cyberix.radius.nbi.commander.nbi;

import java.util.HashMap;
import java.util.Map;

import org.cyberix.radius.nbi.commander.ems.EmsTreeObjectCmd;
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
 * A graphic the EMS draws of an access point of the tree (ID): the graph CODE in the view TYPE over
 * the period INTERVAL, for SUBTYPE and DOMAINS; the response holds the graphic.
 */
@Component
@Lazy
public class RetrieveApGraphicCommander extends EmsTreeObjectCmd<NbiCodeResponse> {

    /**
     * The action name under which the EMS receives the request.
     */
    static final String ACTION = "getApGraphic";

    @Override
    public NbiCodeResponse handle(INbiRequest request) throws CyberixException {
        Integer id = request.getParam(INbiRequest.NbiRequestKey.ID, ErrorCode.INCORRECT_REQUEST_PARAM, Integer.class, "emsObjId", true);
        String code = request.getStringParam(INbiRequest.NbiRequestKey.CODE, null);
        // A blank code such as "  " is refused just like a missing one, before any access check or
        // EMS call.
        if (code == null || code.isBlank()) {
            return new NbiCodeResponse(NbiResponse.localized(ErrorCode.PARAM_NOT_SPECIFIED, "code"));
        }
        // The access check with the caller's role and the ID comes before anything is sent to the
        // EMS.
        checkObject(request.getParam(INbiRequest.NbiRequestKey.CLIENT_ROLE), id);
        Map<String, String[]> params = new HashMap<>();
        params.put(NbiCons.ID_PARAM, new String[]{id.toString()});
        params.put("code", new String[]{code});
        // Optional values are put in only when present, so the EMS gets no key at all rather than
        // the text "null".
        put(params, NbiCons.DOMAINS_PARAM, request.getParam(INbiRequest.NbiRequestKey.DOMAINS));
        put(params, "dataView", request.getParam(INbiRequest.NbiRequestKey.TYPE));
        put(params, "timePeriod", request.getParam(INbiRequest.NbiRequestKey.INTERVAL));
        put(params, NbiCons.SUBTYPE, request.getParam(INbiRequest.NbiRequestKey.SUBTYPE));
        return new NbiCodeResponse(Convert.getXmlData(httpSender.sendPost(ACTION, params), "graphic"));
    }

    /**
     * Wraps a value as the one-element string array the map's value type needs; a null value
     * leaves the map unchanged.
     */
    private static void put(Map<String, String[]> params, String name, Object value) {
        if (value != null) {
            params.put(name, new String[]{value.toString()});
        }
    }
}
