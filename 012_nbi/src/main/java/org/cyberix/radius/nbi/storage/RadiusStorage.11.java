/*
 * Stores and removes RADIUS users, groups and their memberships in SQL tables reached through one
 * connection pool, and fills groups with their member counts. Domain values are stored reversed:
 * every query wraps its domain parameter in SQL REVERSE, and the one read that returns a domain
 * reverses it back. Public entry points take a pool connection, switch off autocommit, run the
 * per-table helpers on that same connection and commit only after all of them return, so a failure
 * leaves the whole batch uncommitted. Helpers that accept a Connection never close it, so callers
 * can chain them inside their own transaction. Errors are mapped the same way throughout: SQL
 * failures become DBException, an existing CyberixException passes through, and anything else
 * becomes SystemErrorException.
 */
package org.cyberix.radius.nbi.storage;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import org.cyberix.radius.nbi.auth.UserDetails;
import org.cyberix.radius.nbi.commander.domain.DomainAwareStorage;
import org.cyberix.radius.nbi.db.ConnectionPool;
import org.cyberix.radius.nbi.exception.DBException;
import org.cyberix.radius.nbi.exception.CyberixException;
import org.cyberix.radius.nbi.exception.SystemErrorException;
import org.cyberix.radius.nbi.logger.Log;
import org.cyberix.radius.nbi.object.RadiusGroup;
import org.cyberix.radius.nbi.object.RadiusNameElement;
import org.cyberix.radius.nbi.object.RadiusUser;
import org.cyberix.radius.nbi.tools.CommonUtils;
import org.cyberix.radius.nbi.tools.Convert;
import org.cyberix.radius.nbi.tools.DomainUtils;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Component;

/**
 * радиус.
 */
@Lazy
@Component
public class RadiusStorage extends CyberixStorage implements DomainAwareStorage, RadiusDBConstants {

    /**
     * Source of every connection opened by the transactional methods below; helpers that take a
     * Connection use the caller's connection instead.
     */
    private ConnectionPool radiusPool;

    /**
     * SetUserCount.
     * @param groups - group
     * @param role - role
     * @throws CyberixException CyberixException
     */
    public void setUserCount(List<RadiusGroup> groups, UserDetails role) throws CyberixException {
        // Counts distinct user-and-domain pairs per group name, so the same username in two
        // domains counts twice, while a user listed twice in one domain counts once. Example: rows
        // (bob, x), (bob, x), (bob, y) for group g give 2.
        String sql = String.format("SELECT count(distinct %s, %s) FROM %s WHERE %s = ?"
            , "username"
            , "userdomain"
            , "radusergroup"
            , "groupname");
        // One connection serves all groups; a statement is prepared per group because the SQL text
        // is rebuilt with the domain clause on each pass.
        try (Connection conn = radiusPool.getConnection()) {
            for (RadiusGroup obj : groups) {
                // The clause depends only on role, not on the group, so every iteration gets the
                // same text; an empty clause means no domain restriction and nothing is appended.
                String domainClause = DomainUtils.getReverseDomainClause(null, "userdomain"
                    , role);
                try (PreparedStatement stat = conn.prepareStatement(sql + (domainClause.isEmpty()?"":
                    Convert.concatObj(" AND ", domainClause)))) {

                    stat.setString(1, obj.getName());

                    try (ResultSet resultSet = stat.executeQuery()) {
                        // A group with no matching rows gets 0, since COUNT without grouping
                        // returns one row even when nothing matches; groups are updated in place
                        // and nothing is returned.
                        if (resultSet.next()) {
                            obj.setUserCount(resultSet.getInt(1));
                        }
                    }
                }
            }
        } catch (SQLException se) {
            Log.db.error(Convert.concatObj("sql error '", sql, "'"), se);
            throw new DBException("radius", se, "SQL error: ", se.getMessage());
        } catch (CyberixException ee) {
            // Rethrown as is so the generic handler below does not wrap an error that is already
            // mapped.
            throw ee;
        } catch (Exception e) {
            Log.db.error(Convert.concatObj("error. sql = "), e);
            throw new SystemErrorException(e, new Object[]{"System error while group selection: ", e.getMessage()});
        }
    }

