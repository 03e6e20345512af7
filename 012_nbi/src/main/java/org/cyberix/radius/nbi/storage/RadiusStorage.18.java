/*
 * Answers statistics queries against the radacct accounting table over the RADIUS replica
 * connection. Every public method builds its WHERE clause the same way: an SSID-type condition
 * from getSsidTypeFilter, an optional nested access-point-domain clause, a clause limiting rows to
 * the current request user's domains, and an optional nasipaddress LIKE condition. Each then binds
 * the time bounds as parameters 1 and 2 and the NAS pattern as parameter 3, and times the query
 * with a StopWatch. Failures are mapped the same way: CyberixException passes through, SQLException
 * becomes DBException tagged "radius", and anything else becomes SystemErrorException.
 */
package org.cyberix.radius.nbi.storage;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import org.apache.commons.lang3.time.StopWatch;
import org.cyberix.radius.nbi.commander.domain.DomainAwareStorage;
import org.cyberix.radius.nbi.exception.DBException;
import org.cyberix.radius.nbi.exception.CyberixException;
import org.cyberix.radius.nbi.exception.SystemErrorException;
import org.cyberix.radius.nbi.logger.Log;
import org.cyberix.radius.nbi.object.UserCategory;
import org.cyberix.radius.nbi.object.response.NbiCodeRadiusTimeStatisticResponce;
import org.cyberix.radius.nbi.object.response.NbiRadiusItemGraphArray;
import org.cyberix.radius.nbi.object.response.NbiRadiusItemGraphSingle;
import org.cyberix.radius.nbi.object.response.NbiRadiusStatisticArray;
import org.cyberix.radius.nbi.object.response.NbiRadiusStatisticItemArray;
import org.cyberix.radius.nbi.object.response.StatisticCons;
import org.cyberix.radius.nbi.object.response.statistic.NbiGraphItemResponse;
import org.cyberix.radius.nbi.object.ssid.SsidType;
import org.cyberix.radius.nbi.tools.CommonUtils;
import org.cyberix.radius.nbi.tools.DomainUtils;
import org.cyberix.radius.nbi.tools.RequestInfo;
import org.cyberix.radius.nbi.tools.TimeTools;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Component;

/**
 * Lazily created Spring bean; column names in the generated SQL are the constant names of the
 * Radacct and Radstat enums.
 */
@Component
@Lazy
public class RadiusStorage extends CyberixStorage implements DomainAwareStorage, RadiusDBConstants {

    /**
     * Выборка::Общий статистики по пользователям
     */
    public double getTotalUniqueUsersAtRadacct(final Date startTime, final Date endTime, final String apDomain, StatisticCons.ClientType type, final String nasIp) throws CyberixException {
        // Stays 0 when the query yields no row; the int count is widened to the double return
        // type.
        double uniqueUsers = 0;
        // Counts distinct (username, domain) pairs, so one username in two domains counts twice;
        // the interval is half-open, with the start included and the end excluded.
        StringBuilder sql = new StringBuilder("select count(distinct username, domain) from radacct where acctstarttime>=? and acctstarttime<?");
        sql.append(" and ");
        sql.append(getSsidTypeFilter(type, null, false));
        if (apDomain != null && !apDomain.isEmpty()) {
            sql.append(" and ");
            sql.append(DomainUtils.getNestedDomainClause(apDomain, null, Radacct.acctapdomain.name(), true));
        }
        sql.append(" and ");
        // Always appended, so rows are restricted by the domain column to the domains of the user
        // in the current request; a RequestInfo context must be present for the calling thread.
        sql.append(DomainUtils.getDomainClause(null, Radacct.domain.name(), RequestInfo.getCurrent().getUserDetails().getDomains(), true));
        if (nasIp != null) {
            // Only a null nasIp skips this condition; an empty string still adds it.
            sql.append(" and ").append(Radacct.nasipaddress.name()).append(" LIKE ?");
        }
        StopWatch watch = new StopWatch();
        watch.start();
        // Reads from the replica connection, and setSqlInfo receives the SQL text before the query
        // runs.
        try (Connection conn = getRadiusReplicaConnection();
                PreparedStatement statement = conn.prepareStatement(sql.toString())) {
            setSqlInfo(conn, sql.toString());
            statement.setTimestamp(1, new Timestamp(startTime.getTime()));
            statement.setTimestamp(2, new Timestamp(endTime.getTime()));
            if (nasIp != null) {
                // Index 3 assumes the appended domain and SSID clauses contribute no placeholders
                // of their own; the value passes through CommonUtils.escapeLike before binding.
                statement.setString(3, CommonUtils.escapeLike(nasIp));
            }
            try (ResultSet resultSet = statement.executeQuery()) {
                if (resultSet.next()) {
                    uniqueUsers += resultSet.getInt(1);
                }
            }
        } catch (CyberixException ee) {
            // Rethrown unchanged so the generic Exception branch below does not rewrap it as a
            // system error.
            throw ee;
        } catch (SQLException se) {
            Log.db.error("DB error, sql: " + sql.toString(), se);
            throw new DBException("radius", se, se.getMessage());
        } catch (Exception e) {
            Log.db.error("System error", e);
            throw new SystemErrorException(e, e.getMessage());
        } finally {
            // Runs on success and failure alike, so the elapsed time is logged at debug level even
            // when the query throws.
            watch.stop();
            Log.db.debug("Finish in %s", watch.toString());
        }
        return uniqueUsers;
    }

