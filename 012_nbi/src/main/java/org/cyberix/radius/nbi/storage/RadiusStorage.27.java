/*
 * Computes single-number statistics over RADIUS accounting rows in the radacct table, such as
 * sums, averages, per-client hourly or daily averages, and a count of returning users. Each
 * statistic method builds a WHERE clause from a half-open time window, a client-type filter, an
 * optional nested access-point domain, the caller's permitted domains taken from the current
 * request, and sometimes a NAS address pattern. It then runs one aggregate query on a replica-pool
 * connection and wraps the number in an NbiDoubleValueResponse. Every query method times itself
 * and maps SQL failures to DBException and other unexpected failures to SystemErrorException. Two
 * helpers read the service change counter from the main pool and build the root domain suffix.
 */
package org.cyberix.radius.nbi.storage;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import org.apache.commons.lang3.time.StopWatch;
import org.cyberix.radius.nbi.commander.domain.DomainAwareStorage;
import org.cyberix.radius.nbi.db.ConnectionPool;
import org.cyberix.radius.nbi.exception.DBException;
import org.cyberix.radius.nbi.exception.CyberixException;
import org.cyberix.radius.nbi.exception.SystemErrorException;
import org.cyberix.radius.nbi.logger.Log;
import org.cyberix.radius.nbi.object.response.StatisticCons;
import org.cyberix.radius.nbi.object.response.statistic.NbiDoubleValueResponse;
import org.cyberix.radius.nbi.object.statistics.UserReturnEntry;
import org.cyberix.radius.nbi.service.Northbound;
import org.cyberix.radius.nbi.tools.CommonUtils;
import org.cyberix.radius.nbi.tools.DomainUtils;
import org.cyberix.radius.nbi.tools.RequestInfo;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Component;

/**
 * The lazy Spring bean is created on first use rather than at context startup.
 */
