/*
 * Reads RADIUS users, their group links and their attribute rows through JDBC, building SQL text
 * at run time and binding the values as prepared-statement parameters. Domains are stored
 * reversed, so every domain parameter passes through REVERSE(?) and every domain column read back
 * passes through REVERSE(col). Each public read comes in two forms: one opens and closes its own
 * pooled connection, and the other takes a caller's connection so several reads can share it.
 * SQLException is wrapped as DBException, and any other failure as SystemErrorException, after
 * logging the SQL text.
 */
package org.cyberix.radius.nbi.storage;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import org.cyberix.radius.nbi.auth.UserDetails;
import org.cyberix.radius.nbi.commander.domain.DomainAwareStorage;
import org.cyberix.radius.nbi.db.ConnectionPool;
import org.cyberix.radius.nbi.exception.DBException;
import org.cyberix.radius.nbi.exception.CyberixException;
import org.cyberix.radius.nbi.exception.SystemErrorException;
import org.cyberix.radius.nbi.logger.Log;
import org.cyberix.radius.nbi.object.OrderLimitCause;
import org.cyberix.radius.nbi.object.RadiusAttr;
import org.cyberix.radius.nbi.object.RadiusAttrObj;
import org.cyberix.radius.nbi.object.RadiusGroup;
import org.cyberix.radius.nbi.object.RadiusNameElement;
import org.cyberix.radius.nbi.object.RadiusUser;
import org.cyberix.radius.nbi.object.response.NbiAttr;
import org.cyberix.radius.nbi.tools.CommonUtils;
import org.cyberix.radius.nbi.tools.Convert;
import org.cyberix.radius.nbi.tools.DomainUtils;
import org.cyberix.radius.nbi.tools.WhereStringJoiner;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Component;

@Lazy
@Component
public class RadiusStorage extends CyberixStorage implements DomainAwareStorage, RadiusDBConstants {

    /**
     * Source of connections for the overloads that do not take a Connection; it must be set before
     * any of them is called.
     */
    private ConnectionPool radiusPool;

    /**
     * Adds attribute rows from tableName to each element of list, keeping only rows whose
     * attribute name is in attrNames, or every row when attrNames is null or empty.
     */
    public <T extends RadiusNameElement> void fillAttributes(Connection conn, String tableName,
                                                             List<T> list, String ...attrNames) throws CyberixException {
        // An empty list returns before any SQL is built, because the key column is taken from the
        // first element.
        if (list.isEmpty()) {
            return;
        }
        // The key column comes from the first element's getDBField, so every element in list must
        // map to the same column. The domain parameter is reversed to match the stored form.
        String sql = String.format("SELECT %s,%s,%s FROM %s WHERE %s = ? AND %s = REVERSE(?)",
                RadiusField.attribute.name(),
                RadiusField.op.name(),
                RadiusField.value.name(),
                tableName,
                list.iterator().next().getDBField(),
                "domain"
        );

        // One prepared statement is reused for every element, so the statement is compiled once
        // and only its parameters change per element.
        try (PreparedStatement statement = conn.prepareStatement(sql)) {
            Log.db.debug(sql);
            for (T ae: list) {
                // Rebinding the name and domain replaces the previous element's values before the
                // query runs again.
                setParamsToStatement(statement, ae.getName(), ae.getDomain());
                Log.db.debug("params: '%s' '%s'", ae.getName(), ae.getDomain());
                try (ResultSet rs = statement.executeQuery()) {
                    // The label lets the inner search over attrNames skip straight to the next
                    // row.
                    loop: while (rs.next()) {
                        //check if we need to read the attribute
                        String attrName = rs.getString(1);
                        // Names are matched case-insensitively, so a filter of "x-a" keeps a row
                        // whose attribute column holds "X-A".
                        if (attrNames != null && attrNames.length > 0) {
                            boolean founded = false;
                            for (String f: attrNames) {
                                if (f.equalsIgnoreCase(attrName)) {
                                    founded = true;
                                    break;
                                }
                            }
                            if (!founded) {
                                continue loop;
                            }
                        }
                        //add attribute
                        RadiusAttr attr = RadiusAttr.parseRadiusAttr(attrName, false);
                        // Columns 2 and 3 are the operator and value of the attribute chosen by
                        // the SELECT above.
                        ae.addAttr(new RadiusAttrObj(
                                attr,
                                rs.getString(2),
                                rs.getString(3)
                        ));
                    }
                }
            }
        } catch (SQLException se) {
            Log.db.error(Convert.concatObj(" SQL error. sql = ", sql), se);
            // The caller gets the table name and the driver's message, while the full SQL goes
            // only to the log.
            throw new DBException("radius", se, "SQL error while '", tableName, "' table reading: ", se.getMessage());
        } catch (Exception e) {
            Log.db.error(Convert.concatObj("error. sql = ", sql), e);
            throw new SystemErrorException(e,
                    new Object[]{"System error while '", tableName, "' table reading: ", e.getMessage()});
        }
    }

