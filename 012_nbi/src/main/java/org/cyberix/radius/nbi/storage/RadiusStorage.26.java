/*
 * Computes user-return statistics from session rows in the radacct table, read over the replica
 * connection. Each method builds the same filter: the time window, the SSID type, an optional
 * access-point domain subtree, and the caller's allowed domains from RequestInfo. It then groups a
 * user's sessions into visits by slotting acctstarttime into returnPeriodS-second buckets. Most
 * methods then ask radstat whether the user was created at least one period before a visit to
 * decide whether that visit is a return. Results are counted per access-point domain, averaged per
 * day, or summed, and all four methods share the same error mapping and timing log while keeping
 * no state between calls.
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
import java.util.concurrent.atomic.AtomicLong;
import java.util.stream.Collectors;
import org.apache.commons.lang3.time.StopWatch;
import org.cyberix.radius.nbi.commander.domain.DomainAwareStorage;
import org.cyberix.radius.nbi.exception.DBException;
import org.cyberix.radius.nbi.exception.CyberixException;
import org.cyberix.radius.nbi.exception.SystemErrorException;
import org.cyberix.radius.nbi.logger.Log;
import org.cyberix.radius.nbi.object.response.NbiRadiusItemGraphArray;
import org.cyberix.radius.nbi.object.response.NbiRadiusItemGraphSingle;
import org.cyberix.radius.nbi.object.response.StatisticCons;
import org.cyberix.radius.nbi.object.response.statistic.NbiDoubleValueResponse;
import org.cyberix.radius.nbi.object.response.statistic.NbiGraphItemResponse;
import org.cyberix.radius.nbi.object.statistics.MapCounter;
import org.cyberix.radius.nbi.object.statistics.UserReturnEntry;
import org.cyberix.radius.nbi.tools.DomainUtils;
import org.cyberix.radius.nbi.tools.RequestInfo;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Component;

/**
 * Spring creates this bean lazily, on first injection or lookup rather than at context start-up.
 * getRadiusReplicaConnection and getSsidTypeFilter are not defined here and come from the
 * supertypes; every query in this class only reads.
 */
@Component
@Lazy
public class RadiusStorage extends CyberixStorage implements DomainAwareStorage, RadiusDBConstants {
    