@Component
@Lazy
public class RadiusStorage extends CyberixStorage implements DomainAwareStorage, RadiusDBConstants {
    /**
     * The primary RADIUS pool; in this class only getServicesHash reads from it.
     */
    private ConnectionPool radiusPool;
    /**
     * The replica pool serves every statistic query through getRadiusReplicaConnection.
     */
    @Autowired
    @Qualifier("radiusReplicaPool")
    private ConnectionPool radiusReplicaPool;

    
    /**
     * Counts distinct users whose first session in the window started at least retPeriod seconds
     * after their radstat row was created. It runs one grouped query over radacct, then one
     * existence check per user found.
     */
    public NbiDoubleValueResponse getTotalUniqueUsersReturned(Date start, Date stop, String apDomain, 
            StatisticCons.ClientType type, long retPeriod, String ip) throws CyberixException {
        Log.db.debug("Start %s, stop %s, apDomain %s, type %s, nasIp %s", start, stop, apDomain, type, ip);

        // The window is half-open: acctstarttime >= start and < stop, so a session starting
        // exactly at stop belongs to the next window. These two placeholders are always parameters
        // 1 and 2.
        StringBuilder where = new StringBuilder(Radacct.acctstarttime.name()).append(">=? and ")
                .append(Radacct.acctstarttime.name()).append("<?");
        
        where.append(" and ");
        where.append(getSsidTypeFilter(type, null, false));
        if (apDomain != null && !apDomain.isEmpty()) {
            where.append(" and ");
            where.append(DomainUtils.getNestedDomainClause(apDomain, null, Radacct.acctapdomain.name(), true));
        }
        where.append(" and ");
        where.append(DomainUtils.getDomainClause(null, Radacct.domain.name(), 
                RequestInfo.getCurrent().getUserDetails().getDomains(), true));
        // The NAS condition comes last so that its placeholder is parameter 3. Binding at index 3
        // relies on the type and domain fragments adding no placeholders of their own.
        if (ip != null) {
            where.append(" and ").append(RadiusDBConstants.Radacct.nasipaddress.name()).append(" LIKE ?");
        }
        
        // Grouping by username and domain makes the same username in two domains count as two
        // users. MIN gives each pair's earliest start inside the window, which is the moment used
        // for the radstat age check.
        String selectCountSql = String.format("select username, domain, MIN(%s) from radacct where %s group by username, domain", 
                RadiusDBConstants.Radacct.acctstarttime.name(), where.toString());
        
        StopWatch time = new StopWatch();
        time.start();
        NbiDoubleValueResponse ret;
        // Both statements share one replica connection. The registration check is prepared once
        // and rebound for each user instead of being re-prepared.
        try(Connection con = getRadiusReplicaConnection();
            PreparedStatement getUsersSt = con.prepareStatement(selectCountSql);
            PreparedStatement getUsersRegisteredSt = con.prepareStatement("select 1 from radstat where username=? and userdomain=? "
                            + "and TIME_TO_SEC(TIMEDIFF(?, create_date))>=? limit 1");) {
            
            getUsersSt.setTimestamp(1, new Timestamp(start.getTime()));
            getUsersSt.setTimestamp(2, new Timestamp(stop.getTime()));
            if (ip != null) {
                getUsersSt.setString(3, CommonUtils.escapeLike(ip));
            }
            // The user list is read fully and its result set is closed before any registration
            // query runs, so only one result set is open on the connection at a time.
            ArrayList<UserReturnEntry> userList = new ArrayList<>();
            try (ResultSet usersRes = getUsersSt.executeQuery()) {
                while (usersRes.next()) {
                    UserReturnEntry entry = new UserReturnEntry(usersRes.getString(1),
                            usersRes.getString(2), usersRes.getTimestamp(3));
                    userList.add(entry);
                }
            }
            //count users registered in radstat at least retPeriod seconds before their first session in the interval
            double count = 0;
            // There is one round trip per user, so running time grows with the number of distinct
            // users in the window. The limit 1 stops each check at the first matching radstat row.
            for (UserReturnEntry entry : userList) {
                getUsersRegisteredSt.setString(1, entry.getUsername());
                getUsersRegisteredSt.setString(2, entry.getDomain());
                // The check computes TIMEDIFF(first start, create_date) in seconds and needs it to
                // reach retPeriod. Example: first session at 10:00 on day two, row created 09:00
                // on day one, gives 90000 s, which is at least 86400, so the user is counted. A
                // row created 11:00 on day one gives 82800 s and is not counted.
                getUsersRegisteredSt.setTimestamp(3, entry.getTime());
                getUsersRegisteredSt.setLong(4, retPeriod);
                try (ResultSet regRes = getUsersRegisteredSt.executeQuery()) {
                    if (regRes.next()) {
                        count++;
                    }                    
                }
            }
            
            // The count is a whole number held in a double to fit the response type. No users, or
            // no matches, yields 0.
            ret = new NbiDoubleValueResponse(count);
        } catch (CyberixException ee) {
            throw ee;
        } catch (SQLException se) {
            Log.db.error("DB error: ", se);
            throw new DBException("radius", se, se.getMessage());
        } catch (Exception e) {
            Log.db.error("System error", e);
            throw new SystemErrorException(e, e.getMessage());
        } finally {
            time.stop();
            Log.db.debug("Finish in %s", time.toString());
        }
        return ret;
    }
    
