/*
 * Reports two counts of RADIUS users read from the replica pool: all users matching the role,
 * domain and categories, and those of them created today. Both queries share one connection and
 * the same arguments, and the response takes them in that order.
 */
package org.cyberix.radius.nbi.commander.user;

import java.sql.Connection;
import java.sql.SQLException;

import org.cyberix.radius.nbi.auth.UserDetails;
import org.cyberix.radius.nbi.commander.SimpleCommander;
import org.cyberix.radius.nbi.db.ConnectionPool;
import org.cyberix.radius.nbi.exception.CyberixException;
import org.cyberix.radius.nbi.exception.DBException;
import org.cyberix.radius.nbi.object.request.INbiRequest;
import org.cyberix.radius.nbi.object.response.radiusUser.NbiRadiusUsersStatCountersResponse;
import org.cyberix.radius.nbi.storage.RadiusStorage;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Component;

/**
 * The number of RADIUS users of DOMAIN (".d" with its subdomains) and of those created today,
 * of the USER_CATEGORY categories when given (RetrieveRadiusUsersStatCounters).
 */
@Component
@Lazy
public class RetrieveRadiusUsersStatCountersCommander extends SimpleCommander<NbiRadiusUsersStatCountersResponse> {

    @Autowired
    private RadiusStorage radiusStorage;

    @Autowired
    @Qualifier("radiusReplicaPool")
    private ConnectionPool radiusReplicaPool;

    @Override
    public NbiRadiusUsersStatCountersResponse handle(INbiRequest request) throws CyberixException {
        UserDetails role = request.getParam(INbiRequest.NbiRequestKey.CLIENT_ROLE);
        String domain = request.getStringParam(INbiRequest.NbiRequestKey.DOMAIN);
        // An empty DOMAIN is turned into null, the same as an absent one, so the storage sees a
        // single value for no domain.
        domain = domain == null || domain.isEmpty() ? null : domain;
        // The categories are passed on as they stand, without a check.
        String[] categories = request.getParam(INbiRequest.NbiRequestKey.USER_CATEGORY);
        try (Connection connection = radiusReplicaPool.getConnection()) {
            return new NbiRadiusUsersStatCountersResponse(
                    radiusStorage.retrieveRadstatUsersCountWithFreeFilter(connection, role, domain, categories),
                    radiusStorage.retrieveRadstatUsersCreatedTodayCount(connection, role, domain, categories));
        } catch (SQLException e) {
            // An SQLException from either count or from closing the connection becomes a
            // DBException for the radius database.
            throw new DBException("radius", e, "SQL error: ", e.getMessage());
        }
    }
}
