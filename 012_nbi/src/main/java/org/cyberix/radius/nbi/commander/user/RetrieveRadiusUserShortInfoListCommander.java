/*
 * Lists only the name and domain of each RADIUS user of a mandatory domain, read through a radstat
 * query on the replica pool rather than radiusPool. A non-empty SSID narrows the filter to that
 * SSID name. No paging is applied: all matches come back sorted by username ascending, and the
 * total equals the array length.
 */
package org.cyberix.radius.nbi.commander.user;

import java.sql.Connection;
import java.sql.SQLException;

import org.cyberix.radius.nbi.auth.UserDetails;
import org.cyberix.radius.nbi.commander.SimpleCommander;
import org.cyberix.radius.nbi.db.ConnectionPool;
import org.cyberix.radius.nbi.exception.CyberixException;
import org.cyberix.radius.nbi.exception.DBException;
import org.cyberix.radius.nbi.object.OrderLimitCause;
import org.cyberix.radius.nbi.object.request.INbiRequest;
import org.cyberix.radius.nbi.object.response.NbiCodeRadiusUserItemResponse;
import org.cyberix.radius.nbi.object.response.NbiRadiusUserItem;
import org.cyberix.radius.nbi.object.response.radiusUser.NbiRadiusUserFilter;
import org.cyberix.radius.nbi.storage.RadiusStorage;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Component;

/**
 * Names and domains of the RADIUS users of DOMAIN (RetrieveRadiusUserShortInfoList), of those
 * registered through SSID when it is given, from radstat of the replica.
 */
@Component
@Lazy
public class RetrieveRadiusUserShortInfoListCommander extends SimpleCommander<NbiCodeRadiusUserItemResponse> {

    @Autowired
    private RadiusStorage radiusStorage;

    /**
     * The replica pool serves this listing; nothing is written here.
     */
    @Autowired
    @Qualifier("radiusReplicaPool")
    private ConnectionPool radiusReplicaPool;

    @Override
    public NbiCodeRadiusUserItemResponse handle(INbiRequest request) throws CyberixException {
        String domain = UserCommands.checked(getMandatoryDomain(request, true));
        UserDetails role = request.getParam(INbiRequest.NbiRequestKey.CLIENT_ROLE);
        NbiRadiusUserFilter filter = new NbiRadiusUserFilter();
        String ssid = request.getStringParam(INbiRequest.NbiRequestKey.SSID);
        // Null and empty SSID both leave the filter without an SSID condition.
        if (ssid != null && !ssid.isEmpty()) {
            filter.setSsidName(ssid);
        }
        try (Connection connection = radiusReplicaPool.getConnection()) {
            // 0 and Integer.MAX_VALUE as the range fetch all matches in one go; the empty array
            // asks for no extra fields, and only name and domain are copied into the new items.
            NbiRadiusUserItem[] users = radiusStorage.retrieveRadstatUsersWithFieldsFilter(connection, role, domain, new String[0],
                    0, Integer.MAX_VALUE, "username", OrderLimitCause.OrderType.ASC, filter).stream()
                    .map(user -> new NbiRadiusUserItem(user.getUserName(), user.getUserDomain())).toArray(NbiRadiusUserItem[]::new);
            // Total is the array length because the whole result was fetched.
            return new NbiCodeRadiusUserItemResponse(users, users.length);
        } catch (SQLException e) {
            throw new DBException("radius", e, "SQL error: ", e.getMessage());
        }
    }
}
