/*
 * Reads and writes the radstat table of the radius database. Write methods match rows by username
 * and by userdomain compared with REVERSE of the given domain, so the column holds domain strings
 * reversed. One writer opens its own pooled connection; the others work on a connection supplied
 * by the caller and never close it. Statistics methods build a WHERE clause from the time column
 * picked by onDateActivity, an SSID filter, an optional access-point domain, the current request's
 * user domains and an optional NAS IP, then query a replica connection. Every method times itself
 * with a StopWatch and logs the duration in finally, turning SQLException into DBException and
 * other failures into SystemErrorException.
 */
package org.cyberix.radius.nbi.storage;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import org.apache.commons.lang3.time.StopWatch;
import org.cyberix.radius.nbi.commander.domain.DomainAwareStorage;
import org.cyberix.radius.nbi.db.ConnectionPool;
import org.cyberix.radius.nbi.exception.DBException;
import org.cyberix.radius.nbi.exception.CyberixException;
import org.cyberix.radius.nbi.exception.SystemErrorException;
import org.cyberix.radius.nbi.logger.Log;
import org.cyberix.radius.nbi.object.RadiusNameElement;
import org.cyberix.radius.nbi.object.response.NbiCodeRadiusTimeStatisticResponce;
import org.cyberix.radius.nbi.object.response.NbiRadiusItemGraphArray;
import org.cyberix.radius.nbi.object.response.NbiRadiusItemGraphSingle;
import org.cyberix.radius.nbi.object.response.NbiRadiusStatisticArray;
import org.cyberix.radius.nbi.object.response.NbiRadiusStatisticItemArray;
import org.cyberix.radius.nbi.object.response.StatisticCons;
import org.cyberix.radius.nbi.object.response.statistic.NbiGraphItemResponse;
import org.cyberix.radius.nbi.tools.CommonUtils;
import org.cyberix.radius.nbi.tools.DomainUtils;
import org.cyberix.radius.nbi.tools.RequestInfo;
import org.cyberix.radius.nbi.tools.TimeTools;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Component;

/**
 * Spring creates this bean lazily, on first injection or lookup. setSqlInfo,
 * getRadiusReplicaConnection, getSsidTypeFilter and the Radstat column names come from its
 * supertypes.
 */
@Lazy
@Component
public class RadiusStorage extends CyberixStorage implements DomainAwareStorage, RadiusDBConstants {
    /**
     * Source of the connection that updateDomainAtRadstat opens and closes itself; no other method
     * here draws from it.
     */
    private ConnectionPool radiusPool;

    /**
     * Moves one user's radstat rows from domain to newDomain. Both domains go through REVERSE, so
     * with domain "a.b" the row must hold "b.a", and afterwards it holds the reverse of newDomain.
     * The connection is borrowed from radiusPool and closed by try-with-resources, so this update
     * never runs on a caller's connection.
     */
    public void updateDomainAtRadstat(String name, String domain, String newDomain) throws CyberixException {
        // Declared outside the try so the SQLException handler can log the text; it is still null
        // there only if getConnection failed first.
        String sql = null;
        StopWatch sw = new StopWatch();
        sw.start();
        try (Connection con = radiusPool.getConnection()) {
            sql = "update radstat set userdomain=REVERSE(?) where username=? and userdomain=REVERSE(?)";
            try (PreparedStatement stmt = con.prepareStatement(sql)) {
                setSqlInfo(con, sql);
                stmt.setString(1, newDomain);
                stmt.setString(2, name);
                stmt.setString(3, domain);
                stmt.executeUpdate();
            }
        }
        catch (SQLException e) {
            // SQL failures become DBException tagged "radius" with the driver message; any other
            // exception is wrapped in SystemErrorException.
            Log.db.error("DB error, sql: " + sql, e);
            throw new DBException("radius", e, e.getMessage());
        }
        catch (Exception e) {
            Log.db.error("System error", e);
            throw new SystemErrorException(e, new Object[]{e.getMessage()});
        }
        finally {
            // Runs on success and on every failure path, so the debug duration is logged even when
            // an exception is thrown.
            sw.stop();
            Log.db.debug("Finish in %s", sw.toString());
        }
    }