    /**
     * Counts return visits per access-point domain and returns them as graph items, highest count
     * first. A visit is one group of (username, domain, period bucket) keyed by
     * REVERSE(acctapdomain), and it counts only when radstat shows the user was created at least
     * returnPeriodS seconds before the visit's first session.
     */
    public NbiGraphItemResponse getTopTotalUserReturnByApdomain(Date startTime,
                                                                Date endTime,
                                                                String apDomain, StatisticCons.ClientType type,
                                                                long returnPeriodS) throws CyberixException {

        Log.db.debug("Start %s, stop %s, apDomain %s, type %s",
                startTime, endTime, apDomain, type);

        // Placeholders 1 and 2 are the window bounds, and the window is half-open, so a session
        // that starts exactly at endTime is left out.
        StringBuilder where = new StringBuilder("acctstarttime>=? and acctstarttime<?");

        where.append(" and ").append(getSsidTypeFilter(type, null, false));

        // A null or empty apDomain skips the access-point filter and includes every access point,
        // but the domain clause below is always added, so rows stay limited to the caller's
        // domains.
        if (apDomain != null && !apDomain.isEmpty())
            where.append(" and ").append(DomainUtils
                    .getNestedDomainClause(apDomain, null, Radacct.acctapdomain.name(), true));

        where.append(" and ").append(DomainUtils
                .getDomainClause(null, Radacct.domain.name(), 
                        RequestInfo.getCurrent().getUserDetails().getDomains(), true));

        // ROUND instead of a floor puts bucket edges at half periods. With returnPeriodS 3600,
        // bucket k covers Unix times from (k-0.5)*3600 to (k+0.5)*3600, so sessions at 10:20 and
        // 10:40 UTC become two visits because the edge falls at 10:30.
        String sqlList = String.format("select username, domain," +
                " MIN(acctstarttime), REVERSE(acctapdomain)" +
                " from radacct" +
                " where %s" +
                " group by username, domain, ROUND(UNIX_TIMESTAMP(acctstarttime)/?,0)",
                where.toString());

        StopWatch watch = new StopWatch();
        watch.start();

        try (Connection connection = getRadiusReplicaConnection();
             PreparedStatement listPs = connection.prepareStatement(sqlList);
             PreparedStatement existPs = connection.prepareStatement("select 1 from radstat" +
                     " where username=? and userdomain=?" + 
                     " and TIME_TO_SEC(TIMEDIFF(?, create_date))>=?" +
                     " limit 1")
        ) {

            listPs.setTimestamp(1, new Timestamp(startTime.getTime()));
            listPs.setTimestamp(2, new Timestamp(endTime.getTime()));
            // Index 3 binds the group-by divisor, which holds only while the appended filter
            // clauses add no placeholders of their own; otherwise every index after 2 shifts.
            listPs.setLong(3, returnPeriodS);

            ArrayList<UserReturnEntry> listUser = new ArrayList<>();

            // The list query is read fully into memory and its result set is closed before any
            // radstat probe runs on the same connection.
            try (ResultSet resultSet = listPs.executeQuery();) {
                while (resultSet.next()) {
                    UserReturnEntry entry = new UserReturnEntry(resultSet.getString(1), resultSet.getString(2),
                            resultSet.getTimestamp(3));
                    entry.setStrid(resultSet.getString(4));
                    listUser.add(entry);
                }
            }
                
            // A key appears only when a visit is confirmed as a return, so domains with no returns
            // are absent from the graph.
            MapCounter<String> ssidReturn = new MapCounter<>();

            for (UserReturnEntry entry : listUser) {
                // The probe statement is prepared once and re-bound for each entry, so one query
                // runs per visit and the cost grows linearly with the number of visits.
                existPs.setString(1, entry.getUsername());
                existPs.setString(2, entry.getDomain());
                // Example with returnPeriodS 86400: a visit at noon with a radstat create_date two
                // days earlier gives 172800 seconds, which passes, while a user created that
                // morning gives 10800 and the visit is not counted.
                existPs.setTimestamp(3, entry.getTime());
                existPs.setLong(4, returnPeriodS);

                try (ResultSet resultSet = existPs.executeQuery();) {
                    if (resultSet.next()) {
                        ssidReturn.append(entry.getStrid(), 1L);
                    }
                }
            }

            // Comparing p2 to p1 sorts the counts in descending order, and an empty counter
            // produces an empty array rather than an error.
            List<NbiRadiusItemGraphSingle> list = ssidReturn.getMap().entrySet().stream()
                    .sorted((p1,p2) -> Long.compare(p2.getValue().get(), p1.getValue().get()))
                    .map(p -> new NbiRadiusItemGraphSingle(p.getKey(), ((AtomicLong) p.getValue()).doubleValue()))
                    .collect(Collectors.toList());

            return new NbiGraphItemResponse(new NbiRadiusItemGraphArray(
                    list.toArray(new NbiRadiusItemGraphSingle[list.size()])));
        } catch (CyberixException ee) {
            throw ee;
        } catch (SQLException se) {
            Log.db.error("DB error: ", se);
            throw new DBException("radius",se, se.getMessage());
        } catch (Exception e) {
            Log.db.error("System error", e);
            throw new SystemErrorException(e, e.getMessage());
        } finally {
            // Runs on both success and failure, so every call logs its elapsed time.
            watch.stop();
            Log.db.debug("Finish in %s", watch.toString());
        }
    }