    /**
     * Opens a pooled connection, delegates to the connection-taking overload, and closes the
     * connection when done.
     */
    public void fillUsergroup(List<RadiusUser> list) throws CyberixException {
        try (Connection conn = radiusPool.getConnection()) {
            fillUsergroup(conn, list);
        } catch (CyberixException ex) {
            throw ex;
        } catch (Exception ex) {
            Log.db.error("Unknown system error", ex);
            throw new SystemErrorException(ex, new Object[]{"Unknown system error"});
        }
    }

    /**
     * Adds a group link to each user from the radusergroup rows whose key and domain columns match
     * that user's name and domain.
     */
    public void fillUsergroup(Connection conn, List<RadiusUser> list) throws CyberixException {
        Iterator<RadiusUser> it = list.iterator();
        if (!it.hasNext()) {
            return;
        }
        // The first user is read only to pick the key column and the domain column, so all users
        // in the list must map to the same columns.
        RadiusUser ee = it.next();
        // The group domain is reversed back to its readable form in column 4; the username and
        // user domain in columns 1 and 2 are selected but not read.
        String sql = String.format("SELECT %s,REVERSE(%s),%s,REVERSE(%s),%s FROM %s WHERE %s=? AND %s=REVERSE(?)",
                Radusergroup.username,
                Radusergroup.userdomain,
                Radusergroup.groupname,
                Radusergroup.groupdomain,
                Radusergroup.priority,
                "radusergroup",
                ee.getDBField(),
                ee.getUserGroupDomainField()
        );
        try (PreparedStatement statement = conn.prepareStatement(sql)) {
            Log.db.debug(sql);
            for (RadiusUser item: list) {
                //set params
                setParamsToStatement(statement, item.getName(), item.getDomain());
                Log.db.debug("params: '%s' '%s'", item.getName(), item.getDomain());
                //read users
                try (ResultSet rs = statement.executeQuery()) {
                    while (rs.next()) {
                        // Each link carries the row's group name, readable group domain and
                        // numeric priority.
                        item.addUserGroupLink(rs.getString(3),
                                rs.getString(4),
                                rs.getInt(5));

                    }
                }
            }
        } catch (SQLException se) {
            Log.db.error(Convert.concatObj(" SQL error. sql = ", sql), se);
            throw new DBException("radius", se, "SQL error while '", "radusergroup", "' table reading: ", se.getMessage());
        } catch (Exception e) {
            Log.db.error(Convert.concatObj("error. sql = ", sql), e);
            throw new SystemErrorException(e,
                    new Object[]{"System error while '", "radusergroup", "' table reading: ", e.getMessage()});
        }
    }

    /**
     * Uses the pooled connection and leaves the query building to the connection-taking overload.
     */
    public List<RadiusUser> getRadiusUsers(RadiusUser user,
                                           RadiusGroup group,
                                           UserDetails usr,
                                           OrderLimitCause orderLimit,
                                           boolean checkDomainExist) throws CyberixException {
        try (Connection conn = radiusPool.getConnection()) {
            return getRadiusUsers(conn, user, group, usr, orderLimit, checkDomainExist);
        } catch (CyberixException ex) {
            throw ex;
        } catch (Exception ex) {
            Log.db.error("Unknown system error", ex);
            throw new SystemErrorException(ex, new Object[]{"Unknown system error"});
        }
    }

