/*
 * Computes user-return statistics for graphs from RADIUS accounting sessions in the radacct table
 * of a replica database. Each method builds a WHERE clause from a time window, an SSID client-type
 * filter, an optional nested AP-domain filter and the current user's domains. It groups sessions
 * per user and domain into buckets of returnPeriodS seconds. Then, for each bucket's first
 * session, it asks radstat whether that user has a record created at least returnPeriodS seconds
 * earlier. The matches are tallied into MapCounter or RepeatCounter objects and turned into
 * label/value graph points.
 */
package org.cyberix.radius.nbi.storage;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.TreeMap;
import org.apache.commons.lang3.time.StopWatch;
import org.cyberix.radius.nbi.commander.domain.DomainAwareStorage;
import org.cyberix.radius.nbi.exception.DBException;
import org.cyberix.radius.nbi.exception.CyberixException;
import org.cyberix.radius.nbi.exception.SystemErrorException;
import org.cyberix.radius.nbi.logger.Log;
import org.cyberix.radius.nbi.object.response.NbiRadiusItemGraphArray;
import org.cyberix.radius.nbi.object.response.NbiRadiusItemGraphSingle;
import org.cyberix.radius.nbi.object.response.StatisticCons;
import org.cyberix.radius.nbi.object.response.statistic.NbiGraphItemResponse;
import org.cyberix.radius.nbi.object.statistics.MapCounter;
import org.cyberix.radius.nbi.object.statistics.RepeatCounter;
import org.cyberix.radius.nbi.object.statistics.UserReturnEntry;
import org.cyberix.radius.nbi.tools.DomainUtils;
import org.cyberix.radius.nbi.tools.RequestInfo;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Component;

@Component
@Lazy
public class RadiusStorage extends CyberixStorage implements DomainAwareStorage, RadiusDBConstants {
    /**
     * Thresholds handed unchanged to RepeatCounter in getUserReturnCountStat, listed in descending
     * order.
     */
    private static final int[] ret_steps =
        new int[]{21, 11,  6,  4,  3,  2,  1};