    /**
     * Deletes the radstat rows for each name and domain pair in a single JDBC batch. The caller
     * owns the connection: only the statement is closed here. An empty list adds no batch entries,
     * a duplicate pair simply matches nothing the second time, and the per-row counts from
     * executeBatch are discarded.
     */
    public void deleteRadstatUser(List<? extends RadiusNameElement> nameElements, Connection connection) throws CyberixException {
        StopWatch sw = new StopWatch();
        sw.start();
        try (PreparedStatement stmt = connection.prepareStatement("delete from radstat where username=? and userdomain=REVERSE(?)")) {
            setSqlInfo(connection, "delete from radstat where username=? and userdomain=REVERSE(?)");
            for (RadiusNameElement nameElement : nameElements) {
                stmt.setString(1, nameElement.getName());
                stmt.setString(2, nameElement.getDomain());
                stmt.addBatch();
            }
            stmt.executeBatch();
        }
        catch (SQLException e) {
            Log.db.error("DB error, sql: delete from radstat where username=? and userdomain=REVERSE(?)", e);
            throw new DBException("radius", e, e.getMessage());
        }
        catch (Exception e) {
            Log.db.error("System error", e);
            throw new SystemErrorException(e, new Object[]{e.getMessage()});
        }
        finally {
            sw.stop();
            Log.db.debug("Finish in %s", sw.toString());
        }
    }

    /**
     * Deletes every radstat row whose user domain is domainName itself or any subdomain of it, and
     * returns the row count reported by executeUpdate. The caller's connection stays open.
     */
    public int deleteRadstatByDomain(String domainName, Connection connection) throws CyberixException {
        StopWatch sw = new StopWatch();
        sw.start();
        try (PreparedStatement prepareStatement = connection.prepareStatement("delete from radstat where userdomain=REVERSE(?) OR userdomain LIKE REVERSE(?)")) {
            setSqlInfo(connection, "delete from radstat where userdomain=REVERSE(?) OR userdomain LIKE REVERSE(?)");
            prepareStatement.setString(1, domainName);
            // The pattern is built before reversal: for "corp.net" the value is "%.corp.net",
            // REVERSE gives "ten.proc.%", which matches the stored form of "wifi.corp.net"
            // ("ten.proc.ifiw") but not "othercorp.net" ("ten.procrehto") because the dot is
            // required. Parameter 1 covers the exact domain.
            prepareStatement.setString(2, "%." + CommonUtils.escapeLike(domainName));

            int res = prepareStatement.executeUpdate();
            return res;
        }
        catch (SQLException e) {
            Log.db.error("DB error, sql: delete from radstat where userdomain=REVERSE(?) OR userdomain LIKE REVERSE(?)", e);
            throw new DBException("radius", e, e.getMessage());
        }
        catch (Exception e) {
            Log.db.error("System error", e);
            throw new SystemErrorException(e, new Object[]{e.getMessage()});
        }
        finally {
            sw.stop();
            Log.db.debug("Finish in %s", sw.toString());
        }
    }