    /**
     * Averages one radacct column over sessions that started in the window. field is written into
     * the statement text rather than bound, so callers pass a column name. Only parameters 1 and 2
     * are bound here, since this method has no NAS filter.
     */
    public NbiDoubleValueResponse getAverageValue(Date start, Date stop, String apDomain,
            StatisticCons.ClientType type, String field) throws CyberixException {

        StringBuilder where = new StringBuilder(Radacct.acctstarttime.name()).append(">=? and ").append(
            Radacct.acctstarttime.name()).append("<?");
        where.append(" and ");
        where.append(getSsidTypeFilter(type, null, false));
        if (apDomain != null && !apDomain.isEmpty()) {
            where.append(" and ");
            where.append(DomainUtils.getNestedDomainClause(apDomain, null, Radacct.acctapdomain.name(), true));
        }
        where.append(" and ");
        where.append(DomainUtils.getDomainClause(null, Radacct.domain.name(), 
                RequestInfo.getCurrent().getUserDetails().getDomains(), true));

        String sql = String.format("select AVG(%s) from radacct where %s", field, where.toString());

        StopWatch time = new StopWatch();
        time.start();
        NbiDoubleValueResponse ret;
        try (Connection con = getRadiusReplicaConnection();
            PreparedStatement ps = con.prepareStatement(sql);) {
            setSqlInfo(con, sql);
            ps.setTimestamp(1, new Timestamp(start.getTime()));
            ps.setTimestamp(2, new Timestamp(stop.getTime()));

            try (ResultSet rs = ps.executeQuery()) {
                double value = 0;
                // AVG over no rows gives SQL NULL, which getDouble reads as 0, so an empty window
                // reports 0 instead of failing.
                if (rs.next()) {
                    value = rs.getDouble(1);
                }
                ret = new NbiDoubleValueResponse(value);
            }
        } catch (CyberixException ee) {
            throw ee;
        } catch (SQLException se) {
            Log.db.error("DB error, sql: " + sql, se);
            throw new DBException("radius", se, se.getMessage());
        } catch (Exception e) {
            Log.db.error("System error", e);
            throw new SystemErrorException(e, e.getMessage());
        } finally {
            time.stop();
            Log.db.debug("Finish in %s", time.toString());
        }
        return ret;
    }

    //Session time per hour and client is capped at one hour in the nested query
    public NbiDoubleValueResponse getAverageUserValuePerHour(Date start, Date stop, String apDomain,
            StatisticCons.ClientType type, String field) throws CyberixException {

        StringBuilder where = new StringBuilder(Radacct.acctstarttime.name()).append(">=? and ").append(
            Radacct.acctstarttime.name()).append("<?");
        where.append(" and ");
        where.append(getSsidTypeFilter(type, null, false));
        if (apDomain != null && !apDomain.isEmpty()) {
            where.append(" and ");
            where.append(DomainUtils.getNestedDomainClause(apDomain, null, Radacct.acctapdomain.name(), true));
        }
        where.append(" and ");
        where.append(DomainUtils.getDomainClause(null, Radacct.domain.name(), 
                RequestInfo.getCurrent().getUserDetails().getDomains(), true));

        // The outer AVG runs over buckets of start hour and calling station, not over single
        // sessions. A client active in three different hours contributes three values, and each
        // session falls wholly into the hour it started in. The doubled percent signs become
        // single ones after String.format, leaving the DATE_FORMAT pattern intact, while the two
        // %s slots take field and the WHERE clause.
        String sql;
        // Only acctsessiontime is capped; any other field is summed without a limit. Example: one
        // client's sessions start at 14:05 lasting 2000 s and at 14:40 lasting 2500 s, giving a
        // sum of 4500, which LEAST reduces to 3600. A single five-hour session starting at 14:05
        // is likewise capped at 3600 in the 14 bucket.
        if(RadiusDBConstants.Radacct.acctsessiontime.name().equals(field))
            sql = String.format("select AVG(a.value) from "
                + "(select DATE_FORMAT(acctstarttime, '%%Y-%%m-%%d %%H') as hour,"
                + " LEAST(SUM(%s), 3600) as value"
                + " from radacct where %s group by hour, callingstationid) a", field, where.toString());
        else
            sql = String.format("select AVG(a.value) from "
                + "(select DATE_FORMAT(acctstarttime, '%%Y-%%m-%%d %%H') as hour,"
                + " SUM(%s) as value"
                + " from radacct where %s group by hour, callingstationid) a", field, where.toString());

        StopWatch time = new StopWatch();
        time.start();
        NbiDoubleValueResponse ret;
        try (Connection con = getRadiusReplicaConnection();
            PreparedStatement ps = con.prepareStatement(sql);) {
            setSqlInfo(con, sql);
            ps.setTimestamp(1, new Timestamp(start.getTime()));
            ps.setTimestamp(2, new Timestamp(stop.getTime()));

            try (ResultSet rs = ps.executeQuery()) {
                double value = 0;
                if (rs.next()) {
                    value = rs.getDouble(1);
                }
                ret = new NbiDoubleValueResponse(value);
            }
        } catch (CyberixException ee) {
            throw ee;
        } catch (SQLException se) {
            Log.db.error("DB error, sql: " + sql, se);
            throw new DBException("radius", se, se.getMessage());
        } catch (Exception e) {
            Log.db.error("System error", e);
            throw new SystemErrorException(e, e.getMessage());
        } finally {
            time.stop();
            Log.db.debug("Finish in %s", time.toString());
        }
        return ret;
    }

