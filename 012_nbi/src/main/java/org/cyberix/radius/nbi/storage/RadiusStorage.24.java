/*
 * Reads RADIUS accounting and statistics tables from the replica connection and turns them into
 * graph responses: one ranking of counter sums per AP domain, and two time series built bucket by
 * bucket. Every query shares one WHERE recipe: a time range, the SSID type filter, an optional
 * nested AP-domain clause, and a domain clause limited to the current request user's domains. Each
 * method opens its own connection and statements, times itself with a StopWatch, and passes
 * CyberixException through unchanged. SQLException becomes DBException and any other exception
 * becomes SystemErrorException. The time-series methods reuse one prepared statement per bucket
 * and step through [start, stop) one bucket at a time.
 */
package org.cyberix.radius.nbi.storage;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.apache.commons.lang3.time.StopWatch;
import org.cyberix.radius.nbi.commander.domain.DomainAwareStorage;
import org.cyberix.radius.nbi.exception.DBException;
import org.cyberix.radius.nbi.exception.CyberixException;
import org.cyberix.radius.nbi.exception.SystemErrorException;
import org.cyberix.radius.nbi.logger.Log;
import org.cyberix.radius.nbi.object.response.NbiCodeRadiusTimeStatisticResponce;
import org.cyberix.radius.nbi.object.response.NbiRadiusItemGraphArray;
import org.cyberix.radius.nbi.object.response.NbiRadiusItemGraphSingle;
import org.cyberix.radius.nbi.object.response.NbiRadiusStatisticArray;
import org.cyberix.radius.nbi.object.response.NbiRadiusStatisticItemArray;
import org.cyberix.radius.nbi.object.response.StatisticCons;
import org.cyberix.radius.nbi.object.response.statistic.NbiGraphItemResponse;
import org.cyberix.radius.nbi.object.statistics.UserReturnEntry;
import org.cyberix.radius.nbi.tools.CommonUtils;
import org.cyberix.radius.nbi.tools.DomainUtils;
import org.cyberix.radius.nbi.tools.RequestInfo;
import org.cyberix.radius.nbi.tools.TimeTools;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Component;

/**
 * A Spring bean created lazily, so it is built only when first injected or looked up.
 */
@Component
@Lazy
public class RadiusStorage extends CyberixStorage implements DomainAwareStorage, RadiusDBConstants {