    /**
     * Выборка::Общий статистики по макам
     */
    public double getUniqueMacsAtRadacct(final Date startTime, final Date endTime, final String apDomain, StatisticCons.ClientType type, final String nasIp) throws CyberixException {
        // Counts distinct callingstationid values, using the same half-open interval and filters
        // as the user count above.
        StringBuilder sql = new StringBuilder("select count(distinct callingstationid) from radacct where acctstarttime>=? and acctstarttime<?");

        sql.append(" and ");
        sql.append(getSsidTypeFilter(type, null, false));
        if (apDomain != null && !apDomain.isEmpty()) {
            sql.append(" and ");
            sql.append(DomainUtils.getNestedDomainClause(apDomain, null, Radacct.acctapdomain.name(), true));
        }
        sql.append(" and ");
        sql.append(DomainUtils.getDomainClause(null, Radacct.domain.name(), RequestInfo.getCurrent().getUserDetails().getDomains(), true));
        if (nasIp != null) {
            sql.append(" and ").append(Radacct.nasipaddress.name()).append(" LIKE ?");
        }
        StopWatch watch = new StopWatch();
        watch.start();
        try (Connection conn = getRadiusReplicaConnection();
                PreparedStatement statement = conn.prepareStatement(sql.toString())) {
            setSqlInfo(conn, sql.toString());
            statement.setTimestamp(1, new Timestamp(startTime.getTime()));
            statement.setTimestamp(2, new Timestamp(endTime.getTime()));
            if (nasIp != null) {
                statement.setString(3, CommonUtils.escapeLike(nasIp));
            }
            try (ResultSet resultSet = statement.executeQuery()) {
                if (resultSet.next()) {
                    return resultSet.getInt(1);
                } else {
                    // An aggregate query without GROUP BY returns one row, so this branch is only
                    // a guard.
                    return 0;
                }
            }
        } catch (CyberixException ee) {
            throw ee;
        } catch (SQLException se) {
            Log.db.error("DB error, sql: " + sql.toString(), se);
            throw new DBException("radius", se, se.getMessage());
        } catch (Exception e) {
            Log.db.error("System error", e);
            throw new SystemErrorException(e, e.getMessage());
        } finally {
            watch.stop();
            Log.db.debug("Finish in %s", watch.toString());
        }
    }