    /**
     * Averages return visits over calendar days. It uses the same visit and probe logic as
     * getTopTotalUserReturnByApdomain, but each visit is keyed by the date of its first session
     * and the result comes from MapCounter.average over those day keys.
     */
    public NbiDoubleValueResponse getAverageUserReturnPerDay(Date startTime,
                                                             Date endTime,
                                                             String apDomain, StatisticCons.ClientType type,
                                                             long returnPeriodS) throws CyberixException {

        Log.db.debug("Start %s, stop %s, apDomain %s, type %s",
                startTime, endTime, apDomain, type);

        StringBuilder where = new StringBuilder("acctstarttime>=? and acctstarttime<?");

        where.append(" and ").append(getSsidTypeFilter(type, null, false));

        if (apDomain != null && !apDomain.isEmpty())
            where.append(" and ").append(DomainUtils
                    .getNestedDomainClause(apDomain, null, Radacct.acctapdomain.name(), true));

        where.append(" and ").append(DomainUtils
                .getDomainClause(null, Radacct.domain.name(), 
                        RequestInfo.getCurrent().getUserDetails().getDomains(), true));

        // DATE(MIN(acctstarttime)) files each visit under the day its earliest session starts, so
        // a bucket that spans midnight counts toward the earlier day.
        String sqlList = String.format("select username, domain," +
                        " MIN(acctstarttime), DATE(MIN(acctstarttime))" +
                        " from radacct" +
                        " where %s" +
                        " group by username, domain, ROUND(UNIX_TIMESTAMP(acctstarttime)/?,0)",
                where.toString());

        StopWatch watch = new StopWatch();
        watch.start();

        try (Connection connection = getRadiusReplicaConnection();
             PreparedStatement listPs = connection.prepareStatement(sqlList);
             PreparedStatement existPs = connection.prepareStatement("select 1 from radstat" +
                     " where username=? and userdomain=?" + 
                     " and TIME_TO_SEC(TIMEDIFF(?, create_date))>=?" +
                     " limit 1")
        ) {

            listPs.setTimestamp(1, new Timestamp(startTime.getTime()));
            listPs.setTimestamp(2, new Timestamp(endTime.getTime()));
            // Binding follows the same order as in getTopTotalUserReturnByApdomain, with the
            // window first and the bucket divisor third.
            listPs.setLong(3, returnPeriodS);

            ArrayList<UserReturnEntry> listUser = new ArrayList<>();

            try (ResultSet resultSet = listPs.executeQuery();) {
                while (resultSet.next()) {
                    UserReturnEntry entry = new UserReturnEntry(resultSet.getString(1), resultSet.getString(2),
                            resultSet.getTimestamp(3));
                    entry.setStrid(resultSet.getString(4));
                    listUser.add(entry);
                }
            }
                
            // A day with no confirmed return never gets a key, so it never enters the average.
            MapCounter<String> dayReturn = new MapCounter<>();

            for (UserReturnEntry entry : listUser) {
                existPs.setString(1, entry.getUsername());
                existPs.setString(2, entry.getDomain());
                existPs.setTimestamp(3, entry.getTime());
                existPs.setLong(4, returnPeriodS);

                try (ResultSet resultSet = existPs.executeQuery();) {
                    if (resultSet.next()) {
                        dayReturn.append(entry.getStrid(), 1L);
                    }
                }
            }

            return new NbiDoubleValueResponse(dayReturn.average());

        } catch (CyberixException ee) {
            throw ee;
        } catch (SQLException se) {
            Log.db.error("DB error: ", se);
            throw new DBException("radius",se, se.getMessage());
        } catch (Exception e) {
            Log.db.error("System error", e);
            throw new SystemErrorException(e, e.getMessage());
        } finally {
            watch.stop();
            Log.db.debug("Finish in %s", watch.toString());
        }
    }

    /**
     * Counts every visit in the window without probing radstat, so the total includes first-time
     * visits as well as returns.
     */
    public NbiDoubleValueResponse getTotalUserMaybeReturn(Date startTime,
                                                          Date endTime,
                                                          String apDomain, StatisticCons.ClientType type,
                                                          long returnPeriodS) throws CyberixException {

        Log.db.debug("Start %s, stop %s, apDomain %s, type %s",
                startTime, endTime, apDomain, type);

        StringBuilder where = new StringBuilder("acctstarttime>=? and acctstarttime<?");

        where.append(" and ").append(getSsidTypeFilter(type, null, false));

        if (apDomain != null && !apDomain.isEmpty())
            where.append(" and ").append(DomainUtils
                    .getNestedDomainClause(apDomain, null, Radacct.acctapdomain.name(), true));

        where.append(" and ").append(DomainUtils
                .getDomainClause(null, Radacct.domain.name(), 
                        RequestInfo.getCurrent().getUserDetails().getDomains(), true));

        // The period placeholder sits in the select list ahead of the where clause, so it binds
        // first at index 1 and the window bounds move to 2 and 3. COUNT(DISTINCT ...) over the
        // three values counts distinct (username, domain, bucket) visits.
        String sqlList = String.format("select count(distinct username, domain," +
                " ROUND(UNIX_TIMESTAMP(acctstarttime)/?,0)) from radacct where %s",
                where.toString());

        StopWatch watch = new StopWatch();
        watch.start();

        try (Connection connection = getRadiusReplicaConnection();
             PreparedStatement listPs = connection.prepareStatement(sqlList)
        ) {

            listPs.setLong(1, returnPeriodS);
            listPs.setTimestamp(2, new Timestamp(startTime.getTime()));
            listPs.setTimestamp(3, new Timestamp(endTime.getTime()));

            try (ResultSet resultSet = listPs.executeQuery();) {
                // An aggregate query with no GROUP BY returns one row, so the 0 default only
                // guards against an empty result; the count is read as a double to fit the
                // response type.
                double total = 0;
                if (resultSet.next()) {
                    total = resultSet.getDouble(1);
                }
                return new NbiDoubleValueResponse(total);
            }

        } catch (CyberixException ee) {
            throw ee;
        } catch (SQLException se) {
            Log.db.error("DB error: ", se);
            throw new DBException("radius",se, se.getMessage());
        } catch (Exception e) {
            Log.db.error("System error", e);
            throw new SystemErrorException(e, e.getMessage());
        } finally {
            watch.stop();
            Log.db.debug("Finish in %s", watch.toString());
        }
    }