    //Session time per day and client is capped at one day in the nested query
    public NbiDoubleValueResponse getAverageUserValuePerDay(Date start, Date stop, String apDomain,
            StatisticCons.ClientType type, String field, String nasIP) throws CyberixException {

        StringBuilder where = new StringBuilder(Radacct.acctstarttime.name()).append(">=? and ").append(
            Radacct.acctstarttime.name()).append("<?");
        where.append(" and ");
        where.append(getSsidTypeFilter(type, null, false));
        if (apDomain != null && !apDomain.isEmpty()) {
            where.append(" and ");
            where.append(DomainUtils.getNestedDomainClause(apDomain, null, Radacct.acctapdomain.name(), true));
        }
        where.append(" and ");
        where.append(DomainUtils.getDomainClause(null, Radacct.domain.name(), 
                RequestInfo.getCurrent().getUserDetails().getDomains(), true));
        // The optional NAS condition is again appended last, making it parameter 3, which matches
        // the binding below.
        if (nasIP != null) {
            where.append(" and ").append(RadiusDBConstants.Radacct.nasipaddress.name()).append(" LIKE ?");
        }        

        String sql;
        // Buckets are calendar days of acctstarttime per calling station, and only session time is
        // capped, at 86400 s. Example: one client with sessions of 50000 s and 40000 s starting on
        // the same day sums to 90000 and is capped to 86400. That bucket then enters the average
        // with equal weight to every other day and client.
        if(RadiusDBConstants.Radacct.acctsessiontime.name().equals(field))
            sql = String.format("select AVG(a.value) from "
                + "(select DATE(acctstarttime) as day,"
                + " LEAST(SUM(%s), 86400) as value"
                + " from radacct where %s group by day, callingstationid) a", field, where.toString());
        else
            sql = String.format("select AVG(a.value) from "
                + "(select DATE(acctstarttime) as day,"
                + " SUM(%s) as value"
                + " from radacct where %s group by day, callingstationid) a", field, where.toString());

        StopWatch time = new StopWatch();
        time.start();
        NbiDoubleValueResponse ret;
        try (Connection con = getRadiusReplicaConnection();
            PreparedStatement ps = con.prepareStatement(sql);) {
            setSqlInfo(con, sql);
            ps.setTimestamp(1, new Timestamp(start.getTime()));
            ps.setTimestamp(2, new Timestamp(stop.getTime()));
            if (nasIP != null) {
                ps.setString(3, CommonUtils.escapeLike(nasIP));
            }            

            try (ResultSet rs = ps.executeQuery()) {
                double value = 0;
                if (rs.next()) {
                    value = rs.getDouble(1);
                }
                ret = new NbiDoubleValueResponse(value);
            }
        } catch (CyberixException ee) {
            throw ee;
        } catch (SQLException se) {
            Log.db.error("DB error, sql: " + sql, se);
            throw new DBException("radius", se, se.getMessage());
        } catch (Exception e) {
            Log.db.error("System error", e);
            throw new SystemErrorException(e, e.getMessage());
        } finally {
            time.stop();
            Log.db.debug("Finish in %s", time.toString());
        }
        return ret;
    }

