/*
 * Returns one page of RADIUS users of a domain together with the count of all matches, both read
 * on the same connection from radiusPool. The count is taken first; the page then comes from one
 * of two storage queries: an attribute query when the deactivated flag or an attribute filter is
 * given, a plain one otherwise. A tariff CODE narrows both to the tariff's group, and when
 * ATTR_LIST names attributes only those are loaded onto the users before they are mapped to
 * response items.
 */
package org.cyberix.radius.nbi.commander.user;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;

import org.cyberix.radius.nbi.auth.UserDetails;
import org.cyberix.radius.nbi.db.ConnectionPool;
import org.cyberix.radius.nbi.exception.CyberixException;
import org.cyberix.radius.nbi.exception.DBException;
import org.cyberix.radius.nbi.object.ErrorCode;
import org.cyberix.radius.nbi.object.OrderLimitCause;
import org.cyberix.radius.nbi.object.RadiusAttr;
import org.cyberix.radius.nbi.object.RadiusAttrObj;
import org.cyberix.radius.nbi.object.RadiusGroup;
import org.cyberix.radius.nbi.object.RadiusUser;
import org.cyberix.radius.nbi.object.request.INbiRequest;
import org.cyberix.radius.nbi.object.request.INbiRequest.NbiRequestKey;
import org.cyberix.radius.nbi.object.response.NbiAttr;
import org.cyberix.radius.nbi.object.response.NbiCodeRadiusUserItemResponse;
import org.cyberix.radius.nbi.object.response.NbiRadiusUserItem;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Component;

/**
 * A page of the RADIUS users of DOMAIN (RetrieveRadiusUserList(V2)): name filter USER_NAME, tariff
 * CODE, COUNT, PAGE, ORDER_BY, ORDER_TYPE, the attributes named in ATTR_LIST; with FLAG only the
 * deactivated users, with ATTR_FILTER only those having that attribute value.
 */
@Component
@Lazy
public class RetrieveRadiusUserListCommander extends ModifyRadiusUserCommander<NbiCodeRadiusUserItemResponse> {

    @Autowired
    @Qualifier("radiusPool")
    private ConnectionPool radiusPool;

    @Override
    public NbiCodeRadiusUserItemResponse handle(INbiRequest request) throws CyberixException {
        UserDetails role = request.getParam(NbiRequestKey.CLIENT_ROLE);
        String domain = UserCommands.checked(getDomain(request, true));
        // A successful check can still give a null domain; a listing needs one, so null becomes
        // INCORRECT_DOMAIN with an empty detail argument.
        if (domain == null) {
            throw CyberixException.localized(ErrorCode.INCORRECT_DOMAIN, "");
        }
        String code = request.getStringParam(NbiRequestKey.CODE);
        // A missing or blank CODE means no tariff filter, e.g. CODE "  " trims to empty and gives
        // group null; otherwise the tariff is resolved and turned into its group.
        RadiusGroup group = code == null || code.trim().isEmpty() ? null : getTariff(request).generateRadiusGroup();
        Boolean deactivated = request.getParam(NbiRequestKey.FLAG, ErrorCode.INCORRECT_REQUEST_PARAM, Boolean.class,
                "deactivated", false);
        Boolean showTariffs = request.getParam(NbiRequestKey.SHOW_TARIFFS, ErrorCode.INCORRECT_REQUEST_PARAM,
                Boolean.class, "showTariffs", false);
        NbiAttr filter = request.getParam(NbiRequestKey.ATTR_FILTER);
        List<String> attributes = extractAttributes(request);
        OrderLimitCause cause = getOrderLimitCause(request, null, SORT_USERNAME);
        RadiusUser user = new RadiusUser(getEmptyUsername(request), domain);

        try (Connection connection = radiusPool.getConnection()) {
            // The order-and-limit cause is not passed here, so total counts every match rather
            // than the page; Boolean.TRUE.equals treats a null flag as false.
            long total = radiusStorage.getRadiusUsersCount(connection, user, group, Boolean.TRUE.equals(deactivated),
                    filter, role, group != null || Boolean.TRUE.equals(showTariffs), true);
            List<RadiusUser> users;
            if (Boolean.TRUE.equals(deactivated) || filter != null) {
                RadiusAttrObj filterAttr = filter == null ? null
                        : new RadiusAttrObj(RadiusAttr.parseRadiusAttr(filter.getName(), true), null, filter.getValue());
                // The deactivated attribute with value "true" wins as the main condition and the
                // attribute filter becomes the secondary one; without the flag the filter itself
                // is main and the secondary is null, which the identity test mainAttr ==
                // filterAttr detects.
                RadiusAttrObj mainAttr = Boolean.TRUE.equals(deactivated)
                        ? new RadiusAttrObj(RadiusAttr.getDeactivated(), null, "true") : filterAttr;
                users = radiusStorage.getRadiusUsersWithAttributeOrderByNotAttribute(connection, mainAttr,
                        mainAttr == filterAttr ? null : filterAttr, user, group, role, cause, group != null, null, null, true);
                // Clearing drops whatever attributes the query left on the users, so only those
                // requested through ATTR_LIST are added below.
                users.forEach(item -> item.getAttrList().clear());
                // Groups are filled on the open connection for this branch; the other branch
                // relies on getRadiusUsers alone.
                radiusStorage.fillUsergroup(connection, users);
            } else {
                users = radiusStorage.getRadiusUsers(connection, user, group, role, cause, true);
            }
            // A null list means ATTR_LIST was not given and no attributes are loaded; this call
            // does not take the open connection.
            if (attributes != null) {
                radiusStorage.fillAttributeObj(users, attributes.toArray(new String[0]));
            }
            return new NbiCodeRadiusUserItemResponse(users.stream().map(NbiRadiusUserItem::of)
                    .toArray(NbiRadiusUserItem[]::new), total);
        } catch (SQLException e) {
            // SQL errors, including one thrown while closing the connection, become a DBException
            // for the radius database carrying the driver message.
            throw new DBException("radius", e, "SQL error: ", e.getMessage());
        }
    }
}