    /**
     * Lists users from radcheck, each with at most one group link per result row. Parameters are
     * collected in the same order as their placeholders appear in the WHERE text, because
     * setParamsToStatement binds them by position.
     */
    public List<RadiusUser> getRadiusUsers(Connection conn,
                                           RadiusUser user, RadiusGroup group,
                                           UserDetails usr,
                                           OrderLimitCause orderLimit,
                                           boolean checkDomainExist) throws CyberixException {
        Log.db.debug("Start. user = %s; group = %s; role = %s; cause = %s;", user, group, usr, orderLimit);
        StringBuilder select = new StringBuilder();
        // The LEFT JOIN keeps users who have no group, and DISTINCT collapses duplicate rows that
        // come from having several radcheck rows per user.
        select.append("SELECT DISTINCT a.username,REVERSE(a.domain),g.groupname,REVERSE(g.groupdomain)")
                .append(" FROM radcheck a LEFT JOIN radusergroup g ON (a.username=g.username AND a.domain=g.userdomain)");
        StringBuilder where = new StringBuilder();
        List<Object> params = new ArrayList<>();
        if (user != null && user.getName() != null && !user.getName().isEmpty()) {
            where.append(" a.username LIKE ? ");
            // The user name is escaped before it is used as a LIKE pattern, so its own wildcard
            // characters match literally.
            params.add(CommonUtils.escapeLikeAndSql(user.getName()));
        }
        if (where.length() > 0) {
            where.append("AND");
        }
        //add domen
        if (user != null && user.getDomain() != null && !user.getDomain().isEmpty()) {
            // When a domain is given it is first checked against the caller's details, and the
            // nested-domain clause then goes into the WHERE text.
            DomainUtils.checkDomainWithDotR(user.getDomain(), usr, false, checkDomainExist);
            where.append(DomainUtils.getNestedDomainClause(user.getDomain(), null));
        } else {
            // Without a domain filter, the caller's domain restriction is added to the SELECT
            // builder instead of to the WHERE builder.
            select.append(DomainUtils.getReverseDomainClause("a", "domain", usr));
        }
        //add group
        if (group != null && group.getName() != null && !group.getName().isEmpty()) {
            where.append(" AND g.groupname LIKE ? ");
            params.add(CommonUtils.escapeLikeAndSql(group.getName()));
        }
        if (group != null && group.getDomain() != null && !group.getDomain().isEmpty()) {
            where.append(" g.groupdomain=REVERSE(?) ");
            params.add(group.getDomain());
        }
        //add where
        select.append(" WHERE ").append(where);
        //add sorting and limits
        if (orderLimit != null) {
            // The order and limit text is appended after WHERE, so it must begin with its own SQL
            // keywords.
            select.append(orderLimit.getSqlOrderLimit());
        }
        //print all
        Log.db.debug(select);
        Log.db.debug(Arrays.toString(params.toArray()));
        List<RadiusUser> res = new ArrayList<>();
        try (PreparedStatement statement = conn.prepareStatement(select.toString())) {
            setParamsToStatement(statement, params.toArray());
            try (ResultSet rs = statement.executeQuery()) {
                while (rs.next()) {
                    // Column 2 is already the readable domain because the SELECT applies REVERSE
                    // to it.
                    RadiusUser el = new RadiusUser(rs.getString(1), rs.getString(2));
                    String groupname = rs.getString(3);
                    String groupdomain = rs.getString(4);
                    // wasNull reports on the last column read, the group domain, which is NULL
                    // when the LEFT JOIN found no group.
                    if (!rs.wasNull()) {
                        // Links built from this query always get priority 1, because
                        // radusergroup.priority is not selected here.
                        el.addUserGroupLink(groupname, groupdomain, 1);
                    }
                    res.add(el);
                }
            }
        } catch (SQLException e) {
            Log.db.error("Error while read attributes table", e);
            throw new DBException("radius", e, "Error while read attributes table");
        } catch (Exception ex) {
            Log.db.error("Unknown error while read attributes table", ex);
            throw new SystemErrorException(ex,
                    new Object[]{"Error while read attributes table"});
        }
        return res;
    }

    /**
     * Counts users on a replica connection with no attribute filter, with the group join allowed
     * and with the domain-existence check turned on.
     */
    public long getRadiusUsersCount(RadiusUser user, RadiusGroup group, boolean deactivated, UserDetails usr) throws CyberixException {
        try (Connection conn = getRadiusReplicaConnection()) {
            return getRadiusUsersCount(conn, user, group, deactivated, null, usr, true, true);
        } catch (CyberixException ex) {
            throw ex;
        } catch (Exception ex) {
            Log.db.error("Unknown system error", ex);
            throw new SystemErrorException(ex, new Object[]{"Unknown system error while radius users reading"});
        }
    }