    /**
     * Sums return visits per user. Each user's sessions in the window shrink to a first start time
     * and a count of distinct period buckets, and one radstat probe per user decides whether the
     * first bucket also counts.
     */
    public NbiDoubleValueResponse getTotalUserReturn(Date startTime,
                                                     Date endTime,
                                                     String apDomain, StatisticCons.ClientType type,
                                                     long returnPeriodS) throws CyberixException {

        Log.db.debug("Start %s, stop %s, apDomain %s, type %s",
                startTime, endTime, apDomain, type);

        StringBuilder where = new StringBuilder("acctstarttime>=? and acctstarttime<?");

        where.append(" and ").append(getSsidTypeFilter(type, null, false));

        if (apDomain != null && !apDomain.isEmpty())
            where.append(" and ").append(DomainUtils
                    .getNestedDomainClause(apDomain, null, Radacct.acctapdomain.name(), true));

        where.append(" and ").append(DomainUtils
                .getDomainClause(null, Radacct.domain.name(), 
                        RequestInfo.getCurrent().getUserDetails().getDomains(), true));

        // Grouping by user alone makes MIN(acctstarttime) the user's first session in the window,
        // and the distinct bucket count is that user's number of visits.
        String sqlList = String.format("select username, domain," +
                        " MIN(acctstarttime), count(distinct username, domain," +
                        " ROUND(UNIX_TIMESTAMP(acctstarttime)/?,0))" +
                        " from radacct" +
                        " where %s" +
                        " group by username, domain",
                where.toString());

        StopWatch watch = new StopWatch();
        watch.start();

        try (Connection connection = getRadiusReplicaConnection();
             PreparedStatement listPs = connection.prepareStatement(sqlList);
             PreparedStatement existPs = connection.prepareStatement("select 1 from radstat" +
                     " where username=? and userdomain=?" + 
                     " and TIME_TO_SEC(TIMEDIFF(?, create_date))>=?" +
                     " limit 1")
        ) {

            // As in getTotalUserMaybeReturn, the period placeholder in the select list is bound
            // first.
            listPs.setLong(1, returnPeriodS);
            listPs.setTimestamp(2, new Timestamp(startTime.getTime()));
            listPs.setTimestamp(3, new Timestamp(endTime.getTime()));

            ArrayList<UserReturnEntry> listUser = new ArrayList<>();

            try (ResultSet resultSet = listPs.executeQuery();) {
                while (resultSet.next()) {
                    UserReturnEntry entry = new UserReturnEntry(resultSet.getString(1), resultSet.getString(2),
                            resultSet.getTimestamp(3));
                    entry.setCount(resultSet.getInt(4));
                    listUser.add(entry);
                }
            }
                
            // A running total across users that stays 0 when the window has no sessions.
            double ssidReturn = 0;

            for (UserReturnEntry entry : listUser) {
                existPs.setString(1, entry.getUsername());
                existPs.setString(2, entry.getDomain());
                existPs.setTimestamp(3, entry.getTime());
                existPs.setLong(4, returnPeriodS);

                // Example: a user with 3 visits whose radstat record is older than one period adds
                // 3, while a user without such a record adds 2, since the first visit is taken as
                // the first ever.
                try (ResultSet resultSet = existPs.executeQuery();) {
                    // the first session counts as a return only if the user was seen earlier
                    ssidReturn += resultSet.next() ? entry.getCount() : entry.getCount()-1;
                }
            }

            return new NbiDoubleValueResponse(ssidReturn);

        } catch (CyberixException ee) {
            throw ee;
        } catch (SQLException se) {
            Log.db.error("DB error: ", se);
            throw new DBException("radius",se, se.getMessage());
        } catch (Exception e) {
            Log.db.error("System error", e);
            throw new SystemErrorException(e, e.getMessage());
        } finally {
            watch.stop();
            Log.db.debug("Finish in %s", watch.toString());
        }
    }
}
