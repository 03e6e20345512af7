/*
 * Builds session statistics. It turns the TYPE names into SessionStorage.Types values and hands
 * them, with the ATTR_LIST filters and the caller's details, to the PCRF session storage, whose
 * graph response is returned as is.
 */
package org.cyberix.radius.nbi.commander.pcrf.session;

import java.util.ArrayList;
import java.util.List;

import org.cyberix.radius.nbi.commander.SimpleCommander;
import org.cyberix.radius.nbi.exception.CyberixException;
import org.cyberix.radius.nbi.object.ErrorCode;
import org.cyberix.radius.nbi.object.request.INbiRequest;
import org.cyberix.radius.nbi.object.response.NbiParameter;
import org.cyberix.radius.nbi.object.response.statistic.NbiGraphItemResponse;
import org.cyberix.radius.nbi.storage.pcrf.SessionStorage;
import org.cyberix.radius.nbi.tools.RequestInfo;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Component;

/**
 * Counts the PCRF sessions of each kind of TYPE (SessionStorage.Types), filtered by the fields of
 * ATTR_LIST and by the caller's domains.
 */
@Component
@Lazy
public class GetPcrfSessionsStatCmd extends SimpleCommander<NbiGraphItemResponse> {

    @Autowired
    @Qualifier("pcrfSessionStorage")
    private SessionStorage sessionStorage;

    @Override
    public NbiGraphItemResponse handle(INbiRequest request) throws CyberixException {
        String[] typeNames = request.getParam(INbiRequest.NbiRequestKey.TYPE);
        NbiParameter[] params = request.getParam(INbiRequest.NbiRequestKey.ATTR_LIST);
        // At least one type is required; an absent or empty TYPE array fails with
        // INCORRECT_REQUEST_PARAM before any conversion.
        if (typeNames == null || typeNames.length == 0) {
            throw CyberixException.localized(ErrorCode.INCORRECT_REQUEST_PARAM, "type");
        }
        List<SessionStorage.Types> types = new ArrayList<>();
        for (String typeName : typeNames) {
            // valueOf needs the exact constant name. An unknown name throws
            // IllegalArgumentException and a null element throws NullPointerException; both are
            // reported as the same INCORRECT_REQUEST_PARAM, so one bad name rejects the whole
            // request.
            try {
                types.add(SessionStorage.Types.valueOf(typeName));
            } catch (IllegalArgumentException | NullPointerException e) {
                throw CyberixException.localized(ErrorCode.INCORRECT_REQUEST_PARAM, "type");
            }
        }
        // A missing ATTR_LIST becomes an empty array, so the storage never receives null filters.
        return sessionStorage.getSessionStat(types, params == null ? new NbiParameter[0] : params,
                RequestInfo.getCurrent().getUserDetails());
    }
}
