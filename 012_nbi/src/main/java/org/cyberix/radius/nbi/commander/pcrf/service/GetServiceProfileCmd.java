/*
 * Looks up one service profile in the radius database. It borrows a connection from the radius
 * pool and asks the service storage for the service users that match the name and domain for the
 * caller. It keeps only an exact match and returns that match's attributes as name/value
 * parameters. The connection goes back to the pool on every path out of the try, including when
 * NO_SUCH_RADIUS_USER is thrown.
 */
package org.cyberix.radius.nbi.commander.pcrf.service;

import java.sql.Connection;
import java.util.List;

import org.cyberix.radius.nbi.auth.UserDetails;
import org.cyberix.radius.nbi.commander.SimpleCommander;
import org.cyberix.radius.nbi.db.ConnectionPool;
import org.cyberix.radius.nbi.exception.CyberixException;
import org.cyberix.radius.nbi.object.ErrorCode;
import org.cyberix.radius.nbi.object.RadiusUser;
import org.cyberix.radius.nbi.object.request.INbiRequest;
import org.cyberix.radius.nbi.object.response.NbiParameter;
import org.cyberix.radius.nbi.object.response.NbiParameterArray;
import org.cyberix.radius.nbi.object.response.pcrf.service.NbiServiceProfileResponse;
import org.cyberix.radius.nbi.storage.ServiceStorageMySql;
import org.cyberix.radius.nbi.tools.RequestInfo;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Component;

/**
 * The PCRF service profile USER_NAME of DOMAIN: the attributes of the service (table service of the
 * radius database).
 */
@Component
@Lazy
public class GetServiceProfileCmd extends SimpleCommander<NbiServiceProfileResponse> {

    @Autowired
    private ServiceStorageMySql serviceStorage;

    @Autowired
    @Qualifier("radiusPool")
    private ConnectionPool radiusPool;

    @Override
    public NbiServiceProfileResponse handle(INbiRequest request) throws CyberixException {
        // Both parameters are read with their own error code and the required flag set, so a
        // missing value stops the command before any connection is taken.
        String name = request.getStringParam(INbiRequest.NbiRequestKey.USER_NAME, ErrorCode.INCORRECT_USERNAME, "username", true);
        String domain = request.getStringParam(INbiRequest.NbiRequestKey.DOMAIN, ErrorCode.INCORRECT_DOMAIN, "domain", true);
        UserDetails role = RequestInfo.getCurrent().getUserDetails();
        // Taken before the try, so the finally block only ever returns a connection that was
        // actually obtained.
        Connection connection = radiusPool.getConnection();
        try {
            // the storage matches the name as a pattern and the domain with its subdomains
            List<RadiusUser> services = serviceStorage.getServiceUsers(connection, role, null, new RadiusUser(name, domain), true);
            for (RadiusUser service : services) {
                // The storage match can be broader than the request, for instance an entry of the
                // same name in a subdomain. Only the entry whose name and domain equal the request
                // exactly is answered, and the first such entry in list order wins.
                if (service.getName().equals(name) && service.getDomain().equals(domain)) {
                    NbiServiceProfileResponse response = new NbiServiceProfileResponse();
                    response.setName(name);
                    response.setDomain(domain);
                    response.setParams(new NbiParameterArray(service.getAttrList().stream()
                            .map(attr -> new NbiParameter(attr.getName(), attr.getValue())).toArray(NbiParameter[]::new)));
                    return response;
                }
            }
            // Reached both when the storage returns an empty list and when it returns entries with
            // no exact match.
            throw CyberixException.localized(ErrorCode.NO_SUCH_RADIUS_USER, name, domain);
        } finally {
            radiusPool.returnConnection(connection);
        }
    }
}