    /**
     * Sets or clears the deactivation flag and deadline for one user and domain, on the caller's
     * connection, which is left open.
     */
    public void deactivateRadstatUser(String username, String domain, boolean isDeactivated, Instant deactivationTime, Connection connection) throws CyberixException {
        StopWatch sw = new StopWatch();
        String sql = null;
        sw.start();
        try (PreparedStatement stmt = connection.prepareStatement("update radstat set deactivated=?, deactivation_until=? where username=? and userdomain=REVERSE(?)")) {
            // Stored as 1 or 0 rather than as a boolean.
            stmt.setInt(1, isDeactivated ? 1 : 0);
            // A null deactivationTime writes NULL into deactivation_until, so passing null clears
            // the deadline.
            stmt.setTimestamp(2, deactivationTime != null ? Timestamp.from(deactivationTime) : null);
            stmt.setString(3, username);
            stmt.setString(4, domain);
            // sql comes from the statement's toString after binding, so what setSqlInfo and the
            // error log receive is whatever the driver renders; if prepareStatement itself throws,
            // the log prints null.
            sql = stmt.toString();
            setSqlInfo(connection, sql);
            stmt.executeUpdate();
        }
        catch (SQLException e) {
            Log.db.error("DB error, sql: " + sql, e);
            throw new DBException("radius", e, e.getMessage());
        }
        catch (Exception e) {
            Log.db.error("System error", e);
            throw new SystemErrorException(e, new Object[]{e.getMessage()});
        }
        finally {
            sw.stop();
            Log.db.debug("Finish in %s", sw.toString());
        }
    }

    /**
     * Gives every listed user the same tariffName in one batch on the caller's connection. An
     * empty list adds no entries, and the results of executeBatch are not checked, so a user
     * without a radstat row just updates nothing.
     */
    public void updateRadstatUserTariffName(List<? extends RadiusNameElement> users, String tariffName, Connection connection) throws CyberixException {
        StopWatch sw = new StopWatch();
        sw.start();
        try (PreparedStatement stmt = connection.prepareStatement("update radstat set tariff_name=? where username=? and userdomain=REVERSE(?)")) {
            setSqlInfo(connection, "update radstat set tariff_name=? where username=? and userdomain=REVERSE(?)");
            for (RadiusNameElement user : users) {
                stmt.setString(1, tariffName);
                stmt.setString(2, user.getName());
                stmt.setString(3, user.getDomain());
                stmt.addBatch();
            }
            stmt.executeBatch();
        }
        catch (SQLException e) {
            Log.db.error("DB error, sql: update radstat set tariff_name=? where username=? and userdomain=REVERSE(?)", e);
            throw new DBException("radius", e, e.getMessage());
        }
        catch (Exception e) {
            Log.db.error("System error", e);
            throw new SystemErrorException(e, new Object[]{e.getMessage()});
        }
        finally {
            sw.stop();
            Log.db.debug("Finish in %s", sw.toString());
        }
    }