    /**
     * Single-item deletion in its own transaction. try-with-resources closes autoRollback first,
     * then autoCommit, then the connection, so transaction handling finishes before the connection
     * goes back to the pool.
     */
    public long deleteName(RadiusNameElement userItem, boolean deleteRadstat) throws CyberixException {
        try (Connection connection = radiusPool.getConnection();
             AutoSetAutoCommit autoCommit = new AutoSetAutoCommit(connection);
             AutoRollback autoRollback = new AutoRollback(connection)) {
            // Must come before the deletes; with autocommit on, each DELETE would be final on its
            // own and the later commit could not group them.
            autoCommit.setAutoCommit(false);
            long result = deleteName(userItem, connection, deleteRadstat);
            // Reached only when every delete has returned; any exception skips the commit.
            autoRollback.commit();
            // The count covers attribute rows only, not membership or radstat rows.
            return result;
        } catch (SQLException e) {
            Log.db.error("DB error", e);
            throw new DBException("radius", e, "Failed to remove name element");
        } catch (CyberixException ex) {
            throw ex;
        } catch (Exception ex) {
            Log.l.error("System error while deleting name element", ex);
            throw new SystemErrorException(ex, new Object[]{"System error while deleting name element"});
        }
    }

    /**
     * Same transaction setup as the single-item form, but all elements share one commit, so one
     * failing element leaves none of them committed. Per-element counts are discarded. An empty
     * collection still opens a connection and commits an empty transaction.
     */
    public void deleteNames(Collection<RadiusNameElement> userItems
            , boolean deleteRadstat) throws CyberixException {
        try (Connection connection = radiusPool.getConnection();
             AutoSetAutoCommit autoCommit = new AutoSetAutoCommit(connection);
             AutoRollback autoRollback = new AutoRollback(connection)) {
            autoCommit.setAutoCommit(false);
            for (RadiusNameElement userItem : userItems) {
                // Each element runs its own membership, optional radstat and attribute deletes, in
                // the same order as deleteName.
                deleteName(userItem, connection, deleteRadstat);
            }
            autoRollback.commit();
        } catch (SQLException e) {
            Log.db.error("DB error", e);
            throw new DBException("radius", e, "Failed to remove name element");
        } catch (CyberixException ex) {
            throw ex;
        } catch (Exception ex) {
            Log.l.error("System error while deleting name element", ex);
            throw new SystemErrorException(ex, new Object[]{"System error while deleting name element"});
        }
    }


    /**
     * удаление пользователя.
     * @param items items
     * @return число удаленных элементов
     * @throws CyberixException - CyberixException
     * @throws SystemErrorException - SystemErrorException
     */
    public long deleteNames(List<? extends RadiusNameElement> items) throws CyberixException {
        // Batch variant that deletes radstat records for every element without checking
        // hasRadstat. It orders the steps membership, attributes, radstat, instead of deleteName's
        // membership, radstat, attributes.
        try (Connection connection = radiusPool.getConnection();
             AutoSetAutoCommit autoCommit = new AutoSetAutoCommit(connection);
             AutoRollback autoRollback = new AutoRollback(connection)) {
            autoCommit.setAutoCommit(false);

            deleteUserGroup(items, connection);

            // Only the attribute row count is returned; membership and radstat deletions are not
            // counted.
            long result = deleteAttributeItems(items, connection);
            deleteRadstatUser(items, connection);
            autoRollback.commit();
            return result;
        } catch (SQLException e) {
            Log.db.error("DB error", e);
            throw new DBException("radius", e, "Failed to remove name element");
        } catch (CyberixException ex) {
            throw ex;
        } catch (Exception ex) {
            Log.l.error("System error while deleting name element", ex);
            throw new SystemErrorException(ex, new Object[]{"System error while deleting name element"});
        }
    }