    /**
     * Averages returns per day of week, where a return is a bucket whose first session has an
     * older radstat record. Points are keyed by MySQL DAYOFWEEK, which runs 1 (Sunday) to 7. Days
     * with no returns produce no point.
     */
    public NbiGraphItemResponse getAverageUserReturnByDayOfWeek(Date startTime, Date endTime, String apDomain,
                                                                StatisticCons.ClientType type, long returnPeriodS) throws CyberixException {
        Log.db.debug("Start %s, stop %s, apDomain %s, type %s", startTime, endTime, apDomain, type);
        // The two time placeholders come first in the WHERE text, so they are bound as parameters
        // 1 and 2.
        StringBuilder where = new StringBuilder("acctstarttime>=? and acctstarttime<?");

        where.append(" and ").append(getSsidTypeFilter(type, null, false));

        // A null or empty apDomain skips only the AP filter. The user-domain restriction below is
        // always appended, taken from the current request's user details.
        if(apDomain!=null && !apDomain.isEmpty())
            where.append(" and ").append(DomainUtils.getNestedDomainClause(apDomain, null, Radacct.acctapdomain.name(), true));

        where.append(" and ")
                .append(DomainUtils.getDomainClause(null, Radacct.domain.name(),
                        RequestInfo.getCurrent().getUserDetails().getDomains(), true));

        // ROUND, not FLOOR, sets the bucket. With returnPeriodS=86400, a session at 10.001 days
        // since the epoch goes to bucket 10 and one at 10.58 days goes to bucket 11. MIN picks
        // each bucket's first session, and DATE of it becomes the per-date key.
        String sqlList = String.format("select username, domain, MIN(acctstarttime), DAYOFWEEK(MIN(acctstarttime)), DATE(MIN(acctstarttime))" +
                " from radacct where %s group by username, domain, ROUND(UNIX_TIMESTAMP(acctstarttime)/?,0)", where.toString());

        StopWatch watch = new StopWatch();
        watch.start();

        // Both statements share one replica connection. existSt checks whether TIMEDIFF(entry
        // time, create_date) is at least returnPeriodS. With 3600, an entry at 12:00 and a record
        // from 10:30 give 5400 seconds, which counts as a return.
        try (Connection conn = getRadiusReplicaConnection();
             PreparedStatement listSt = conn.prepareStatement(sqlList);
             PreparedStatement existSt = conn.prepareStatement("select 1 from radstat where username=? and userdomain=? and TIME_TO_SEC(TIMEDIFF(?, create_date))>=? limit 1");
        ) {

            // The period placeholder sits in GROUP BY after the WHERE text, so it is bound third.
            listSt.setTimestamp(1, new Timestamp(startTime.getTime()));
            listSt.setTimestamp(2, new Timestamp(endTime.getTime()));
            listSt.setLong(3, returnPeriodS);

            // All rows are collected and the list result set is closed before any existSt lookup
            // runs on the same connection.
            ArrayList<UserReturnEntry> entries = new ArrayList<>();
            try (ResultSet rs = listSt.executeQuery()) {
                while (rs.next()) {
                    UserReturnEntry entry = new UserReturnEntry(rs.getString(1), rs.getString(2),
                            rs.getTimestamp(3));
                    entry.setIntid(rs.getInt(4));
                    entry.setStrid(rs.getString(5));
                    entries.add(entry);
                }
            }
            // TreeMap keeps keys ascending, so graph points come out ordered by day number.
            TreeMap<Integer, MapCounter> counters = new TreeMap<>();
            for(UserReturnEntry entry : entries) {
                existSt.setString(1, entry.getUsername());
                existSt.setString(2, entry.getDomain());
                existSt.setTimestamp(3, entry.getTime());
                existSt.setLong(4, returnPeriodS);
                try (ResultSet rs = existSt.executeQuery()) {
                    // Any matching radstat row is enough, because the query stops after one row.
                    // Each return adds 1 under the entry's date string inside its day-of-week
                    // counter.
                    if( rs.next()) {
                        // возврат
                        if(counters.containsKey(entry.getIntid()))
                            counters.get(entry.getIntid()).append(entry.getStrid(), (long)1);
                        else
                            counters.put(entry.getIntid(), new MapCounter().append(entry.getStrid(), (long) 1));
                    }
                }
            }
            ArrayList<NbiRadiusItemGraphSingle> list = new ArrayList<>();

            // Each key's MapCounter is reduced with average(), and its double value becomes the
            // point value for that key's label.
            counters.keySet().forEach(key -> {
                MapCounter mapCounter = counters.get(key);
                list.add(new NbiRadiusItemGraphSingle(Integer.toString(key), mapCounter.average().doubleValue()));
            });

            return new NbiGraphItemResponse(new NbiRadiusItemGraphArray(list.toArray(new NbiRadiusItemGraphSingle[list.size()])));

        } catch (CyberixException ee) {
            // Already-domain exceptions are rethrown as-is so the generic catch below does not
            // wrap them again.
            throw ee;
        } catch (SQLException se) {
            // SQL failures are logged and reported as DBException tagged "radius". Every other
            // exception becomes SystemErrorException.
            Log.db.error("DB error: ", se);
            throw new DBException("radius" , se, se.getMessage());
        } catch (Exception e) {
            Log.db.error("System error", e);
            throw new SystemErrorException(e, e.getMessage());
        } finally {
            // Runs on success and on every failure path, so the elapsed time is always logged.
            watch.stop();
            Log.db.debug("Finish in %s", watch.toString());
        }
    }