    /**
     * Builds the SSID type condition; any type other than enterprise and equipment is treated as hotspot.
     */
    private String getSsidTypeFilter(StatisticCons.ClientType type, String prefix, boolean radstatNoVoucher) {
        StringBuilder sb = new StringBuilder();
        // A null type throws NullPointerException here; because callers build the filter before
        // their try block, it escapes without being wrapped.
        switch (type) {
            case equipment:
                // Every branch prefixes the column with prefix and a dot when prefix is non-null;
                // for example, enterprise with prefix "r" yields "r.ssidtype=" followed by
                // SsidType.enterprise.getNumber().
                if (prefix != null) {
                    sb.append(prefix).append(".");
                }
                sb.append(Radacct.ssidtype.name());
                sb.append("=").append(SsidType.equipment.getNumber());
                break;
            case enterprise:
                if (prefix != null) {
                    sb.append(prefix).append(".");
                }
                sb.append(Radacct.ssidtype.name());
                sb.append("=").append(SsidType.enterprise.getNumber());
                break;
            default:
                if (prefix != null) {
                    sb.append(prefix).append(".");
                }
                sb.append(Radacct.ssidtype.name());
                sb.append("=").append(SsidType.hotspot.getNumber());
                // Only the default (hotspot) branch honours radstatNoVoucher, requiring the
                // category to be the hotspot or bras name; the parentheses keep this OR from
                // binding with conditions the caller joins with "and". Every caller here passes
                // false.
                if (radstatNoVoucher) {
                    sb.append(" and (");
                    if (prefix != null) {
                        sb.append(prefix).append(".");
                    }
                    sb.append(Radstat.category.name());
                    // Category values are inlined as quoted enum names rather than bound, so the
                    // fragment adds no placeholders to the caller's parameter numbering.
                    sb.append("='").append(UserCategory.hotspot.name()).append("' or ");
                    if (prefix != null) {
                        sb.append(prefix).append(".");
                    }
                    sb.append(Radstat.category.name());
                    sb.append("='").append(UserCategory.bras.name()).append("')");
                }
                break;
        }
        return sb.toString();
    }

    /**
     * Builds a series of distinct-MAC counts from startDate up to stopDate, one point per
     * step-sized interval.
     */
    public NbiCodeRadiusTimeStatisticResponce getTotalOnlineUsersTimeStat(
            Date startDate, Date stopDate, long step, final String apDomain, StatisticCons.ClientType type, final String nasIp) throws CyberixException {
        Log.db.debug("Start %s, stop %s, step %d, apDomain %s, type %s, nasIp %s", startDate, stopDate, step, apDomain, type, nasIp);
        List<NbiRadiusStatisticItemArray> rrdValues = new ArrayList<>();

        // A session counts for an interval when it overlaps it, stopping after the interval start
        // and starting before the interval end; one MAC can therefore appear in several
        // consecutive intervals.
        StringBuilder sql = new StringBuilder("select count(distinct callingstationid) from radacct where acctstoptime>? and acctstarttime<?");
        sql.append(" and ");
        sql.append(getSsidTypeFilter(type, null, false));
        if (apDomain != null && !apDomain.isEmpty()) {
            sql.append(" and ");
            sql.append(DomainUtils.getNestedDomainClause(apDomain, null, Radacct.acctapdomain.name(), true));
        }
        sql.append(" and ");
        sql.append(DomainUtils.getDomainClause(null, Radacct.domain.name(), RequestInfo.getCurrent().getUserDetails().getDomains(), true));
        if (nasIp != null) {
            sql.append(" and ").append(Radacct.nasipaddress.name()).append(" LIKE ?");
        }
        StopWatch watch = new StopWatch();
        watch.start();
        try (Connection conn = getRadiusReplicaConnection();
                PreparedStatement statement = conn.prepareStatement(sql.toString())) {
            // The statement is prepared once, and its parameters are rebound on every pass of the
            // loop.
            setSqlInfo(conn, sql.toString());
            // one query per step-sized interval until the stop date is reached
            while (startDate.getTime() < stopDate.getTime()) {
                // The initial value is only a holder. The loop ends only if normalizeInterval
                // leaves periodStop later than startDate on every pass, because startDate is
                // advanced to periodStop at the bottom of the loop.
                Date periodStop = new Date();
                TimeTools.normalizeInterval(startDate, periodStop, stopDate, step);
                statement.setTimestamp(1, new Timestamp(startDate.getTime()));
                statement.setTimestamp(2, new Timestamp(periodStop.getTime()));
                if (nasIp != null) {
                    // Rebound each pass along with the timestamps, keeping parameter 3 set on the
                    // reused statement.
                    statement.setString(3, CommonUtils.escapeLike(nasIp));
                }
                int count;
                try (ResultSet resultSet = statement.executeQuery()) {
                    if (resultSet.next()) {
                        count = resultSet.getInt(1);
                    } else {
                        count = 0;
                    }
                }
                // One point with a null label per interval; the next line keys it by the
                // interval's start in epoch milliseconds.
                NbiRadiusItemGraphSingle[] array = {new NbiRadiusItemGraphSingle(null, count)};
                rrdValues.add(new NbiRadiusStatisticItemArray(startDate.getTime(), new NbiRadiusItemGraphArray(array)));
                Log.db.debug("Result for %s..%s: %d", startDate, periodStop, count);
                // Reassigns only the local parameter; this line leaves the caller's reference
                // unchanged.
                startDate = periodStop;
            }
        } catch (CyberixException ee) {
            throw ee;
        } catch (SQLException se) {
            Log.db.error("DB error, sql: " + sql.toString(), se);
            throw new DBException("radius", se, se.getMessage());
        } catch (Exception e) {
            Log.db.error("System error", e);
            throw new SystemErrorException(e, e.getMessage());
        } finally {
            watch.stop();
            Log.db.debug("Finish in %s", watch.toString());
        }

        NbiCodeRadiusTimeStatisticResponce responce = new NbiCodeRadiusTimeStatisticResponce();

        // If startDate was not before stopDate, the loop never ran and the response carries an
        // empty array.
        responce.setResponse(new NbiRadiusStatisticArray(rrdValues.toArray(new NbiRadiusStatisticItemArray[rrdValues.size()])));

        return responce;

    }