    /**
     * Sums one radacct counter column over sessions started in [start, stop), grouping by AP
     * domain, highest sum first, and returns each domain with its sum as one graph point.
     */
    public NbiGraphItemResponse getSumValuesTopByApdomain(Date start, Date stop, String apDomain, StatisticCons.ClientType type, String counter, String nasIp) throws CyberixException {
        StringBuilder where = new StringBuilder("acctstarttime>=? and acctstarttime<?");
        where.append(" and ");
        where.append(getSsidTypeFilter(type, null, false));
        where.append(" and ").append(DomainUtils.getDomainClause(null, Radacct.domain.name(), RequestInfo.getCurrent().getUserDetails().getDomains(), true));
        if (apDomain != null && !apDomain.isEmpty()) {
            where.append(" and ");
            where.append(DomainUtils.getNestedDomainClause(apDomain, null, Radacct.acctapdomain.name(), true));
        }
        if (nasIp != null) {
            where.append(" and ").append(Radacct.nasipaddress.name()).append(" LIKE ?");
        }
        // Radacct.valueOf throws for any name that is not an enum constant, so only enum column
        // names reach the formatted SQL; that exception ends in the generic catch as
        // SystemErrorException.
        String counterColumn = Radacct.valueOf(counter).name();
        // The label of each point is REVERSE(acctapdomain), the domain string reversed, while
        // grouping uses the stored value.
        String sql = String.format("select REVERSE(acctapdomain), SUM(%s) as a from radacct where %s group by acctapdomain order by a desc", counterColumn, where.toString());
        StopWatch sw = new StopWatch();
        sw.start();
        try (final Connection db = getRadiusReplicaConnection();
             final PreparedStatement statement = db.prepareStatement(sql);) {
            setSqlInfo(db, sql);
            statement.setTimestamp(1, new Timestamp(start.getTime()));
            statement.setTimestamp(2, new Timestamp(stop.getTime()));
            // nasIp is bound at index 3, which holds only while the clauses appended between the
            // time range and the LIKE carry no placeholders of their own; no wildcard is added
            // around the escaped value.
            if (nasIp != null) {
                statement.setString(3, CommonUtils.escapeLike(nasIp));
            }

            List<NbiRadiusItemGraphSingle> array = new ArrayList<>();
            try (ResultSet resultSet = statement.executeQuery();) {
                while (resultSet.next()) {
                    array.add(new NbiRadiusItemGraphSingle(resultSet.getString(1), resultSet.getDouble(2)));
                }
            }

            return new NbiGraphItemResponse(new NbiRadiusItemGraphArray(array.toArray(new NbiRadiusItemGraphSingle[array.size()])));
        } catch (CyberixException ee) {
            throw ee;
        } catch (SQLException se) {
            Log.db.error("DB error, sql: " + sql, se);
            throw new DBException("radius", se, se.getMessage());
        } catch (Exception e) {
            Log.db.error("System error", e);
            throw new SystemErrorException(e, e.getMessage());
        } finally {
            // Runs on success and failure alike, so the elapsed time is always logged.
            sw.stop();
            Log.db.debug("Finish in %s", sw.toString());
        }
    }