    /**
     * Средняя доля возврата абанентов за период (час из которого возвращались)
     */
    public NbiGraphItemResponse getAverageUserReturnByHourOfDay(Date startTime, Date endTime, String apDomain,
                                                                StatisticCons.ClientType type, long returnPeriodS) throws CyberixException {
        Log.db.debug("Start %s, stop %s, apDomain %s, type %s", startTime, endTime, apDomain, type);
        // Same filtering as the day-of-week method, and the same parameter order: the start and
        // end bounds first, then the period.
        StringBuilder where = new StringBuilder("acctstarttime>=? and acctstarttime<?");

        where.append(" and ").append(getSsidTypeFilter(type, null, false));

        if(apDomain!=null && !apDomain.isEmpty())
            where.append(" and ").append(DomainUtils.getNestedDomainClause(apDomain, null, Radacct.acctapdomain.name(), true));

        where.append(" and ")
                .append(DomainUtils.getDomainClause(null, Radacct.domain.name(),
                        RequestInfo.getCurrent().getUserDetails().getDomains(), true));

        // у нас запрос по сессиям, но нам приходится находить первую в рамках каждого периода
        String sqlList = String.format("select username, domain, MIN(acctstarttime) AS a, HOUR(MIN(acctstarttime))," +
                " DATE_FORMAT(MIN(acctstarttime), '%%Y-%%m-%%d %%H') from radacct where %s group by username, domain, ROUND(UNIX_TIMESTAMP(acctstarttime)/?,0)", where.toString());

        // The SQL builds its per-date-hour key with DATE_FORMAT, and the %% escapes survive
        // String.format as single % signs. HOUR gives the graph key, 0 to 23.
        StopWatch watch = new StopWatch();
        watch.start();

        try (Connection conn = getRadiusReplicaConnection();
             PreparedStatement listSt = conn.prepareStatement(sqlList);
             PreparedStatement existSt = conn.prepareStatement("select 1 from radstat where username=? and userdomain=? and TIME_TO_SEC(TIMEDIFF(?, create_date))>=? limit 1");
         ) {

            // Bound exactly as in the day-of-week method, because the period placeholder again
            // follows the WHERE clause.
            listSt.setTimestamp(1, new Timestamp(startTime.getTime()));
            listSt.setTimestamp(2, new Timestamp(endTime.getTime()));
            listSt.setLong(3, returnPeriodS);

            ArrayList<UserReturnEntry> entries = new ArrayList<>();
            try (ResultSet rs = listSt.executeQuery()) {
                while (rs.next()) {
                    UserReturnEntry entry = new UserReturnEntry(rs.getString(1), rs.getString(2),
                            rs.getTimestamp(3));
                    entry.setIntid(rs.getInt(4));
                    entry.setStrid(rs.getString(5));
                    entries.add(entry);
                }
            }
            // Keyed by hour. Within an hour the MapCounter tallies returns per distinct date-hour
            // string, so the same hour on different days is counted separately before averaging.
            TreeMap<Integer, MapCounter> counters = new TreeMap<>();
            for(UserReturnEntry entry : entries) {
                existSt.setString(1, entry.getUsername());
                existSt.setString(2, entry.getDomain());
                existSt.setTimestamp(3, entry.getTime());
                existSt.setLong(4, returnPeriodS);
                try (ResultSet rs = existSt.executeQuery()) {
                    if( rs.next()) {
                        // возврат
                        if(counters.containsKey(entry.getIntid()))
                            counters.get(entry.getIntid()).append(entry.getStrid(), (long)1);
                        else
                            counters.put(entry.getIntid(), new MapCounter().append(entry.getStrid(), (long) 1));
                    }
                }
            }
            ArrayList<NbiRadiusItemGraphSingle> list = new ArrayList<>();

            // Hours with no matched return are absent from the result rather than reported as
            // zero.
            counters.keySet().forEach(key -> {
                MapCounter mapCounter = counters.get(key);
                list.add(new NbiRadiusItemGraphSingle(Integer.toString(key), mapCounter.average().doubleValue()));
            });

            return new NbiGraphItemResponse(new NbiRadiusItemGraphArray(list.toArray(new NbiRadiusItemGraphSingle[list.size()])));

        } catch (CyberixException ee) {
            throw ee;
        } catch (SQLException se) {
            Log.db.error("DB error: ", se);
            throw new DBException("radius" , se, se.getMessage());
        } catch (Exception e) {
            Log.db.error("System error", e);
            throw new SystemErrorException(e, e.getMessage());
        } finally {
            watch.stop();
            Log.db.debug("Finish in %s", watch.toString());
        }
    }

