/*
 * Reads aggregate accounting figures from the radacct table over the replica connection and writes
 * them into statistics objects. The three per-NAS methods prepare one statement with the time
 * window written into the SQL as text. They rebind only the NAS address per item and run the
 * statement once per item, so every item sees identical filters. The domain method binds the
 * window and optional SSID once, then reruns the statement for the domain and each child,
 * rebinding only the domain slots. Every method rethrows CyberixException unchanged, wraps
 * SQLException in DBException and wraps anything else in SystemErrorException.
 */
package org.cyberix.radius.nbi.storage;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import org.apache.commons.lang3.time.StopWatch;
import org.cyberix.radius.nbi.commander.domain.DomainAwareStorage;
import org.cyberix.radius.nbi.exception.DBException;
import org.cyberix.radius.nbi.exception.CyberixException;
import org.cyberix.radius.nbi.exception.SystemErrorException;
import org.cyberix.radius.nbi.logger.Log;
import org.cyberix.radius.nbi.object.ErrorCode;
import org.cyberix.radius.nbi.object.response.NbiApDomainStatistics;
import org.cyberix.radius.nbi.object.response.NbiDomainFlat;
import org.cyberix.radius.nbi.object.response.NbiNameDomain;
import org.cyberix.radius.nbi.object.statistics.NasStatistics;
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
     * Used only for its timeout, which limits how long domain statistics may run before
     * checkTimeout aborts them.
     */
    @Autowired
    @Qualifier("wificabMongodbConfig")
    private MongoConfig mongoConfig;

    /**
     * Sets the unique calling-station count on each item from sessions that started at that NAS
     * address in the half-open window [timeStart, timeEnd).
     */
    public void fillUniqueMAC4NAS(Collection<NasStatistics> nasStatisticsList, Calendar timeStart, Calendar timeEnd, NbiNameDomain ssid) throws CyberixException {
        // A null or empty collection returns before any connection is opened, so nothing is logged
        // or timed.
        if (nasStatisticsList==null || nasStatisticsList.isEmpty())
            return;

        StopWatch sw;
        // Uses the JVM default time zone, so the window boundaries are compared as local
        // wall-clock text.
        SimpleDateFormat sqlDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        String sql = String.format("SELECT "
                        + "COUNT(DISTINCT %s)"
                        + " FROM %s WHERE %s=? AND %s>='%s' AND %s<'%s'",
                Radacct.callingstationid, "radacct",
                Radacct.nasipaddress,
                Radacct.acctstarttime, sqlDateFormat.format(timeStart.getTime()),
                Radacct.acctstarttime, sqlDateFormat.format(timeEnd.getTime()));
        // SSID filtering needs all three of ssid, its name and its domain; if any is null the
        // query has only the NAS placeholder.
        boolean bySsid = ssid!=null && ssid.getName()!=null && ssid.getDomain()!=null;
        // The domain is bound raw and reversed by the database, so the column holds reversed
        // names: binding "a.b" matches stored "b.a".
        if (bySsid) sql += String.format(" AND %s=REVERSE(?) AND %s = ?",
                Radacct.domain,
                Radacct.acctssid);
        Log.db.debug("query: '%s'",sql);
        sw = new StopWatch();
        sw.start();
        try (Connection connection = getRadiusReplicaConnection(); PreparedStatement ps = connection.prepareStatement(sql);) {
            // The SSID values sit in slots 2 and 3 and stay bound across the loop, because only
            // slot 1 changes per item.
            if (bySsid) {
                ps.setString(2, ssid.getDomain());
                ps.setString(3, ssid.getName());
            }
            for (NasStatistics nasStatistics : nasStatisticsList) {
                ps.setString(1, nasStatistics.getIpAddress());
                try (ResultSet rs = ps.executeQuery();) {
                    // An aggregate without GROUP BY returns one row, so each item is overwritten;
                    // a NAS with no sessions gets 0.
                    if (rs.next()) nasStatistics.setUniqueMac(rs.getInt(1));
                }
            }
        } catch (CyberixException ex) {
            // Caught first so domain errors pass through without being wrapped by the generic
            // handler below.
            throw ex;
        } catch (SQLException e) {
            Log.db.error("SQL error. sql = " + sql, e);
            throw new DBException("radius", e, "SQL error while accounting table reading: ", e.getMessage());
        } catch (Exception e) {
            Log.db.error("System error", e);
            throw new SystemErrorException(e, "System error while accounting table reading: ", e.getMessage());
        } finally {
            sw.stop();
            Log.db.debug("Finish in %s", sw.toString());
        }
    }

    /**
     * Same flow as fillUniqueMAC4NAS, but counts distinct username and domain pairs per NAS.
     */
    public void fillUniqueAccount4NAS(Collection<NasStatistics> nasStatisticsList, Calendar timeStart, Calendar timeEnd, NbiNameDomain ssid) throws CyberixException {
        if (nasStatisticsList==null || nasStatisticsList.isEmpty())
            return;

        SimpleDateFormat sqlDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        // COUNT(DISTINCT a,b) counts distinct pairs, so "bob" in two domains counts 2, and a row
        // with a null in either column is not counted.
        String sql = String.format("SELECT "
                        + "COUNT(DISTINCT %s,%s)"
                        + " FROM %s WHERE %s=? AND %s>='%s' AND %s<'%s'",
                RadiusDBConstants.Radacct.username, RadiusDBConstants.Radacct.domain, "radacct",
                RadiusDBConstants.Radacct.nasipaddress,
                RadiusDBConstants.Radacct.acctstarttime, sqlDateFormat.format(timeStart.getTime()),
                RadiusDBConstants.Radacct.acctstarttime, sqlDateFormat.format(timeEnd.getTime()));
        boolean bySsid = ssid!=null && ssid.getName()!=null && ssid.getDomain()!=null;
        if (bySsid) sql += String.format(" AND %s=REVERSE(?) AND %s = ?",
                Radacct.domain,
                Radacct.acctssid);
        Log.db.trace("SQL for unique Account: %s", sql);

        // Timed with wall-clock milliseconds, and the total goes to the general log rather than
        // the db log.
        long start = System.currentTimeMillis();
        try (Connection connection = getRadiusReplicaConnection(); PreparedStatement ps = connection.prepareStatement(sql);) {
            if (bySsid) {
                ps.setString(2, ssid.getDomain());
                ps.setString(3, ssid.getName());
            }
            for (NasStatistics nasStatistics : nasStatisticsList) {
                ps.setString(1, nasStatistics.getIpAddress());
                try (ResultSet rs = ps.executeQuery();) {
                    if (rs.next()) nasStatistics.setUniqueAccounts(rs.getInt(1));
                }
            }
        } catch (CyberixException ex) {
            throw ex;
        } catch (SQLException se) {
            Log.db.error(Convert.concatObj(" SQL error. sql = ", sql), se);
            throw new DBException("radius", se, "SQL error while accounting table reading: ", se.getMessage());
        } catch (Exception e) {
            Log.db.error(Convert.concatObj("error. sql = ", sql), e);
            throw new SystemErrorException(e, "System error while accounting table reading: ", e.getMessage());
        } finally {
            Log.l.debug("Total %d ms", System.currentTimeMillis() - start);
        }
    }

    /**
     * Collects totals for one access-point domain and, when nested, for each child domain, and
     * stops with STATISTIC_SLOW_REQUEST once the caller's start time exceeds the configured
     * timeout.
     */
    public NbiApDomainStatistics fillNasDomainStatistics(String domain, List<NbiDomainFlat> childrens, Date startTime, Date endTime, NbiNameDomain ssid, Boolean isDomainNested, long start) throws CyberixException {
        // the domain parameters come first, the nested one takes an extra slot
        int paramIndex = 2;
        // With nesting the parameters are 1 = exact domain, 2 = LIKE pattern, 3 and 4 = window, 5
        // and 6 = SSID; without it everything shifts down by one.
        if (isDomainNested) paramIndex = 3;
        StringBuilder sql = new StringBuilder(250);
        sql
                .append("SELECT COUNT(DISTINCT ").append(Radacct.callingstationid).append("), ")
                .append("COUNT(DISTINCT ").append(Radacct.username).append(", ").append(Radacct.domain).append("), ")
                .append("COUNT(*), ")
                .append("SUM(").append(Radacct.acctinputoctets).append("), ")
                .append("SUM(").append(Radacct.acctoutputoctets).append("), ")
                .append("SUM(").append(Radacct.outputpacketlost).append("), ")
                .append("COUNT(DISTINCT ").append(Radacct.nasipaddress).append(", ").append("IFNULL(").append(Radacct.acctapid).append(", '')) ")
                .append("FROM ").append("radacct")
                .append(" WHERE (")
                    .append(Radacct.acctapdomain).append(" = REVERSE(?)");
        // Both branches close the parenthesis opened after WHERE, so the OR stays grouped and does
        // not swallow the AND conditions that follow.
        if (isDomainNested){
            sql.append(" OR ").append(Radacct.acctapdomain).append(" LIKE REVERSE(?))");
        }else{
            sql.append(" )");
        }
        sql.append(" AND ").append(Radacct.acctstarttime).append(" >= ? ")
                .append("AND ").append(Radacct.acctstarttime).append(" < ?");
        // Only a null ssid is checked here, unlike the per-NAS methods, which also test its name
        // and domain.
        if (ssid!=null) sql.append(" AND ").append(Radacct.domain).append(" = REVERSE(?) ")
            .append("AND ").append(Radacct.acctssid).append(" = ?");
        Log.db.debug("query: '%s'", sql.toString());
        StopWatch sw = new StopWatch();
        sw.start();
        try (Connection connection = getRadiusReplicaConnection(); PreparedStatement ps = connection.prepareStatement(sql.toString());){
            // The window is bound as Timestamps here rather than inlined as text, and it is bound
            // once for all domain runs.
            ps.setTimestamp(paramIndex, new Timestamp(startTime.getTime()));
            ps.setTimestamp(paramIndex+1, new Timestamp(endTime.getTime()));
            if (ssid!=null){
                ps.setString(paramIndex+2, ssid.getDomain());
                ps.setString(paramIndex+3, ssid.getName());
            }
            // The top domain is queried first; children reuse the same statement, so their times
            // and SSID match it.
            NbiApDomainStatistics result = fillNasDomainStatisticsData(domain, isDomainNested, ps, start);
            if (isDomainNested){
                List<NbiApDomainStatistics> resultChild = new ArrayList<>();
                for (NbiDomainFlat child : childrens) {
                    // A child's full name is its own name prefixed to the parent, e.g. child "x"
                    // under "a.b" is queried as "x.a.b".
                    resultChild.add(fillNasDomainStatisticsData(child.getName()+"."+domain, isDomainNested, ps, start));
                }
                // An empty child list leaves the leaf array unset rather than empty.
                if (!childrens.isEmpty()) result.setLeaf(resultChild.toArray(new NbiApDomainStatistics[0]));
            }
            return result;
        } catch (CyberixException ex) {
            throw ex;
        } catch (SQLException e) {
            Log.db.error("SQL error. sql = " + sql, e);
            throw new DBException("radius", e, "SQL error while accounting table reading: ", e.getMessage());
        } catch (Exception e) {
            Log.db.error("System error", e);
            throw new SystemErrorException(e, "System error while accounting table reading: ", e.getMessage());
        } finally {
            sw.stop();
            Log.db.debug("Finish in %s", sw.toString());
        }
    }

    /**
     * Runs the shared statement for one domain; the caller must have bound every slot after the
     * domain ones.
     */
    private NbiApDomainStatistics fillNasDomainStatisticsData(String domain, boolean isDomainNested, PreparedStatement ps, long start) throws Exception {
        NbiApDomainStatistics result = new NbiApDomainStatistics();
        ps.setString(1, domain);
        // For "a.b" the pattern is "%.a.b", which REVERSE turns into "b.a.%" and which matches
        // reversed subdomains such as "b.a.x".
        if (isDomainNested) ps.setString(2, "%."+ CommonUtils.escapeLike(domain));
        result.setDomain(domain);
        try (ResultSet rs = ps.executeQuery();) {
            if (rs.next()) {
                result.setUniqueMAC(rs.getInt(1));
                result.setUniqueAccount(rs.getInt(2));
                result.setConnections(rs.getInt(3));

                result.setInputOctets(rs.getBigDecimal(4));
                result.setOutputOctets(rs.getBigDecimal(5));
                // getLong gives 0 for a NULL sum, whereas getBigDecimal above gives null when no
                // rows matched.
                result.setLostPackets(rs.getLong(6));

                result.setApCount(rs.getInt(7));
                // Checked after each query, so one slow query always finishes before the timeout
                // is noticed, and the check runs even for the last domain.
                checkTimeout(start);
            }
        }
        return result;
    }

    private void checkTimeout(long start) throws CyberixException {
        // start comes from the caller, so time spent before this request also counts toward the
        // limit.
        if (System.currentTimeMillis() - start > mongoConfig.getTimeout()) {
            throw CyberixException.localized(ErrorCode.STATISTIC_SLOW_REQUEST);
        }
    }

    /**
     * Sets session count, traffic totals and lost packets on each item, using the same per-NAS
     * statement reuse as the unique-count methods.
     */
    public void fillNasStatistics(Collection<NasStatistics> nasStatisticsList, Calendar timeStart, Calendar timeEnd, NbiNameDomain ssid) throws CyberixException {
        if (nasStatisticsList==null || nasStatisticsList.isEmpty()) return;

        SimpleDateFormat sqlDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        String sql = String.format("SELECT "
                        + "COUNT(*),SUM(%s),SUM(%s),SUM(%s)"
                        + " FROM %s WHERE %s=? AND %s>='%s' AND %s<'%s'",
                Radacct.acctinputoctets, Radacct.acctoutputoctets, Radacct.outputpacketlost,
                "radacct",
                Radacct.nasipaddress,
                Radacct.acctstarttime, sqlDateFormat.format(timeStart.getTime()),
                Radacct.acctstarttime,sqlDateFormat.format(timeEnd.getTime()));
        boolean bySsid = ssid!=null && ssid.getName()!=null && ssid.getDomain()!=null;
        if (bySsid) sql += String.format(" AND %s=REVERSE(?) AND %s = ?",
                Radacct.domain,
                Radacct.acctssid);
        Log.db.trace("SQL for NAS domain statistics: %s", sql);

        long start = System.currentTimeMillis();
        try (Connection connection = getRadiusReplicaConnection(); PreparedStatement ps = connection.prepareStatement(sql);) {
            if (bySsid) {
                ps.setString(2, ssid.getDomain());
                ps.setString(3, ssid.getName());
            }
            for (NasStatistics nasStatistics : nasStatisticsList) {
                ps.setString(1, nasStatistics.getIpAddress());
                try (ResultSet rs = ps.executeQuery();) {
                    if (rs.next()) {
                        nasStatistics.setConnections(rs.getInt(1));

                        BigDecimal bigDecimal = rs.getBigDecimal(2);
                        // SUM is NULL when no sessions match, and that is kept as null; otherwise
                        // any fraction is dropped, e.g. 1500.0 becomes 1500.
                        nasStatistics.setInputOctets(bigDecimal == null ? null : bigDecimal.toBigInteger());
                        bigDecimal = rs.getBigDecimal(3);
                        nasStatistics.setOutputOctets(bigDecimal == null ? null : bigDecimal.toBigInteger());
                        // Unlike the octet totals, a NULL lost-packet sum is stored as 0.
                        nasStatistics.setLostPackets(rs.getLong(4));
                    }
                }
            }
        } catch (CyberixException ex) {
            throw ex;
        } catch (SQLException se) {
            Log.db.error(Convert.concatObj(" SQL error. sql = ", sql), se);
            throw new DBException("radius", se, "SQL error while accounting table reading: ", se.getMessage());
        } catch (Exception e) {
            Log.db.error(Convert.concatObj("error. sql = ", sql), e);
            throw new SystemErrorException(e, "System error while accounting table reading: ", e.getMessage());
        } finally {
            Log.l.debug("Total %d ms", System.currentTimeMillis() - start);
        }
    }

}