    /**
     * Returns the number of distinct username and domain pairs that match the filters, or -1 if
     * the query returns no row.
     */
    public long getRadiusUsersCount(Connection conn,
                                    RadiusUser user,
                                    RadiusGroup group,
                                    boolean deactivated,
                                    NbiAttr nbiAttr,
                                    UserDetails usr,
                                    boolean tariffShown,
                                    boolean checkDomainExist) throws CyberixException {
        Log.db.debug("Start. User = %s; group = %s; deactivated = %s", user, group, deactivated);
        // Counting distinct pairs keeps a user who has several rows in the joined tables from
        // being counted more than once.
        StringBuilder query = new StringBuilder(String.format("SELECT COUNT(DISTINCT a.%s,a.%s) FROM ",
                "username", Nas.domain));
        WhereStringJoiner whereClause = new WhereStringJoiner();
        List<Object> params = new ArrayList<>();
        RadiusAttr attr;
        // Deactivated users are those that have a deactivation attribute row. Otherwise the table
        // that holds the cleartext password is scanned with no attribute filter, so any row there
        // counts as a user.
        if (deactivated) {
            //find deactivated users
            attr = RadiusAttr.getDeactivated();
            whereClause.add(String.format("a.%s=?", RadiusField.attribute.name()));
            params.add(attr.getName());
        } else {
            //For unblocked users let's read the password attribute table
            attr = RadiusAttr.getCleartextPassword();
        }
        // The table name comes from the chosen attribute, so the counted table changes with the
        // deactivated flag.
        query.append(attr.getTableName()).append(" AS a ");
        if (nbiAttr != null) {
            // The extra attribute is joined as c2 on username and domain, and only users whose row
            // there has the given name and value are kept.
            RadiusAttr rrr = RadiusAttr.getRadiusAttr(nbiAttr.getName());
            query.append(" LEFT JOIN ").append(rrr.getTableName())
                    .append(
                            String.format(" c2 ON (a.%s = c2.%s and a.%s = c2.%s) ",
                                    "username", "username",
                                    "domain", "domain"
                            )
                    );
            whereClause.add(
                    String.format("c2.%s=? and c2.%s=?",
                            RadiusField.attribute.name(), RadiusField.value.name()
                    )
            );
            params.add(rrr.getName());
            params.add(nbiAttr.getValue());
        }
        // The group filter is applied only when tariffShown is true; otherwise the group argument
        // is ignored.
        if (group != null && tariffShown) {
                query.append(" LEFT JOIN ").append("radusergroup")
                        .append(
                                String.format(" g ON (a.%s = g.%s and a.%s = g.%s) ",
                                        "username", "username",
                                        "domain", "userdomain"
                                )
                        );
                whereClause.add(
                        String.format("g.%s=? AND g.%s=REVERSE(?)",
                                "groupname", "groupdomain"
                        )
                );
                // The group name and group domain are bound in that order to match the
                // placeholders above, with the domain reversed by SQL.
                params.add(group.getName());
                params.add(group.getDomain());
        }
        //add user name
        if (user != null && user.getName() != null) {
            whereClause.add(String.format("a.%s LIKE ?", "username"));
            params.add(CommonUtils.escapeLikeAndSql(user.getName()));
        }
        //add domen
        if (user != null && user.getDomain() != null) {
            // As in the listing query, an explicit domain is checked first and then narrowed to
            // nested domains under table alias a.
            DomainUtils.checkDomainWithDotR(user.getDomain(), usr, false, checkDomainExist);
            whereClause.add(DomainUtils.getNestedDomainClause(user.getDomain(), "a"));
        } else {
            // With no domain given, the count is limited by the caller's domain restriction.
            whereClause.add(DomainUtils.getReverseDomainClause("a", "domain", usr));
        }
        // WhereStringJoiner supplies the joining between clauses, so each clause added above
        // carries no AND of its own.
        String sql = Convert.concatObj(query.toString(), whereClause.toString());
        Log.db.debug("sql = %s;", sql);
        Log.db.debug("params: %s", Arrays.toString(params.toArray()));

        try (PreparedStatement statement = conn.prepareStatement(sql)) {
            setParamsToStatement(statement, params.toArray());
            try (ResultSet rs = statement.executeQuery()) {
                // COUNT produces a single row, so only the first row is read.
                if (rs.next()) {
                    return rs.getLong(1);
                }
            }
        } catch (SQLException e) {
            Log.db.error("Failed to read from DB", e);
            throw new DBException("radius", e, "Failed to read from DB");
        } catch (Exception ex) {
            Log.db.error("Unknown error while read from DB");
            throw new SystemErrorException(ex, new Object[]{"Unknown error while read from DB"});
        }
        return -1;
    }
}