    /**
     * удаление пользователя.
     *
     *
     * @param userItem userItem
     * @param conn conn
     * @param deleteRadstat whether radstat records are deleted too
     * @return number of deleted attribute rows
     * @throws CyberixException exception
     */
    public long deleteName(RadiusNameElement userItem, Connection conn, boolean deleteRadstat) throws CyberixException {
        // Wraps the element so the list-based helpers can be reused; the caller owns conn and its
        // transaction, and nothing is committed or closed here.
        List<RadiusNameElement> names = Collections.singletonList(userItem);
        deleteUserGroup(names, conn);
        // Radstat rows are removed only when the caller asks for it and the element reports having
        // them; otherwise they stay.
        if (deleteRadstat && userItem.hasRadstat()) {
            deleteRadstatUser(names, conn);
        }
        return deleteAttributeItems(names, conn);
    }

    /** Deletes users and all of associated items by domain.
     *
     * @param domain - (String) domain name.
     * @throws CyberixException CyberixException
     */
    public void deleteUserByDomain(String domain) throws CyberixException {
        // Removes the memberships, users and radstat data of a domain in one transaction,
        // committed only after all three steps return.
        try (Connection connection = radiusPool.getConnection();
             AutoSetAutoCommit autoCommit = new AutoSetAutoCommit(connection);
             AutoRollback autoRollback = new AutoRollback(connection)) {
            autoCommit.setAutoCommit(false);

            deleteUserGroupByUserDomain(domain, connection);
            deleteUsersByDomain(domain, connection);
            deleteRadstatByDomain(domain, connection);

            autoRollback.commit();
        } catch (CyberixException e) {
            throw e;
        } catch (SQLException e) {
            Log.db.error("SQL error.", e);
            throw new DBException("radius", e, "SQL error setting autocommit: ",e.getMessage());
        } catch (Exception exc) {
            Log.l.error("System error while delete users", exc);
            throw new SystemErrorException(exc, new Object[]{"System error while delete users"}
            );
        }
    }

    /** DeleteUserGroupByUserDomain.
     * @param userdomain - userdomain
     * @param conn - conn
     * @throws CyberixException CyberixException
     */
    public void deleteUserGroupByUserDomain(String userdomain, Connection conn) throws CyberixException {
        // Matches the domain itself and every subdomain. Parameters are reversed in SQL, so for
        // domain corp the LIKE pattern %.corp becomes proc.%, which matches a stored reversed
        // subdomain such as proc.a (a.corp) but not xcorp, stored as procx.
        String sqlDelete = String.format("DELETE FROM %s " +
                        " WHERE %s = REVERSE(?) OR %s LIKE REVERSE(?) "
                , "radusergroup"
                , "userdomain"
                , "userdomain");

        try (PreparedStatement stat = conn.prepareStatement(sqlDelete)) {
            stat.setString(1, CommonUtils.escapeLike(userdomain));
            // The wildcard is prepended before reversal so that it ends up at the end of the
            // reversed pattern.
            stat.setString(2, "%." + CommonUtils.escapeLike(userdomain));
            stat.executeUpdate();
        } catch (SQLException se) {
            Log.db.error("SQL error.", se);
            throw new DBException("radius", se, "SQL error while usergroup deletion: ", se.getMessage());
        } catch (Exception e) {
            Log.db.error(Convert.concatObj("error. sql = ", sqlDelete), e);
            throw new SystemErrorException(e, new Object[]{"System error while usergroup deletion: ", e.getMessage()});
        }

    }

