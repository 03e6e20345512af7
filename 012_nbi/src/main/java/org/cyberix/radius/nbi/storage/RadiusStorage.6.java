/*
 * Reads RADIUS accounting rows from a replica database and turns them into per-SSID traffic and
 * connection statistics for a domain. getSSIDGroupStats builds one WHERE clause and runs three
 * queries against it on a single connection: a count of distinct SSID/domain pairs, a grouped and
 * limited listing, and a whole-selection summary row, which goes last in the list. All three bind
 * their parameters through assignSSIDGroupStatsParamsToStatement, so the placeholder order in the
 * clause and in the binder must stay in step. getSSIDIntervalStats instead fetches the raw rows
 * for one SSID and domain and buckets them into fixed-minute intervals in memory, also ending with
 * a summary item. Both return a pair whose second value is non-null only when the output was
 * capped.
 */
package org.cyberix.radius.nbi.storage;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.cyberix.radius.nbi.commander.domain.DomainAwareStorage;
import org.cyberix.radius.nbi.exception.DBException;
import org.cyberix.radius.nbi.exception.CyberixException;
import org.cyberix.radius.nbi.exception.SystemErrorException;
import org.cyberix.radius.nbi.logger.Log;
import org.cyberix.radius.nbi.object.CyberixPair;
import org.cyberix.radius.nbi.object.response.NbiParameter;
import org.cyberix.radius.nbi.object.response.ssidstats.NbiRadiusSSIDIntervalStatisticsItem;
import org.cyberix.radius.nbi.object.response.ssidstats.NbiRadiusSSIDStatisticsItem;
import org.cyberix.radius.nbi.storage.pcrf.MongoConfig;
import org.cyberix.radius.nbi.tools.CommonUtils;
import org.cyberix.radius.nbi.tools.Convert;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Component;

@Component
@Lazy
public class RadiusStorage extends CyberixStorage implements DomainAwareStorage, RadiusDBConstants {
    /**
     * Supplies the millisecond time budget that getSSIDGroupStatsRecords turns into a JDBC query
     * timeout.
     */
    @Autowired
    @Qualifier("wificabMongodbConfig")
    private MongoConfig mongoConfig;

    /**
     * Returns one item per SSID/domain group plus a trailing summary item. The second pair value
     * is the group count plus one when the count reaches the limit, otherwise null. For example,
     * 1500 distinct pairs yields at most 1000 grouped rows, the summary and 1501.
     */
    public CyberixPair<List<NbiRadiusSSIDStatisticsItem>, Integer> getSSIDGroupStats(String domain, Date startTime, Date stopTime) throws CyberixException {
        List<NbiRadiusSSIDStatisticsItem> result = null;
        int ssidCount = 0;
        int limit = 1000;

        long start = System.currentTimeMillis();
        String clearedDomain = domain.trim();

        StringBuilder whereClause = new StringBuilder(64);

        // A leading dot with no LIKE wildcards asks for the domain itself and every subdomain
        // beneath it.
        boolean isNestedDomain = clearedDomain.startsWith(".") && !clearedDomain.contains("?") && !clearedDomain.contains("%");
        boolean isRootNestedDomain = clearedDomain.equals(getRootDomainWithPoint());

        // domains are stored reversed in the accounting table
        if (isRootNestedDomain) {
            // "(1)" is an always-true predicate, so the time filters below can still begin with
            // AND when no domain filter applies.
            whereClause.append(String.format(" WHERE (1) "));
        } else {
            if (isNestedDomain) {
                // The stored domain is reversed, so an exact match plus a LIKE on REVERSE of "%"
                // and the dotted domain picks the domain and its children. For ".a.b" the binder
                // supplies "a.b", which reverses to "b.a", and "%.a.b", which reverses to "b.a.%".
                whereClause.append(String.format(" WHERE (%s = REVERSE(?) OR %s LIKE REVERSE(?)) ", Radacct.domain.name(), Radacct.domain.name()));
            } else {
                whereClause.append(String.format(" WHERE %s like REVERSE(?) ", Radacct.domain.name()));
            }
        }

        // Each optional bound adds one placeholder after the domain ones; the binder skips the
        // same nulls in the same order.
        if (startTime != null) {
            whereClause.append(String.format(" AND (%s >= ?)", Radacct.acctstarttime.name()));
        }
        if (stopTime != null) {
            whereClause.append(String.format(" AND (%s < ?)", Radacct.acctstarttime.name()));
        }

        // All three queries share this replica connection, which try-with-resources closes even
        // when a query fails.
        try (Connection conn = getRadiusReplicaConnection()) {
            String escapedDomain = CommonUtils.escapeLike(clearedDomain);

            ssidCount = getSSIDGroupStatsRecordsCount(conn, whereClause.toString(), isNestedDomain, isRootNestedDomain, escapedDomain, startTime, stopTime, start);
            result = getSSIDGroupStatsRecords(conn, whereClause.toString(), isNestedDomain, isRootNestedDomain, escapedDomain, startTime, stopTime, limit, start);
            NbiRadiusSSIDStatisticsItem summaryItem = getSSIDGroupStatsSummaryRecord(conn, whereClause.toString(), isNestedDomain, isRootNestedDomain, escapedDomain, startTime, stopTime, start);
            // The summary is added after the grouped rows, so it is always the last element.
            result.add(summaryItem);
        } catch (CyberixException ee) {
            throw ee;
        } catch (SQLException se) {
            // SQL failures are wrapped as DBException; CyberixException passes through unchanged,
            // and anything else becomes SystemErrorException.
            throw new DBException("radius", se, "SQL error while accounting table reading: ", se.getMessage());
        } catch (Exception e) {
            throw new SystemErrorException(e, new Object[]{"System error while accounting table reading: ", e.getMessage()});
        }

        return new CyberixPair<>(result, (ssidCount >= limit) ? ssidCount + 1 : null);
    }