    /**
     * Builds a series with one point per step-sized bucket, where the point counts visits by
     * returning users that started within that bucket.
     */
    public NbiCodeRadiusTimeStatisticResponce getTotalUserReturnTimeStat2(Date start, Date stop, long step,
                                                                          String apDomain, StatisticCons.ClientType type, long returnPeriodS) throws CyberixException {
        Log.db.debug("Start %s, stop %s, step %d, apDomain %s, type %s", start, stop, step, apDomain, type);
        List<NbiRadiusStatisticItemArray> rrdValues = new ArrayList<>();

        StringBuilder sql = new StringBuilder("acctstarttime>=? and acctstarttime<?");
        sql.append(" and ");
        sql.append(getSsidTypeFilter(type, null, false));
        if (apDomain != null && !apDomain.isEmpty()) {
            sql.append(" and ");
            sql.append(DomainUtils.getNestedDomainClause(apDomain, null, Radacct.acctapdomain.name(), true));
        }
        sql.append(" and ");
        sql.append(DomainUtils.getDomainClause(null, Radacct.domain.name(), RequestInfo.getCurrent().getUserDetails().getDomains(), true));

        // Counts, per user and domain, distinct slots of returnPeriodS seconds using ROUND, not
        // floor. With returnPeriodS 3600 and sessions at 10:05, 10:20 and 13:10, the rounded hours
        // are 10, 10 and 13, giving a count of 2. The placeholder inside count() comes first, so
        // the period binds index 1 and the time bounds bind 2 and 3.
        String sqlList = String.format("select username, domain, MIN(acctstarttime), count(distinct username, domain, ROUND(UNIX_TIMESTAMP(acctstarttime)/?,0)) from radacct where %s group by username, domain", sql.toString());

        StopWatch sw = new StopWatch();
        sw.start();

        try (
            final Connection db = getRadiusReplicaConnection();
            final PreparedStatement listSt = db.prepareStatement(sqlList);
            final PreparedStatement existSt = db.prepareStatement("select 1 from radstat where username=? and userdomain=? and TIME_TO_SEC(TIMEDIFF(?, create_date))>=? limit 1");

        ) {
            // start is the caller's reference reassigned locally; the loop ends only because each
            // pass moves start to periodStop.
            while (start.getTime() < stop.getTime()) {
                Date periodStop = new Date();
                // A fresh Date is handed to TimeTools.normalizeInterval and is then read as the
                // bucket end.
                TimeTools.normalizeInterval(start, periodStop, stop, step);

                listSt.setLong(1, returnPeriodS);
                listSt.setTimestamp(2, new Timestamp(start.getTime()));
                listSt.setTimestamp(3, new Timestamp(periodStop.getTime()));
                List<UserReturnEntry> items = new ArrayList<>();

                try (ResultSet resultSet = listSt.executeQuery()) {
                    while (resultSet.next()) {
                        items.add(new UserReturnEntry(resultSet.getString(1), resultSet.getString(2), resultSet.getTimestamp(3)).setCount(resultSet.getInt(4)));
                    }
                }

                double value = 0.0;
                for (UserReturnEntry item : items) {
                    existSt.setString(1, item.getUsername());
                    existSt.setString(2, item.getDomain());
                    existSt.setTimestamp(3, item.getTime());
                    existSt.setLong(4, returnPeriodS);
                    try (ResultSet resultSet = existSt.executeQuery()) {
                        // a user known in radstat long enough before counts every visit, otherwise the first one is not a return
                        value += resultSet.next() ? item.getCount() : item.getCount() - 1;
                    }
                }
                // Each bucket carries a single unnamed point, keyed in the series by the bucket
                // start time.
                NbiRadiusItemGraphSingle[] array = new NbiRadiusItemGraphSingle[] { new NbiRadiusItemGraphSingle(null, value) };
                rrdValues.add(new NbiRadiusStatisticItemArray(start.getTime(), new NbiRadiusItemGraphArray(array)));
                start = periodStop;
            }
        } catch (CyberixException ee) {
            throw ee;
        } catch (SQLException se) {
            Log.db.error("DB error", se);
            throw new DBException("radius", se, se.getMessage());
        } catch (Exception e) {
            Log.db.error("System error", e);
            throw new SystemErrorException(e, e.getMessage());
        } finally {
            sw.stop();
            Log.db.debug("Finish in %s", sw.toString());
        }

        NbiCodeRadiusTimeStatisticResponce responce = new NbiCodeRadiusTimeStatisticResponce();
        responce.setResponse(new NbiRadiusStatisticArray(rrdValues.toArray(new NbiRadiusStatisticItemArray[rrdValues.size()])));
        return responce;
    }