    /**
     * возврат или повторное возвращение абанентов за период
     */
    public NbiGraphItemResponse getUserReturnCountStat(Date startTime, Date endTime, String apDomain,
                                                                 StatisticCons.ClientType type, long returnPeriodS) throws CyberixException {
        // Each user and domain gets one row that counts their distinct period buckets in the
        // window. The resulting repeat counts are distributed with RepeatCounter instead of being
        // averaged.
        Log.db.debug("Start %s, stop %s, apDomain %s, type %s", startTime, endTime, apDomain, type);

        StringBuilder where = new StringBuilder("acctstarttime>=? and acctstarttime<?");

        where.append(" and ").append(getSsidTypeFilter(type, null, false));

        if(apDomain!=null && !apDomain.isEmpty())
            where.append(" and ").append(DomainUtils.getNestedDomainClause(apDomain, null, Radacct.acctapdomain.name(), true));

        where.append(" and ")
                .append(DomainUtils.getDomainClause(null, Radacct.domain.name(),
                        RequestInfo.getCurrent().getUserDetails().getDomains(), true));

        // у нас запрос по сессиям, но нам приходится находить первую в рамках каждого периода
        String sqlList = String.format("select username, domain, MIN(acctstarttime)," +
                " count(distinct username, domain, ROUND(UNIX_TIMESTAMP(acctstarttime)/?,0)) from radacct where %s group by username, domain", where.toString());

        // Here the period placeholder appears inside the selected count(distinct ...), before the
        // WHERE clause, which changes the binding order below.
        StopWatch watch = new StopWatch();
        watch.start();

        try (Connection conn = getRadiusReplicaConnection();
             PreparedStatement listSt = conn.prepareStatement(sqlList);
             PreparedStatement existSt = conn.prepareStatement("select 1 from radstat where username=? and userdomain=? and TIME_TO_SEC(TIMEDIFF(?, create_date))>=? limit 1");
        ) {

            // The period is parameter 1 and the time bounds are 2 and 3, the reverse of the other
            // two methods.
            listSt.setLong(1, returnPeriodS);
            listSt.setTimestamp(2, new Timestamp(startTime.getTime()));
            listSt.setTimestamp(3, new Timestamp(endTime.getTime()));

            ArrayList<UserReturnEntry> entries = new ArrayList<>();
            try (ResultSet rs = listSt.executeQuery()) {
                while (rs.next()) {
                    // MIN(acctstarttime) is the user's first session in the whole window. The
                    // count is the number of distinct buckets they were active in.
                    UserReturnEntry entry = new UserReturnEntry(rs.getString(1), rs.getString(2),
                            rs.getTimestamp(3)).setCount(rs.getInt(4));

                    entries.add(entry);
                }
            }
            // ret_steps is passed unchanged to the counter that buckets the per-user return
            // counts.
            RepeatCounter counter = new RepeatCounter(ret_steps);
            for(UserReturnEntry entry : entries) {
                existSt.setString(1, entry.getUsername());
                existSt.setString(2, entry.getDomain());
                existSt.setTimestamp(3, entry.getTime());
                existSt.setLong(4, returnPeriodS);
                try (ResultSet rs = existSt.executeQuery()) {
                    // With an older radstat record, every bucket counts as a return. Without one,
                    // the first bucket is treated as the initial visit and is not counted. Three
                    // buckets give 3 or 2 returns.
                    int size = rs.next() ? entry.getCount() : entry.getCount() - 1;
                    rs.close();
                    // A user seen in a single bucket with no older record yields 0 and is skipped
                    // entirely.
                    if(size>0)
                        counter.append(size);
                }
            }
            ArrayList<NbiRadiusItemGraphSingle> list = new ArrayList<>();

            // Each RepeatCounter key becomes a point label and its tally the point value, in the
            // map's own iteration order.
            counter.getCounters().entrySet()
                    .forEach(entry -> list.add(new NbiRadiusItemGraphSingle(Integer.toString(entry.getKey()),
                            entry.getValue().doubleValue())));

            return new NbiGraphItemResponse(new NbiRadiusItemGraphArray(list.toArray(new NbiRadiusItemGraphSingle[list.size()])));

        } catch (CyberixException ee) {
            throw ee;
        } catch (SQLException se) {
            Log.db.error("DB error: ", se);
            throw new DBException("radius" , se, se.getMessage());
        } catch (Exception e) {
            Log.db.error("System error", e);
            throw new SystemErrorException(e, e.getMessage());
        } finally {
            watch.stop();
            Log.db.debug("Finish in %s", watch.toString());
        }
    }

}