    /**
     * Binds values in the exact order the WHERE clause declared its placeholders: the domain
     * values when a domain filter exists, then startTime, then stopTime. With the root domain only
     * the time values are bound.
     */
    private void assignSSIDGroupStatsParamsToStatement(PreparedStatement statement, boolean isNestedDomain, boolean isRootNestedDomain, String clearedDomain, Date startTime, Date stopTime)
            throws SQLException {
        int index = 0;

        if (!isRootNestedDomain) {
            if (isNestedDomain) {
                // Drops the leading dot so the exact-match branch compares against the bare
                // domain.
                statement.setString(++index, clearedDomain.substring(1));
                statement.setString(++index, "%".concat(CommonUtils.escapeLike(clearedDomain)));
            } else {
                statement.setString(++index, CommonUtils.escapeLike(clearedDomain));
            }
        }
        if (startTime != null) {
            statement.setObject(++index, startTime);
        }
        if (stopTime != null) {
            statement.setObject(++index, stopTime);
        }
    }

    private int getSSIDGroupStatsRecordsCount(Connection connection, String whereClause, boolean isNestedDomain, boolean isRootNestedDomain, String clearedDomain, Date startTime, Date stopTime,
            long start)
            throws CyberixException, SQLException {
        // Counts distinct SSID/domain pairs, which is the same grouping key the listing query
        // uses, so the result tells whether LIMIT cut rows off.
        String countSql = String.format("SELECT COUNT(DISTINCT %1$s, %2$s) FROM %3$s %4$s", Radacct.acctssid, Radacct.domain, "radacct", whereClause);
        try (PreparedStatement countStatement = connection.prepareStatement(countSql)) {
            assignSSIDGroupStatsParamsToStatement(countStatement, isNestedDomain, isRootNestedDomain, clearedDomain, startTime, stopTime);
            Log.db.debug("Query : " + countStatement);
            try (ResultSet countRs = countStatement.executeQuery()) {
                // The elapsed time since the request began is checked against start after each
                // query.
                checkTimeout(start);
                // COUNT with no GROUP BY always yields exactly one row, so next() is not tested.
                countRs.next();
                return countRs.getInt(1);
            }
        } catch (SQLException exception) {
            Log.db.error(Convert.concatObj(" SQL error. sql = ", countSql), exception);
            throw exception;
        }
    }