    /**
     * Counts radstat rows per auth_type in each step-sized bucket. policyMode selects
     * user_update_date instead of create_date as the time column and is passed inverted to the
     * SSID type filter.
     */
    public NbiCodeRadiusTimeStatisticResponce getTotalAuthTypeTimeStat(
        Date start,
        Date stop,
        long step,
        String apDomain,
        StatisticCons.ClientType type,
        boolean policyMode
    ) throws CyberixException {
        Log.db.debug("startDate = [" + start + "], stopDate = [" + stop + "], step = [" + step + "], apDomain = [" + apDomain + "], type = [" + type + "], update = [" + policyMode + "]");
        List<NbiRadiusStatisticItemArray> rrdValues = new ArrayList<>();
        String query;
        if (policyMode) {
            query = "select count(*), auth_type from radstat where user_update_date >= ? and  user_update_date < ? %s group by auth_type";
        } else {
            query = "select count(*), auth_type from radstat where create_date >= ? and create_date < ? %s group by auth_type;";
        }

        // Every appended part begins with " and " because it is spliced in after the two date
        // conditions, where the query has its %s.
        StringBuilder whereSsidApDomainUserDomainPart = new StringBuilder();
        whereSsidApDomainUserDomainPart.append(" and ");
        whereSsidApDomainUserDomainPart.append(getSsidTypeFilter(type, null, !policyMode));
        if (apDomain != null && !apDomain.isEmpty()) {
            whereSsidApDomainUserDomainPart.append(" and ");
            whereSsidApDomainUserDomainPart.append(DomainUtils.getNestedDomainClause(apDomain, null, Radstat.apdomain.name(), true));
        }
        whereSsidApDomainUserDomainPart.append(" and ");
        whereSsidApDomainUserDomainPart.append(DomainUtils.getDomainClause(null, Radstat.userdomain.name(), RequestInfo.getCurrent().getUserDetails().getDomains(), true));

        StopWatch sw = new StopWatch();
        sw.start();
        String finalPreparedSql = String.format(query, whereSsidApDomainUserDomainPart.toString());
        try (final Connection db = getRadiusReplicaConnection();
             final PreparedStatement statement = db.prepareStatement(finalPreparedSql)) {
            setSqlInfo(db, finalPreparedSql);
            Log.db.debug(finalPreparedSql);
            // The date bounds are the only placeholders, so indexes 1 and 2 are rebound for each
            // bucket on the same statement.
            while (start.getTime() < stop.getTime()) {
                Date periodStop = new Date();
                TimeTools.normalizeInterval(start, periodStop, stop, step);
                statement.setTimestamp(1, new Timestamp(start.getTime()));
                statement.setTimestamp(2, new Timestamp(periodStop.getTime()));
                Map<String, Double> valuesWithZeros = new HashMap<>();
                List<NbiRadiusItemGraphSingle> array = new ArrayList<>();
                try (ResultSet resultSet = statement.executeQuery()) {
                    // Keys "0" to "4" are preset to zero so these auth types appear in every
                    // bucket even with no rows; any other auth_type value read from the table is
                    // added as an extra key.
                    valuesWithZeros.put("0", (double) 0);
                    valuesWithZeros.put("1", (double) 0);
                    valuesWithZeros.put("2", (double) 0);
                    valuesWithZeros.put("3", (double) 0);
                    valuesWithZeros.put("4", (double) 0);
                    while (resultSet.next()) {
                        BigDecimal bigDecimal = resultSet.getBigDecimal(1);
                        // count(*) is read as a BigDecimal and a null reads as 0.0.
                        double count_num = bigDecimal == null ? 0.0d : bigDecimal.toBigInteger().doubleValue();
                        String authType = resultSet.getString(Radstat.auth_type.name());
                        // Rows whose auth_type is null are dropped rather than stored under a null
                        // key.
                        if (authType == null) {
                            continue;
                        }
                        valuesWithZeros.put(authType, count_num);
                    }
                }
                // Points follow HashMap iteration order, so the order of auth types within a
                // bucket is not defined.
                valuesWithZeros.entrySet().forEach(v -> array.add(new NbiRadiusItemGraphSingle(v.getKey(), v.getValue())));

                rrdValues.add(new NbiRadiusStatisticItemArray(start.getTime(),
                                                               new NbiRadiusItemGraphArray(array.toArray(new NbiRadiusItemGraphSingle[0]))
                ));

                // Advances to the next bucket; without it the loop would never end.
                start = periodStop;
            }
        } catch (CyberixException ee) {
            throw ee;
        } catch (SQLException se) {
            Log.db.error("DB error, sql: " + finalPreparedSql, se);
            throw new DBException("radius", se, se.getMessage());
        } catch (Exception e) {
            Log.db.error("System error", e);
            throw new SystemErrorException(e, e.getMessage());
        } finally {
            sw.stop();
            Log.db.debug("Finish in %s", sw.toString());
        }

        // Builds the response only after the loop, so a failure in any bucket throws and returns
        // no partial series.
        NbiCodeRadiusTimeStatisticResponce responce = new NbiCodeRadiusTimeStatisticResponce();
        responce.setResponse(new NbiRadiusStatisticArray(rrdValues.toArray(new NbiRadiusStatisticItemArray[rrdValues.size()])));
        return responce;
    }
}