    /**
     * Returns, for each weekday, the average daily count of distinct MACs over sessions started in
     * the half-open range from startTime to endTime.
     */
    public NbiGraphItemResponse getAverageOnlineUsersByDayOfWeek(Date startTime, Date endTime, final String apDomain, StatisticCons.ClientType type, final String nasIp) throws CyberixException {
        // Kept as a bare condition so String.format can embed it in the inner query below; the
        // placeholder order stays the same as in the other methods.
        StringBuilder where = new StringBuilder("acctstarttime>=? and acctstarttime<?");
        where.append(" and ");
        where.append(getSsidTypeFilter(type, null, false));
        if (apDomain != null && !apDomain.isEmpty()) {
            where.append(" and ");
            where.append(DomainUtils.getNestedDomainClause(apDomain, null, Radacct.acctapdomain.name(), true));
        }
        where.append(" and ");
        where.append(DomainUtils.getDomainClause(null, Radacct.domain.name(), RequestInfo.getCurrent().getUserDetails().getDomains(), true));
        if (nasIp != null) {
            where.append(" and ").append(Radacct.nasipaddress.name()).append(" LIKE ?");
        }
        // The inner query counts distinct MACs per calendar date of acctstarttime, and the outer
        // query averages those daily counts per weekday. Days without sessions produce no inner
        // row, so they neither lower the average nor appear. Example: two Mondays with 10 and 20
        // MACs give one row with DAYOFWEEK 2 (MySQL numbers Sunday as 1) and an average of 15.0.
        String sql = String.format("select DAYOFWEEK(a.day), AVG(a.online) FROM (select DATE(acctstarttime) as day, count(distinct callingstationid) as online from radacct where %s group by day) as a group by DAYOFWEEK(a.day)", where.toString());
        StopWatch watch = new StopWatch();
        watch.start();
        try (Connection conn = getRadiusReplicaConnection();
                PreparedStatement statement = conn.prepareStatement(sql)) {
            setSqlInfo(conn, sql);
            statement.setTimestamp(1, new Timestamp(startTime.getTime()));
            statement.setTimestamp(2, new Timestamp(endTime.getTime()));
            if (nasIp != null) {
                statement.setString(3, CommonUtils.escapeLike(nasIp));
            }
            List<NbiRadiusItemGraphSingle> list = new ArrayList<>();
            try (ResultSet resultSet = statement.executeQuery()) {
                while (resultSet.next()) {
                    // The weekday number becomes the point's label as a string, such as "2", and
                    // the average becomes its value; rows arrive in no guaranteed order because
                    // the query has no ORDER BY.
                    NbiRadiusItemGraphSingle single = new NbiRadiusItemGraphSingle(Integer.toString(resultSet.getInt(1)), resultSet.getDouble(2));
                    list.add(single);
                }
            }
            NbiRadiusItemGraphArray itemGraphArray = new NbiRadiusItemGraphArray(list.toArray(new NbiRadiusItemGraphSingle[list.size()]));
            return new NbiGraphItemResponse(itemGraphArray);
        } catch (CyberixException ee) {
            throw ee;
        } catch (SQLException se) {
            Log.db.error("DB error, sql: " + sql, se);
            throw new DBException("radius", se, se.getMessage());
        } catch (Exception e) {
            Log.db.error("System error", e);
            throw new SystemErrorException(e, e.getMessage());
        } finally {
            // Stops the watch whether the query returned or threw, so timing is always logged.
            watch.stop();
            Log.db.debug("Finish in %s", watch.toString());
        }
    }
}