    /** getUsersByGroup.
     * @param group - group
     * @param conn - connection
     * @throws CyberixException - CyberixException
     * @return List of RadiusUser
     */
    public List<RadiusUser> getUsersByGroup(RadiusGroup group, Connection conn) throws CyberixException  {
        // Returns the members of the group in the group's own domain. The domain parameter is
        // reversed in SQL and the returned userdomain is reversed back, so RadiusUser receives the
        // domain in normal order. No members gives an empty list, and conn stays open for the
        // caller.
        List<RadiusUser> result = new ArrayList<>();
        String sqlSelect = String.format("SELECT %s, REVERSE(%s) FROM %s " +
                " WHERE %s = ? AND %s = REVERSE(?) ", "username", "userdomain", "radusergroup",
            "groupname", "groupdomain");
        try (PreparedStatement stat = conn.prepareStatement(sqlSelect)) {
            stat.setString(1, group.getName());
            stat.setString(2, group.getDomain());
            try (ResultSet resultSet = stat.executeQuery()) {
                while (resultSet.next()) {
                    result.add(new RadiusUser(resultSet.getString(1), resultSet.getString(2)));
                }
            }
        } catch (SQLException se) {
                Log.db.error("SQL error.", se);
                throw new DBException("radius", se, "SQL error while usergroup reading: ", se.getMessage());
        } catch (Exception e) {
            Log.db.error(Convert.concatObj("error. sql = ", sqlSelect), e);
	        throw new SystemErrorException(e, new Object[]{"System error while usergroup reading: ", e.getMessage()});
        }
        return result;
    }

    /**
     * deleteAttributeItems.
     * @param items items
     * @param conn conn
     * @return long executeUpdate
     * @throws CyberixException ex
     */
    public long deleteAttributeItems(List<? extends RadiusNameElement> items, Connection conn) throws CyberixException {
        // Removes attribute rows for users from radcheck, radreply and radcommon, and for groups
        // from radgroupcheck and radgroupreply, all matched by name and reversed domain. count
        // sums the affected rows across tables; for example, a user with 3 radcheck, 2 radreply
        // and 1 radcommon row yields 6.
        long count = 0L;
        List<RadiusNameElement> itemsRadiusUser = new ArrayList<>();
        List<RadiusNameElement> itemsRadiusGroup = new ArrayList<>();
        // Split by runtime type; elements that are neither RadiusUser nor RadiusGroup are skipped
        // without notice.
        for (RadiusNameElement elem : items) {
            if (elem instanceof RadiusUser) {
                itemsRadiusUser.add(elem);
            } else if (elem instanceof RadiusGroup) {
                itemsRadiusGroup.add(elem);
            }
        }
        // Logs the full input list, including elements that the split above skips.
        Log.db.debug("Start with items = %s", Arrays.toString(items.toArray()));
        try {
            {
                String sqlDelete = String.format("DELETE FROM %s WHERE %s = ? AND domain = REVERSE(?)"
                        , "radcheck", "username");
                // Each table's statement is prepared once and rebound for every item; with an
                // empty list it is never executed.
                try (PreparedStatement stat = conn.prepareStatement(sqlDelete)) {
                    for (RadiusNameElement item : itemsRadiusUser) {
                        stat.setString(1, item.getName());
                        stat.setString(2, item.getDomain());
                        count += stat.executeUpdate();
                    }
                }
            }

            {
                String sqlDelete = String.format("DELETE FROM %s WHERE %s = ? AND domain = REVERSE(?)"
                        , "radgroupcheck", "groupname");
                try (PreparedStatement stat = conn.prepareStatement(sqlDelete)) {
                    for (RadiusNameElement item : itemsRadiusGroup) {
                        stat.setString(1, item.getName());
                        stat.setString(2, item.getDomain());
                        count += stat.executeUpdate();
                    }
                }
            }

            {
                String sqlDelete = String.format("DELETE FROM %s WHERE %s = ? AND domain = REVERSE(?)"
                        , "radreply", "username");
                try (PreparedStatement stat = conn.prepareStatement(sqlDelete)) {
                    for (RadiusNameElement item : itemsRadiusUser) {
                        stat.setString(1, item.getName());
                        stat.setString(2, item.getDomain());
                        count += stat.executeUpdate();
                    }
                }
            }

            {
                String sqlDelete = String.format("DELETE FROM %s WHERE %s = ? AND domain = REVERSE(?)"
                        , "radgroupreply", "groupname");
                try (PreparedStatement stat = conn.prepareStatement(sqlDelete)) {
                    for (RadiusNameElement item : itemsRadiusGroup) {
                        stat.setString(1, item.getName());
                        stat.setString(2, item.getDomain());
                        count += stat.executeUpdate();
                    }
                }
            }

            {
                String sqlDelete = String.format("DELETE FROM %s WHERE %s = ? AND domain = REVERSE(?)"
                        , "radcommon", "username");
                try (PreparedStatement stat = conn.prepareStatement(sqlDelete)) {
                    for (RadiusNameElement item : itemsRadiusUser) {
                        stat.setString(1, item.getName());
                        stat.setString(2, item.getDomain());
                        count += stat.executeUpdate();
                    }
                }
            }

            // Returned only after all five tables are processed; a failure in any table throws,
            // and rows already deleted stay pending in the caller's transaction.
            return count;

        } catch (SQLException se) {
            Log.db.error("SQL error.", se);
            throw new DBException("radius", se, "SQL error while attributes table editing: ", se.getMessage());
        } catch (Exception e) {
            Log.db.error(Convert.concatObj("error. sql = "), e);
            throw new SystemErrorException(e,
                    new Object[]{"System error while attributes table editing: ", e.getMessage()});
        }
    }