    /**
     * Builds a time series of row counts. The range from start to stop is cut into buckets through
     * TimeTools.normalizeInterval with step, one count query runs per bucket on a single prepared
     * statement, and each point is keyed by its bucket start in epoch milliseconds with a null
     * label. If start is not before stop, the response holds an empty array.
     */
    public NbiCodeRadiusTimeStatisticResponce getTotalRadstatUsersTimeStat(
            Date start, Date stop, long step, String apDomain, StatisticCons.ClientType ssidFamily, boolean onDateActivity, String nasIpFilter)
            throws CyberixException {
        Log.db.debug("Start %s, stop %s, step %d, apDomain %s, type %s, update %b, nasIp %s", start, stop, step, apDomain, ssidFamily, onDateActivity, nasIpFilter);
        List<NbiRadiusStatisticItemArray> rrdValues = new ArrayList<>();
        // собираем фильтры для запроса
        StringBuilder sbSql = new StringBuilder();
        // onDateActivity picks which timestamp column the range applies to: last update time or
        // creation time.
        if (onDateActivity) {
            sbSql.append("select count(*) from radstat where user_update_date>=? and user_update_date<?");
        }
        else {
            sbSql.append("select count(*) from radstat where create_date>=? and create_date<?");
        }
        sbSql.append(" and ");
        // The third argument is the negation of onDateActivity. Only the two timestamps and the
        // optional NAS IP are bound later, so the clauses appended here as text must carry no ?
        // markers of their own.
        sbSql.append(getSsidTypeFilter(ssidFamily, null, !onDateActivity));
        // The access-point clause is added only for a non-empty apDomain; null and "" both mean no
        // restriction.
        if (apDomain != null && !apDomain.isEmpty()) {
            sbSql.append(" and ");
            sbSql.append(DomainUtils.getNestedDomainClause(apDomain, null, Radstat.apdomain.name(), true));
        }
        sbSql.append(" and ");
        // Always appended, built from the domains of the current request's user details. This runs
        // outside the try, so an exception here propagates without being wrapped.
        sbSql.append(DomainUtils.getDomainClause(null, Radstat.userdomain.name(), RequestInfo.getCurrent().getUserDetails().getDomains(), true));
        // Parameter 3 exists only when a NAS IP filter is given; the bound value goes through
        // escapeLike and no wildcards are added around it.
        if (nasIpFilter != null) {
            sbSql.append(" and ").append(Radstat.nasipaddress.name()).append(" LIKE ?");
        }

        StopWatch sw = new StopWatch();
        sw.start();
        try (Connection con = getRadiusReplicaConnection();
             PreparedStatement stmt = con.prepareStatement(sbSql.toString())) {
            setSqlInfo(con, sbSql.toString());
            // Each pass ends with start moved to iterationStop, so the loop finishes only if
            // iterationStop ends up later than start. Reassigning start changes the local
            // reference, not the caller's Date.
            while (start.getTime() < stop.getTime()) {
                // Fresh Date handed to normalizeInterval together with start, stop and step;
                // whatever it holds afterwards is used as the exclusive end of this bucket and the
                // start of the next.
                Date iterationStop = new Date();
                TimeTools.normalizeInterval(start, iterationStop, stop, step);
                stmt.setTimestamp(1, new Timestamp(start.getTime()));
                stmt.setTimestamp(2, new Timestamp(iterationStop.getTime()));
                if (nasIpFilter != null) {
                    stmt.setString(3, CommonUtils.escapeLike(nasIpFilter));
                }
                // count(*) returns one row even when nothing matches, so the zero default matters
                // only if no row comes back.
                int authCount = 0;
                try (ResultSet resultSet = stmt.executeQuery()) {
                    if (resultSet.next()) {
                        authCount = resultSet.getInt(1);
                    }
                }
                NbiRadiusItemGraphArray nbiRadiusItemGraphArray = new NbiRadiusItemGraphArray(new NbiRadiusItemGraphSingle[]{
                        new NbiRadiusItemGraphSingle(null, authCount)
                });
                rrdValues.add(new NbiRadiusStatisticItemArray(start.getTime(), nbiRadiusItemGraphArray));
                start = iterationStop;
            }
        }
        catch (CyberixException ee) {
            throw ee;
        }
        catch (SQLException e) {
            Log.db.error("DB error, sql: " + sbSql.toString(), e);
            throw new DBException("radius", e, e.getMessage());
        }
        catch (Exception e) {
            Log.db.error("System error", e);
            throw new SystemErrorException(e, new Object[]{e.getMessage()});
        }
        finally {
            sw.stop();
            Log.db.debug("Finish in %s", sw.toString());
        }

        // Built after the try, so it is reached only when every bucket query succeeded.
        NbiCodeRadiusTimeStatisticResponce nbiCodeRadiusTimeStatisticResponce = new NbiCodeRadiusTimeStatisticResponce();
        nbiCodeRadiusTimeStatisticResponce.setResponse(new NbiRadiusStatisticArray(rrdValues.toArray(new NbiRadiusStatisticItemArray[rrdValues.size()])));
        return nbiCodeRadiusTimeStatisticResponce;
    }


