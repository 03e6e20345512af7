/*
 * Answers a request for the access parameters of one device, found by its IP address. The handler
 * checks the address format first. It then gets from the tree storage the domain of the object
 * with that address and checks it against the caller's role with checkDomain. Next it finds the
 * tree node id for that address and reads each AccessParamEnum property from the EMS database over
 * one pooled connection. The domain comes first in the result, and the other properties follow in
 * enum order, skipping any that have no value.
 */
package org.cyberix.radius.nbi.commander.ems;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.cyberix.radius.nbi.db.ConnectionPool;
import org.cyberix.radius.nbi.exception.CyberixException;
import org.cyberix.radius.nbi.exception.DBException;
import org.cyberix.radius.nbi.object.ErrorCode;
import org.cyberix.radius.nbi.object.ems.AccessParamEnum;
import org.cyberix.radius.nbi.object.request.INbiRequest;
import org.cyberix.radius.nbi.object.response.NbiCodeParameterListResponse;
import org.cyberix.radius.nbi.object.response.NbiParameter;
import org.cyberix.radius.nbi.object.response.NbiParameterArray;
import org.cyberix.radius.nbi.object.response.NbiResponse;
import org.cyberix.radius.nbi.service.NbiCons;
import org.cyberix.radius.nbi.tools.Convert;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Component;

/**
 * The access parameters of the device of an IP address (IP): its domain and the properties of
 * the tree object.
 */
@Component
@Lazy
public class GetApAccessParamListCmd extends EmsTreeObjectCmd<NbiCodeParameterListResponse> {

    /**
     * EMS database pool; one connection is borrowed per request and is closed by the
     * try-with-resources below.
     */
    @Autowired
    @Qualifier("emsPool")
    private ConnectionPool emsPool;

    @Override
    public NbiCodeParameterListResponse handle(INbiRequest request) throws CyberixException {
        String ip = request.getStringParam(INbiRequest.NbiRequestKey.IP, null);
        // A missing or malformed address returns an error response instead of throwing; for
        // example, ip "abc" gives INCORRECT_REQUEST_PARAM with the parameter name and "abc" in the
        // message.
        if (ip == null || !Convert.isIp(ip)) {
            return new NbiCodeParameterListResponse(NbiResponse.localized(ErrorCode.INCORRECT_REQUEST_PARAM, NbiCons.IP_PARAM + "=" + ip));
        }
        String domain = emsTreeStorage.getDomainOfObject(AccessParamEnum.IpAddress.name(), ip);
        // The domain check runs before any property is read, so a caller outside the domain never
        // reaches the database loop.
        checkDomain(request.getParam(INbiRequest.NbiRequestKey.CLIENT_ROLE), domain);
        // The first node id from the lookup is taken as the object whose properties are read
        // below.
        int pid = emsTreeStorage.getNodeByProp(AccessParamEnum.IpAddress.name(), List.of(ip)).iterator().next();
        List<NbiParameter> list = new ArrayList<>();
        list.add(new NbiParameter(AccessParamEnum.Domain.name(), domain));
        try (Connection conn = emsPool.getConnection()) {
            for (AccessParamEnum param : AccessParamEnum.values()) {
                // Domain is skipped here because it was already added from the storage lookup;
                // every other parameter is read by its enum name over the shared connection.
                String value = param == AccessParamEnum.Domain ? null : emsTreeStorage.getObjectProp(pid, param.name(), conn);
                if (value != null) {
                    list.add(new NbiParameter(param.name(), value));
                }
            }
        } catch (SQLException e) {
            // SQL failures are rethrown as DBException, tagged with the pool's name.
            throw new DBException(emsPool.getName(), e);
        }
        NbiCodeParameterListResponse response = new NbiCodeParameterListResponse();
        // Even when no property has a value, the array still holds the domain entry.
        response.setResponse(new NbiParameterArray(list.toArray(new NbiParameter[0])));
        return response;
    }
}