    /**
     * deleteUserGroup.
     * @param items items
     * @param conn conn
     * @throws CyberixException ex
     */
    public void deleteUserGroup(List<? extends RadiusNameElement> items, Connection conn)
            throws CyberixException {

        // Declared outside the try so the generic handler can log whichever statement was built
        // last; it is still null if a failure comes before the first format.
        String sqlDelete = null;

        List<RadiusNameElement> itemsRadiusUser = new ArrayList<>();
        List<RadiusNameElement> itemsRadiusGroup = new ArrayList<>();
        for (RadiusNameElement elem : items) {
            if (elem instanceof RadiusUser) {
                itemsRadiusUser.add(elem);
            } else if (elem instanceof RadiusGroup) {
                itemsRadiusGroup.add(elem);
            }
        }

        try {
            // A user's memberships are removed only for that user in its reversed domain.
            sqlDelete = String.format("DELETE FROM %s WHERE %s = ? AND %s = REVERSE(?) "
                    , "radusergroup"
                    , "username"
                    , "userdomain");

            try (PreparedStatement stat = conn.prepareStatement(sqlDelete)) {
                for (RadiusNameElement item : itemsRadiusUser) {
                    stat.setString(1, item.getName());
                    stat.setString(2, item.getDomain());
                    stat.executeUpdate();
                }
            }

            // Deleting by group name and domain removes every membership of the group, whichever
            // users belong to it.
            sqlDelete = String.format("DELETE FROM %s WHERE %s = ? AND %s = REVERSE(?) "
                    , "radusergroup"
                    , "groupname"
                    , "groupdomain");

            try (PreparedStatement stat = conn.prepareStatement(sqlDelete)) {
                for (RadiusNameElement item : itemsRadiusGroup) {
                    stat.setString(1, item.getName());
                    stat.setString(2, item.getDomain());
                    stat.executeUpdate();
                }
            }
        } catch (SQLException se) {
            Log.db.error("SQL error.", se);
            throw new DBException("radius", se, "SQL error while usergroup deletion: ", se.getMessage());
        } catch (Exception e) {
            Log.db.error(Convert.concatObj("error. sql = ", sqlDelete), e);
            throw new SystemErrorException(e, new Object[]{"System error while usergroup deletion: ", e.getMessage()});
        }
    }

}