    private NbiRadiusSSIDStatisticsItem getSSIDGroupStatsSummaryRecord(Connection connection, String whereClause, boolean isNestedDomain, boolean isRootNestedDomain, String clearedDomain, Date startTime,
            Date stopTime, long start) throws CyberixException, SQLException {
        NbiRadiusSSIDStatisticsItem result = null;
        // Produces the same metrics as the grouped query but over the whole selection. Access
        // points are counted as NAS address plus AP id, with a null AP id folded to an empty
        // string so it is still counted.
        String summarySql = String.format("SELECT SUM(%1$s), SUM(%2$s), COUNT(*), COUNT(DISTINCT %3$s), COUNT(DISTINCT %4$s), COUNT(DISTINCT %5$s, IFNULL(%6$s, '')) FROM %7$s %8$s", Radacct.acctinputoctets,
                Radacct.acctoutputoctets, Radacct.callingstationid, Radacct.username, Radacct.nasipaddress, Radacct.acctapid, "radacct", whereClause);
        try (PreparedStatement summaryStatement = connection.prepareStatement(summarySql)) {
            assignSSIDGroupStatsParamsToStatement(summaryStatement, isNestedDomain, isRootNestedDomain, clearedDomain, startTime, stopTime);
            Log.db.debug("Query : " + summaryStatement);
            try (ResultSet summaryRs = summaryStatement.executeQuery()) {
                checkTimeout(start);

                // An aggregate without GROUP BY returns one row even when nothing matches; the
                // SUMs are then SQL NULL, which getLong reads as 0.
                if (summaryRs.next()) {
                    result = new NbiRadiusSSIDStatisticsItem();
                    result.setBytesIn(summaryRs.getLong(1));
                    result.setBytesOut(summaryRs.getLong(2));
                    result.setConnectionsCount(summaryRs.getLong(3));
                    result.setUniqMacCount(summaryRs.getLong(4));
                    result.setUniqUsersCount(summaryRs.getLong(5));
                    result.setActiveAPs(summaryRs.getInt(6));
                    result.setSummary(true);
                }
            }
        } catch (CyberixException e) {
            throw e;
        } catch (SQLException exception) {
            Log.db.error(Convert.concatObj(" SQL error. sql = ", summarySql), exception);
            throw exception;
        }
        return result;
    }

    /**
     * Columns 1 to 8 are SSID, domain reversed back to readable form, bytes in, bytes out, session
     * count, unique MACs, unique users and distinct NAS/AP pairs. The rows come back in a
     * LinkedList so that the caller can append the summary.
     */
    private List<NbiRadiusSSIDStatisticsItem> getSSIDGroupStatsRecords(Connection connection, String whereClause, boolean isNestedDomain, boolean isRootNestedDomain, String clearedDomain, Date startTime,
            Date stopTime, int limit, long start) throws CyberixException, SQLException {
        List<NbiRadiusSSIDStatisticsItem> result = new LinkedList<>();

        String sql = String.format("SELECT %1$s, REVERSE(%2$s), SUM(%3$s), SUM(%4$s), COUNT(*), COUNT(DISTINCT %5$s), COUNT(DISTINCT %6$s), COUNT(DISTINCT %7$s, IFNULL(%8$s, '')) FROM %9$s %10$s GROUP BY %1$s, %2$s LIMIT %11$d",
                Radacct.acctssid, Radacct.domain, Radacct.acctinputoctets, Radacct.acctoutputoctets, Radacct.callingstationid, Radacct.username, Radacct.nasipaddress, Radacct.acctapid, "radacct", whereClause,
                limit);

        try (PreparedStatement stat = connection.prepareStatement(sql)) {
            // The query timeout is the remaining part of the configured budget, in whole seconds.
            // With a 30000 ms budget and 4500 ms already spent, this gives 25 seconds.
            long sqltimeout = (mongoConfig.getTimeout() - (System.currentTimeMillis() - start)) / 1000;
            stat.setQueryTimeout((int) sqltimeout);

            assignSSIDGroupStatsParamsToStatement(stat, isNestedDomain, isRootNestedDomain, clearedDomain, startTime, stopTime);
            Log.db.debug("Query : " + stat);

            try (ResultSet rs = stat.executeQuery()) {
                checkTimeout(start);
                while (rs.next()) {
                    String ssid = rs.getString(1);
                    // Groups with a null or empty SSID are dropped here. They still count toward
                    // ssidCount and the summary, so the list can be shorter than the limit while
                    // the totals include those rows.
                    if (StringUtils.isEmpty(ssid)) {
                        continue;
                    }

                    NbiRadiusSSIDStatisticsItem item = new NbiRadiusSSIDStatisticsItem();

                    item.setSsidName(ssid);
                    item.setSsidDomain(rs.getString(2));
                    item.setBytesIn(rs.getLong(3));
                    item.setBytesOut(rs.getLong(4));
                    item.setConnectionsCount(rs.getLong(5));
                    item.setUniqMacCount(rs.getLong(6));
                    item.setUniqUsersCount(rs.getLong(7));
                    item.setActiveAPs(rs.getInt(8));

                    result.add(item);
                }
            }
        } catch (SQLException exception) {
            Log.db.error(Convert.concatObj(" SQL error. sql = ", sql), exception);
            throw exception;
        }

        return result;
    }