    /**
     * Averages matching rows per calendar day, grouped by day of week. The inner query counts rows
     * per DATE of the chosen column, and the outer query averages those counts per DAYOFWEEK,
     * which in MySQL runs from 1 for Sunday to 7 for Saturday. Days without matching rows produce
     * no inner row, so they do not lower the average. Example: two Mondays with 10 and 20 rows
     * give label "2" with 15.0.
     */
    public NbiGraphItemResponse getAverageRadstatUsersByDayOfWeek(
            Date start, Date stop, String apDomain, StatisticCons.ClientType ssidFamily, boolean onDateActivity, String nasIpFilter)
            throws CyberixException {
        // собираем фильтры для запроса
        StringBuilder sbWhere = new StringBuilder();
        if (onDateActivity) {
            sbWhere.append("user_update_date>=? and user_update_date<?");
        }
        else {
            sbWhere.append("create_date>=? and create_date<?");
        }
        sbWhere.append(" and ");
        sbWhere.append(getSsidTypeFilter(ssidFamily, null, !onDateActivity));
        if (apDomain != null && !apDomain.isEmpty()) {
            sbWhere.append(" and ");
            sbWhere.append(DomainUtils.getNestedDomainClause(apDomain, null, Radstat.apdomain.name(), true));
        }
        sbWhere.append(" and ");
        sbWhere.append(DomainUtils.getDomainClause(null, Radstat.userdomain.name(), RequestInfo.getCurrent().getUserDetails().getDomains(), true));
        if (nasIpFilter != null) {
            sbWhere.append(" and ").append(Radstat.nasipaddress.name()).append(" LIKE ?");
        }

        String sbSql;
        if (onDateActivity) {
            // String.format inserts the WHERE text as an argument, so any % inside it is not
            // parsed as a format specifier.
            sbSql = String.format("select DAYOFWEEK(a.day), AVG(a.updated) FROM " +
                    "(select DATE(user_update_date) as day, count(*) as updated" +
                    " from radstat" +
                    " where %s" +
                    " group by day) as a " +
                    "group by DAYOFWEEK(a.day)", sbWhere.toString());
        }
        else {
            sbSql = String.format("select DAYOFWEEK(a.day), AVG(a.created) FROM " +
                    "(select DATE(create_date) as day, count(*) as created" +
                    " from radstat" +
                    " where %s" +
                    " group by day) as a " +
                    "group by DAYOFWEEK(a.day)", sbWhere.toString());
        }

        StopWatch sw = new StopWatch();
        sw.start();
        try (Connection con = getRadiusReplicaConnection();
             PreparedStatement stmt = con.prepareStatement(sbSql)) {
            setSqlInfo(con, sbSql);
            // The range bounds are parameters 1 and 2 in both query variants, matching the
            // placeholders at the start of sbWhere; the whole range is bound once, with no
            // per-step loop.
            stmt.setTimestamp(1, new Timestamp(start.getTime()));
            stmt.setTimestamp(2, new Timestamp(stop.getTime()));
            if (nasIpFilter != null) {
                stmt.setString(3, CommonUtils.escapeLike(nasIpFilter));
            }
            List<NbiRadiusItemGraphSingle> rrdValues = new ArrayList<>();
            try (ResultSet resultSet = stmt.executeQuery()) {
                while (resultSet.next()) {
                    // The label is the weekday number as text and the value is the average as a
                    // double; weekdays with no data are absent rather than zero.
                    rrdValues.add(
                            new NbiRadiusItemGraphSingle(Integer.toString(resultSet.getInt(1)), resultSet.getDouble(2))
                    );
                }
            }
            return new NbiGraphItemResponse(
                    new NbiRadiusItemGraphArray(rrdValues.toArray(new NbiRadiusItemGraphSingle[rrdValues.size()]))
            );
        }
        catch (CyberixException ee) {
            throw ee;
        }
        catch (SQLException e) {
            Log.db.error("DB error, sql: " + sbSql, e);
            throw new DBException("radius", e, e.getMessage());
        }
        catch (Exception e) {
            Log.db.error("System error", e);
            throw new SystemErrorException(e, new Object[]{e.getMessage()});
        }
        finally {
            sw.stop();
            Log.db.debug("Finish in %s", sw.toString());
        }
    }
    /**
     * Same shape as the weekday average but bucketed by clock hour. The inner query counts rows
     * per date-and-hour string, and the outer query averages those counts per HOUR. Example: three
     * days whose 9 o'clock hour held 4, 6 and 8 rows average to 6.0 for that hour; a day with no
     * rows in that hour is left out of the average.
     */
    public NbiGraphItemResponse getAverageRadstatUsersByHourOfDay(
            Date start, Date stop, String apDomain, StatisticCons.ClientType ssidFamily, boolean onDateActivity, String nasIpFilter)
            throws CyberixException {
        // собираем фильтры для запроса
        StringBuilder sbWhere = new StringBuilder();
        if (onDateActivity) {
            sbWhere.append("user_update_date>=? and user_update_date<?");
        }
        else {
            sbWhere.append("create_date>=? and create_date<?");
        }
        sbWhere.append(" and ");
        sbWhere.append(getSsidTypeFilter(ssidFamily, null, !onDateActivity));
        if (apDomain != null && !apDomain.isEmpty()) {
            sbWhere.append(" and ");
            sbWhere.append(DomainUtils.getNestedDomainClause(apDomain, null, Radstat.apdomain.name(), true));
        }
        sbWhere.append(" and ");
        sbWhere.append(DomainUtils.getDomainClause(null, Radstat.userdomain.name(), RequestInfo.getCurrent().getUserDetails().getDomains(), true));
        if (nasIpFilter != null) {
            sbWhere.append(" and ").append(Radstat.nasipaddress.name()).append(" LIKE ?");
        }

        String sbSql;
        if (onDateActivity) {
            sbSql = String.format("select HOUR(a.hour), AVG(a.updated) FROM " +
                "(select DATE_FORMAT(user_update_date, '%%Y-%%m-%%d %%H') as hour, count(*) as updated" +
                " from radstat" +
                " where %s" +
                " group by hour) as a " +
                "group by HOUR(a.hour)", sbWhere.toString());
        }
        else {
            sbSql = String.format("select HOUR(a.hour), AVG(a.created) FROM " +
                    "(select DATE_FORMAT(create_date, '%%Y-%%m-%%d %%H') as hour, count(*) as created" +
                    " from radstat" +
                    " where %s" +
                    " group by hour) as a " +
                    "group by HOUR(a.hour)", sbWhere.toString());
        }

        StopWatch sw = new StopWatch();
        sw.start();
        try (Connection con = getRadiusReplicaConnection();
             PreparedStatement stmt = con.prepareStatement(sbSql)) {
            setSqlInfo(con, sbSql);
            stmt.setTimestamp(1, new Timestamp(start.getTime()));
            stmt.setTimestamp(2, new Timestamp(stop.getTime()));
            if (nasIpFilter != null) {
                stmt.setString(3, CommonUtils.escapeLike(nasIpFilter));
            }
            List<NbiRadiusItemGraphSingle> rrdValues = new ArrayList<>();
            try (ResultSet resultSet = stmt.executeQuery()) {
                while (resultSet.next()) {
                    // Hours without any matching row are missing from the result rather than
                    // reported as 0.
                    rrdValues.add(
                        new NbiRadiusItemGraphSingle(Integer.toString(resultSet.getInt(1)), resultSet.getDouble(2))
                    );
                }
            }
            return new NbiGraphItemResponse(
                new NbiRadiusItemGraphArray(rrdValues.toArray(new NbiRadiusItemGraphSingle[rrdValues.size()]))
            );
        }
        catch (CyberixException ee) {
            throw ee;
        }
        catch (SQLException e) {
            Log.db.error("DB error, sql: " + sbSql, e);
            throw new DBException("radius", e, e.getMessage());
        }
        catch (Exception e) {
            Log.db.error("System error", e);
            throw new SystemErrorException(e, new Object[]{e.getMessage()});
        }
        finally {
            sw.stop();
            Log.db.debug("Finish in %s", sw.toString());
        }
    }
}