    /**
     * Totals one radacct column over sessions in the window, with the same filters as the averages
     * and an optional NAS pattern bound as parameter 3. As with the averages, field is formatted
     * into the statement by name.
     */
    public NbiDoubleValueResponse getSummValue(Date start, Date stop, String apDomain,
            StatisticCons.ClientType type, String field, String nasIp) throws CyberixException {
        StringBuilder where = new StringBuilder(Radacct.acctstarttime.name()).append(">=? and ").append(
            Radacct.acctstarttime.name()).append("<?");
        where.append(" and ");
        where.append(getSsidTypeFilter(type, null, false));
        if (apDomain != null && !apDomain.isEmpty()) {
            where.append(" and ");
            where.append(DomainUtils.getNestedDomainClause(apDomain, null, Radacct.acctapdomain.name(), true));
        }
        where.append(" and ");
        where.append(DomainUtils.getDomainClause(null, Radacct.domain.name(), 
                RequestInfo.getCurrent().getUserDetails().getDomains(), true));
        if (nasIp != null) {
            where.append(" and ").append(RadiusDBConstants.Radacct.nasipaddress.name()).append(" LIKE ?");
        }        

        String sql = String.format("select SUM(%s) from radacct where %s", field, where.toString());

        StopWatch time = new StopWatch();
        time.start();
        NbiDoubleValueResponse ret;
        try (Connection con = getRadiusReplicaConnection();
            PreparedStatement ps = con.prepareStatement(sql);) {
            setSqlInfo(con, sql);
            ps.setTimestamp(1, new Timestamp(start.getTime()));
            ps.setTimestamp(2, new Timestamp(stop.getTime()));
            if (nasIp != null) {
                ps.setString(3, CommonUtils.escapeLike(nasIp));
            }            

            try (ResultSet rs = ps.executeQuery()) {
                double value = 0;
                // SUM over no rows is NULL and reads as 0, so an empty window reports 0.
                if (rs.next()) {
                    value = rs.getDouble(1);
                }
                ret = new NbiDoubleValueResponse(value);
            }
        } catch (CyberixException ee) {
            throw ee;
        } catch (SQLException se) {
            Log.db.error("DB error, sql: " + sql, se);
            throw new DBException("radius", se, se.getMessage());
        } catch (Exception e) {
            Log.db.error("System error", e);
            throw new SystemErrorException(e, e.getMessage());
        } finally {
            time.stop();
            Log.db.debug("Finish in %s", time.toString());
        }
        return ret;
    }

    /**
     * Reads the SERVICE row of CHANGE_COUNTERS from the primary pool rather than the replica. It
     * returns null when the row is missing, while a NULL counter comes back as 0 because getInt
     * maps NULL to 0. Only SQLException is translated here; an CyberixException from getConnection
     * passes through as declared.
     */
    public Integer getServicesHash() throws CyberixException {
        Integer result = null;

        try (Connection connection = radiusPool.getConnection();
            Statement statement = connection.createStatement();
            ResultSet set = statement.executeQuery("SELECT counter FROM CHANGE_COUNTERS WHERE table_name='SERVICE'")) {
            if (set.next()) {
                result = set.getInt(1);
            }
        } catch (SQLException ex) {
            Log.l.error("SQL error", ex);
            throw new DBException("radius", ex, "SQL error: ", ex.getMessage());
        }
        return result;
    }

    /**
     * Looks up DomainStorage on each call and prefixes its root name with a dot, so a root named
     * corp gives .corp. If the lookup throws CyberixException, the error is logged and null is
     * returned, so callers must handle null.
     */
    public String getRootDomainWithPoint() {
        String root = null;        
        try {
            root = "." + Northbound.getInstance().getBean(DomainStorage.class).getRootDomainName();
        } catch (CyberixException e) {
            Log.l.error("Error: ", e);
        }

        return root;
    }

    /**
     * The caller owns the returned connection. Every statistic method closes it through
     * try-with-resources, which hands it back to the pool.
     */
    private Connection getRadiusReplicaConnection() throws CyberixException {
        return radiusReplicaPool.getConnection();
    }
}