    /**
     * Splits the window from startTime to stopTime into interval-minute buckets and returns one
     * item per bucket plus a summary. The second value is the uncapped bucket count plus one when
     * the output was capped at 999 buckets. interval is the divisor for both the bucket count and
     * each row's bucket index.
     */
    public CyberixPair<List<NbiRadiusSSIDIntervalStatisticsItem>, Long> getSSIDIntervalStats(String ssid, String domain, int interval, Calendar startTime, Calendar stopTime) throws CyberixException {
        int limit = 999;
        ArrayList<NbiRadiusSSIDIntervalStatisticsItem> resultBuffer = new ArrayList<>();
        ArrayList<Set<String>> usersSets = new ArrayList<>();
        ArrayList<Set<String>> clientMacsSets = new ArrayList<>();
        Set<String> summaryUsers = new HashSet<>();
        Set<String> summaryClientMacs = new HashSet<>();

        // Integer division drops a trailing partial interval. For example, 100 minutes at
        // 15-minute intervals gives 6 buckets covering only the first 90 minutes.
        long fullResultsCount = (stopTime.getTimeInMillis() - startTime.getTimeInMillis()) / 1000 / 60 / interval;
        int resultsCount = (int) fullResultsCount;
        // A negative span (stop before start) or more than 999 buckets falls back to exactly 999
        // buckets.
        if (resultsCount > limit || resultsCount < 0) {
            resultsCount = limit;
        }
        // The loop advances a clone, so startTime stays unchanged for the bucket-index arithmetic
        // below. Each bucket label is cloned again so that later add calls do not shift it.
        Calendar calendar = (Calendar) startTime.clone();
        int i;
        for (i = 0; i < resultsCount; i++) {
            resultBuffer.add(new NbiRadiusSSIDIntervalStatisticsItem((Calendar) calendar.clone()));
            calendar.add(Calendar.MINUTE, interval);

            // Per-bucket user and MAC sets are kept parallel to resultBuffer by index, and they
            // become distinct counts once all rows are read.
            usersSets.add(new HashSet<String>());
            clientMacsSets.add(new HashSet<String>());
        }
        NbiRadiusSSIDIntervalStatisticsItem summaryItem = new NbiRadiusSSIDIntervalStatisticsItem();
        summaryItem.setSummary(true);

        StringBuilder whereClause = new StringBuilder(String.format("WHERE %s=? AND %s =?", Radacct.domain.name(), Radacct.acctssid.name()));
        whereClause.append(String.format(" AND %s >= ?", Radacct.acctstarttime.name()));
        whereClause.append(String.format(" AND %s < ?", Radacct.acctstarttime.name()));

        String sql = String.format("SELECT %s,%s,%s,%s,%s,%s,%s,%s,%s FROM %s %s", Radacct.radacctid.name(), Radacct.username.name(), Radacct.callingstationid.name(), Radacct.acctinputoctets.name(),
                Radacct.acctoutputoctets.name(), Radacct.calledstationid.name(), Radacct.outputpacketlost.name(), Radacct.acctstarttime.name(), Radacct.acctstoptime.name(), "radacct", whereClause);

        try (Connection conn = getRadiusReplicaConnection(); PreparedStatement stat = conn.prepareStatement(sql);) {
            // Domains are stored reversed, so the trimmed domain is reversed here and matched
            // exactly, with no subdomain wildcard.
            stat.setString(1, new StringBuilder(domain.trim()).reverse().toString());
            stat.setString(2, ssid);
            stat.setObject(3, startTime.getTime());
            stat.setObject(4, stopTime.getTime());
            Log.db.debug(stat.toString());
            try (ResultSet rs = stat.executeQuery()) {
                while (rs.next()) {
                    Date acctStart = rs.getTimestamp(Radacct.acctstarttime.name());
                    String userName = rs.getString(Radacct.username.name());
                    String clientMac = rs.getString(Radacct.callingstationid.name());
                    long inputOctets = rs.getLong(Radacct.acctinputoctets.name());
                    long outputOctets = rs.getLong(Radacct.acctoutputoctets.name());
                    long packetLost = rs.getLong(Radacct.outputpacketlost.name());

                    // The bucket is chosen by session start only. With start 10:00, a 15-minute
                    // interval and acctStart 10:37, the index is 37 / 15 = 2, and all of that
                    // session's bytes land in bucket 2.
                    int startIntervalId = (int) ((acctStart.getTime() - startTime.getTimeInMillis()) / 1000 / 60 / interval);

                    // This drops rows in the uncovered trailing partial interval and every row
                    // beyond bucket 999 when the count was capped. Those rows are also left out of
                    // the summary.
                    if ((startIntervalId < 0) || (startIntervalId >= resultsCount)) {
                        continue;
                    }

                    resultBuffer.get(startIntervalId).incConnectionsCount();
                    // HashSet ignores repeats and accepts null, so repeated users or MACs,
                    // including a missing one, count once per bucket.
                    usersSets.get(startIntervalId).add(userName);
                    clientMacsSets.get(startIntervalId).add(clientMac);

                    summaryItem.incConnectionsCount();
                    summaryUsers.add(userName);
                    summaryClientMacs.add(clientMac);

                    NbiRadiusSSIDIntervalStatisticsItem statItem = resultBuffer.get(startIntervalId);
                    statItem.incBytesIn(inputOctets);
                    statItem.incBytesOut(outputOctets);
                    statItem.incPcktsLost(packetLost);

                    summaryItem.incBytesIn(inputOctets);
                    summaryItem.incBytesOut(outputOctets);
                    summaryItem.incPcktsLost(packetLost);

                }
            }
            // Distinct counts are written only after every row is read, because a user may appear
            // in several rows of the same bucket.
            for (i = 0; i < resultsCount; i++) {
                resultBuffer.get(i).setUniqUsersCount(usersSets.get(i).size());
                resultBuffer.get(i).setUniqMacCount(clientMacsSets.get(i).size());
            }
            summaryItem.setUniqUsersCount(summaryUsers.size());
            summaryItem.setUniqMacCount(summaryClientMacs.size());

            resultBuffer.add(summaryItem);
        } catch (CyberixException ee) {
            throw ee;
        } catch (SQLException se) {
            Log.db.error(Convert.concatObj(" SQL error. sql = ", sql), se);
            throw new DBException("radius", se, "SQL error while accounting table reading: ", se.getMessage());
        } catch (Exception e) {
            Log.db.error(Convert.concatObj("error. sql = ", sql), e);
            throw new SystemErrorException(e, new Object[]{"System error while accounting table reading: ", e.getMessage()});
        }

        // The cap check reports fullResultsCount + 1 when 999 buckets were produced, which also
        // happens when the span was exactly 999 intervals.
        return new CyberixPair<>(resultBuffer, (resultsCount >= limit) ? fullResultsCount + 1 : null);
    }

    /**
     * Scans the array for an element whose name is non-empty and equal to par's name. If one is
     * found it returns the argument par itself, not the array element; otherwise it returns null.
     */
    private NbiParameter getParameter(NbiParameter[] array, NbiParameter par) {
        for (NbiParameter p : array) {
            if (p.getName() != null && p.getName().length() != 0 && p.getName().equals(par.getName())) {
                return par;
            }
        }
        return null;
    }

}
