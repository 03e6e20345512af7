/*
 * Computes statistics over RADIUS accounting rows in the radacct table and returns them as
 * hour-of-day or day-of-week series for graphs. Each public method first builds a WHERE text. It
 * always holds a half-open start-time window, an SSID type filter and a restriction to the current
 * user's domains. It adds an optional nested access-point domain filter and, in most methods, an
 * optional controller IP pattern. That text is formatted into a one- or two-level GROUP BY query,
 * which runs on a replica connection, and each row becomes a label/value pair. SQL failures are
 * logged with the query and wrapped as DBException, other failures as SystemErrorException, and
 * the elapsed time is always logged.
 */
package org.cyberix.radius.nbi.storage;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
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
import org.cyberix.radius.nbi.tools.CommonUtils;
import org.cyberix.radius.nbi.tools.DomainUtils;
import org.cyberix.radius.nbi.tools.RequestInfo;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Component;

/**
 * Spring creates this component lazily, on first injection or lookup. It declares no fields, so
 * each call depends only on its arguments, the current request's user domains and the connection
 * returned by getRadiusReplicaConnection.
 */
@Component
@Lazy
public class RadiusStorage extends CyberixStorage implements DomainAwareStorage, RadiusDBConstants{


    /**
     * Получить среднее число сессий на каждый час суток
     *
     * @param startTime время начала интервала
     * @param endTime   время конца интервала
     * @param apDomain  домен точки доступа
     * @param type      тип SSID
     * @param nasIp     маска поиска ip-адреса контроллера
     * @return список объектов: час и среднее число сессий
     * @throws CyberixException в случае ошибки базы данных или неожиданной ошибки
     */
    public NbiGraphItemResponse getAverageSessionsByHourOfDay(Date startTime, Date endTime,
                                                              String apDomain,
                                                              StatisticCons.ClientType type,
                                                              String nasIp) throws
        CyberixException {
        // The window is half-open, so a record starting exactly at endTime is left out.
        // Placeholders 1 and 2 are bound to startTime and endTime below.
        StringBuilder where = new StringBuilder("acctstarttime>=? and acctstarttime<?");
        where.append(" and ");
        where.append(getSsidTypeFilter(type, null, false));
        // The access point filter is added only for a non-empty value; null or an empty string
        // leaves acctapdomain unrestricted.
        if (apDomain != null && !apDomain.isEmpty()) {
            where.append(" and ");
            where.append(DomainUtils.getNestedDomainClause(apDomain,
                                                           null,
                                                           Radacct.acctapdomain.name(),
                                                           true));
        }
        where.append(" and ");
        where.append(DomainUtils.getDomainClause(null,
                                                 Radacct.domain.name(),
                                                 RequestInfo.getCurrent()
                                                     .getUserDetails().getDomains(),
                                                 true));
        // The controller IP condition is appended last so that its placeholder is number 3. The
        // binding below relies on the clauses appended before it adding no placeholders of their
        // own. A non-null but empty nasIp still adds the condition.
        if (nasIp != null) {
            where.append(" and ").append(Radacct.nasipaddress.name()).append(" LIKE ?");
        }

        // The doubled percent signs come out of String.format as single ones for DATE_FORMAT. The
        // inner query counts sessions per calendar-hour bucket and the outer query averages those
        // counts per hour of day. Example: if hour 10 had 4, 6 and 8 sessions on three days, the
        // result for "10" is 6.0. An hour with no sessions on some day has no bucket, so that day
        // does not lower the average.
        String sql = String.format(
            "select HOUR(a.hour), AVG(a.sessions) FROM " +
                "(select DATE_FORMAT(acctstarttime, '%%Y-%%m-%%d %%H') as hour, count(*) as sessions from radacct where %s group by hour) as a " +
                "group by HOUR(a.hour)",
            where.toString());

        // The stopwatch covers obtaining the connection, running the query and mapping rows. It is
        // stopped in finally, so the duration is logged on failure as well.
        StopWatch watch = new StopWatch();
        watch.start();
        // Try-with-resources closes the statement before the connection, whether the method
        // returns or throws.
        try (
            Connection conn = getRadiusReplicaConnection();
            PreparedStatement statement = conn.prepareStatement(sql)
        ){
            setSqlInfo(conn, sql);
            // A null startTime or endTime fails here, inside the try, and reaches the caller as
            // SystemErrorException.
            statement.setTimestamp(1, new Timestamp(startTime.getTime()));
            statement.setTimestamp(2, new Timestamp(endTime.getTime()));
            if (nasIp != null) {
                // This is bound only when the LIKE condition was appended above, which keeps
                // parameter index and SQL text in step.
                statement.setString(3, CommonUtils.escapeLike(nasIp));
            }
            ArrayList<NbiRadiusItemGraphSingle> list = new ArrayList<>();
            try (ResultSet resultSet = statement.executeQuery()){
                while (resultSet.next()) {
                    // Labels are hour numbers from 0 to 23 as strings. JDBC getInt and getDouble
                    // turn SQL NULL into 0. Hours without data are missing from the list rather
                    // than filled with zero.
                    list.add(new NbiRadiusItemGraphSingle(Integer.toString(resultSet.getInt(1)),
                                                          resultSet.getDouble(2)));
                }
            }
            // An empty result set gives an empty array, not an error.
            return new NbiGraphItemResponse(new NbiRadiusItemGraphArray(
                list.toArray(new NbiRadiusItemGraphSingle[list.size()])));
        } catch (CyberixException ee) {
            // An CyberixException is rethrown as is so that the generic Exception branch does not
            // wrap an error that is already typed.
            throw ee;
        } catch (SQLException se) {
            // The logged SQL text shows placeholders, not the bound values.
            Log.db.error("DB error, sql: " + sql, se);
            throw new DBException("radius", se, se.getMessage());
        } catch (Exception e) {
            Log.db.error("System error", e);
            // Any other failure, including null arguments, becomes SystemErrorException with the
            // original exception as its cause.
            throw new SystemErrorException(e, e.getMessage());
        } finally {
            watch.stop();
            Log.db.debug("Finish in %s", watch.toString());
        }
    }

    /**
     * Получить среднее значение поля сессии на каждый день недели
     *
     * @param startTime время начала интервала
     * @param endTime   время конца интервала
     * @param apDomain  домен точки доступа
     * @param type      тип SSID
     * @param field     поле для вывода
     * @return список объектов: день недели и среднее значение
     * @throws CyberixException в случае ошибки базы данных или неожиданной ошибки
     */
    public NbiGraphItemResponse getAverageValueByDayOfWeek(Date startTime, Date endTime,
                                                           String apDomain,
                                                           StatisticCons.ClientType type,
                                                           String field) throws CyberixException {
        // The filters match the hourly session method except that there is no controller IP
        // condition, so only placeholders 1 and 2 exist.
        StringBuilder where = new StringBuilder("acctstarttime>=? and acctstarttime<?");
        where.append(" and ");
        where.append(getSsidTypeFilter(type, null, false));
        if (apDomain != null && !apDomain.isEmpty()) {
            where.append(" and ");
            where.append(DomainUtils.getNestedDomainClause(apDomain,
                                                           null,
                                                           Radacct.acctapdomain.name(),
                                                           true));
        }
        where.append(" and ");
        where.append(DomainUtils.getDomainClause(null,
                                                 Radacct.domain.name(),
                                                 RequestInfo.getCurrent()
                                                     .getUserDetails().getDomains(),
                                                 true));

        // This is a single-level query: it averages the chosen column over every matching record,
        // grouped by MySQL DAYOFWEEK (1 is Sunday, 7 is Saturday). radacctColumn runs before the
        // try, so an unknown or null field name escapes as the enum lookup's runtime exception,
        // neither wrapped nor timed.
        String sql = String.format(
            "select DAYOFWEEK(acctstarttime), AVG(%s) from radacct where %s group by DAYOFWEEK(acctstarttime)",
            radacctColumn(field),
            where.toString());
        Log.l.error(sql);

        // Timing starts only after the SQL is built, so failures in building the WHERE text or the
        // column lookup are not logged here.
        StopWatch watch = new StopWatch();
        watch.start();
        try (
            Connection conn = getRadiusReplicaConnection();
            PreparedStatement statement = conn.prepareStatement(sql)
        ){
            setSqlInfo(conn, sql);
            statement.setTimestamp(1, new Timestamp(startTime.getTime()));
            // Only two parameters are bound because this method has no controller IP condition.
            statement.setTimestamp(2, new Timestamp(endTime.getTime()));
            ArrayList<NbiRadiusItemGraphSingle> list = new ArrayList<>();
            try (ResultSet resultSet = statement.executeQuery()){
                while (resultSet.next()) {
                    // Labels are weekday numbers "1" to "7", and only weekdays that appear in the
                    // data are present.
                    list.add(new NbiRadiusItemGraphSingle(Integer.toString(resultSet.getInt(1)),
                                                          resultSet.getDouble(2)));
                }
            }
            return new NbiGraphItemResponse(new NbiRadiusItemGraphArray(
                list.toArray(new NbiRadiusItemGraphSingle[list.size()])));
        } catch (CyberixException ee) {
            throw ee;
        } catch (SQLException se) {
            Log.db.error("DB error, sql: " + sql, se);
            // DBException keeps the SQLException as its cause and its message as the detail.
            throw new DBException("radius", se, se.getMessage());
        } catch (Exception e) {
            Log.db.error("System error", e);
            throw new SystemErrorException(e, e.getMessage());
        } finally {
            watch.stop();
            // This runs after the return value is built or the exception is thrown, so every call
            // logs exactly one duration.
            Log.db.debug("Finish in %s", watch.toString());
        }
    }

    /**
     * Получить среднее значение поля на клиента в день, группируя по дням недели
     *
     * @param startTime время начала интервала
     * @param endTime   время конца интервала
     * @param apDomain  домен точки доступа
     * @param type      тип SSID
     * @param field     тип информации для вывода
     * @param nasIp     маска по ip-адресу контроллера
     * @return список объектов: день недели и среднее значение
     * @throws CyberixException в случае ошибки базы данных или неожиданной ошибки
     */
    public NbiGraphItemResponse getAverageUserValuePerDayByDayOfWeek(Date startTime, Date endTime,
                                                                     String apDomain,
                                                                     StatisticCons.ClientType type,
                                                                     String field,
                                                                     String nasIp) throws
        CyberixException {
        // The WHERE text is built the same way as in the hourly session method, including the
        // optional LIKE condition as placeholder 3.
        StringBuilder where = new StringBuilder("acctstarttime>=? and acctstarttime<?");
        where.append(" and ");
        where.append(getSsidTypeFilter(type, null, false));
        if (apDomain != null && !apDomain.isEmpty()) {
            where.append(" and ");
            where.append(DomainUtils.getNestedDomainClause(apDomain,
                                                           null,
                                                           Radacct.acctapdomain.name(),
                                                           true));
        }
        where.append(" and ");
        where.append(DomainUtils.getDomainClause(null,
                                                 Radacct.domain.name(),
                                                 RequestInfo.getCurrent()
                                                     .getUserDetails().getDomains(),
                                                 true));
        if (nasIp != null) {
            where.append(" and ").append(Radacct.nasipaddress.name()).append(" LIKE ?");
        }

        String sql;
        // Session time is the only field that is capped. Each client's total for one date is
        // limited to 86400 seconds, one day. Example: a client whose sessions add up to 90000
        // seconds on one date counts as 86400.
        if (Radacct.acctsessiontime.name().equals(field)) {
            // The inner query sums the column per date and per callingstationid, and the outer
            // query averages these per-client daily values by weekday. Example: if over two
            // Mondays the client-days had 100, 300 and 200, the result for "2" is 200.0.
            sql = String.format(
                "select DAYOFWEEK(a.day), AVG(a.value) from (select DATE(acctstarttime) as day, LEAST(SUM(%s), 86400) as value from radacct where %s group by day, callingstationid) a " +
                    "group by DAYOFWEEK(a.day)",
                radacctColumn(field),
                where.toString());
        } else {
            // Every other column uses the same two-level shape without the cap.
            sql = String.format(
                "select DAYOFWEEK(a.day), AVG(a.value) from (select DATE(acctstarttime) as day, SUM(%s) as value from radacct where %s group by day, callingstationid) a " +
                    "group by DAYOFWEEK(a.day)",
                radacctColumn(field),
                where.toString());
        }
        StopWatch watch = new StopWatch();
        watch.start();
        try (
            Connection conn = getRadiusReplicaConnection();
            PreparedStatement statement = conn.prepareStatement(sql)
        ){
            setSqlInfo(conn, sql);
            statement.setTimestamp(1, new Timestamp(startTime.getTime()));
            statement.setTimestamp(2, new Timestamp(endTime.getTime()));
            if (nasIp != null) {
                // Parameter 3 exists only when the controller IP condition was appended, matching
                // the check at the end of the WHERE building.
                statement.setString(3, CommonUtils.escapeLike(nasIp));
            }
            ArrayList<NbiRadiusItemGraphSingle> list = new ArrayList<>();
            try (ResultSet resultSet = statement.executeQuery()){
                while (resultSet.next()) {
                    // A client-day whose sum is NULL is skipped by AVG, and a weekday whose values
                    // are all NULL is read as 0.0.
                    list.add(new NbiRadiusItemGraphSingle(Integer.toString(resultSet.getInt(1)),
                                                          resultSet.getDouble(2)));
                }
            }
            return new NbiGraphItemResponse(new NbiRadiusItemGraphArray(
                list.toArray(new NbiRadiusItemGraphSingle[list.size()])));
        } catch (CyberixException ee) {
            throw ee;
        } catch (SQLException se) {
            Log.db.error("DB error, sql: " + sql, se);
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
     * Получить среднюю дневную сумму поля, группируя по дням недели
     *
     * @param startTime время начала интервала
     * @param endTime   время конца интервала
     * @param apDomain  домен точки доступа
     * @param type      тип SSID
     * @param field     тип информации для вывода
     * @param nasIp     маска по ip-адресу контроллера
     * @return список объектов: день недели и среднее значение
     * @throws CyberixException в случае ошибки базы данных или неожиданной ошибки
     */
    public NbiGraphItemResponse getAverageDayValueByDayOfWeek(Date startTime, Date endTime,
                                                              String apDomain,
                                                              StatisticCons.ClientType type,
                                                              String field,
                                                              String nasIp) throws
        CyberixException {
        // The filters match the per-client daily method, so the same three-placeholder layout
        // applies.
        StringBuilder where = new StringBuilder("acctstarttime>=? and acctstarttime<?");
        where.append(" and ");
        where.append(getSsidTypeFilter(type, null, false));
        if (apDomain != null && !apDomain.isEmpty()) {
            where.append(" and ");
            where.append(DomainUtils.getNestedDomainClause(apDomain,
                                                           null,
                                                           Radacct.acctapdomain.name(),
                                                           true));
        }
        where.append(" and ");
        where.append(DomainUtils.getDomainClause(null,
                                                 Radacct.domain.name(),
                                                 RequestInfo.getCurrent()
                                                     .getUserDetails().getDomains(),
                                                 true));
        if (nasIp != null) {
            where.append(" and ").append(Radacct.nasipaddress.name()).append(" LIKE ?");
        }

        // Unlike the per-client variant, the inner query sums all clients together per date, then
        // averages these daily totals by weekday. Example: two Mondays with totals 1000 and 3000
        // give 2000.0 for "2". A date with no records adds no row and so does not lower the
        // average.
        String sql = String.format(
            "select DAYOFWEEK(a.day), AVG(a.value) from (select DATE(acctstarttime) as day, SUM(%s) as value from radacct where %s group by day) a " +
                "group by DAYOFWEEK(a.day)",
            radacctColumn(field),
            where.toString());
        StopWatch watch = new StopWatch();
        watch.start();
        try (
            Connection conn = getRadiusReplicaConnection();
            PreparedStatement statement = conn.prepareStatement(sql)
        ){
            setSqlInfo(conn, sql);
            statement.setTimestamp(1, new Timestamp(startTime.getTime()));
            statement.setTimestamp(2, new Timestamp(endTime.getTime()));
            if (nasIp != null) {
                statement.setString(3, CommonUtils.escapeLike(nasIp));
            }
            ArrayList<NbiRadiusItemGraphSingle> list = new ArrayList<>();

            // Each row is one weekday present in the data, in whatever order the database returns
            // it.
            try (ResultSet resultSet = statement.executeQuery()){
                while (resultSet.next()) {
                    list.add(new NbiRadiusItemGraphSingle(Integer.toString(resultSet.getInt(1)),
                                                          resultSet.getDouble(2)));
                }
            }
            return new NbiGraphItemResponse(new NbiRadiusItemGraphArray(
                list.toArray(new NbiRadiusItemGraphSingle[list.size()])));
        } catch (CyberixException ee) {
            throw ee;
        } catch (SQLException se) {
            Log.db.error("DB error, sql: " + sql, se);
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
     * Получить среднее значение поля на клиента за час по каждому часу суток
     *
     * @param startTime время начала интервала
     * @param endTime   время конца интервала
     * @param apDomain  домен точки доступа
     * @param type      тип SSID
     * @param field     тип информации для вывода
     * @param nasIp     маска для поиска по ip-адресу контроллера
     * @return список объектов: час и среднее значение
     * @throws CyberixException в случае ошибки базы данных или неожиданной ошибки
     */
    public NbiGraphItemResponse getAverageUserValuePerHourByHourOfDay(Date startTime, Date endTime,
                                                                      String apDomain,
                                                                      StatisticCons.ClientType type,
                                                                      String field,
                                                                      String nasIp) throws
        CyberixException {
        // The WHERE text is built the same way as in the other hourly method, with the optional
        // LIKE condition as placeholder 3.
        StringBuilder where = new StringBuilder("acctstarttime>=? and acctstarttime<?");
        where.append(" and ");
        where.append(getSsidTypeFilter(type, null, false));
        if (apDomain != null && !apDomain.isEmpty()) {
            where.append(" and ");
            where.append(DomainUtils.getNestedDomainClause(apDomain,
                                                           null,
                                                           Radacct.acctapdomain.name(),
                                                           true));
        }
        where.append(" and ");
        where.append(DomainUtils.getDomainClause(null,
                                                 Radacct.domain.name(),
                                                 RequestInfo.getCurrent()
                                                     .getUserDetails().getDomains(),
                                                 true));
        if (nasIp != null) {
            where.append(" and ").append(Radacct.nasipaddress.name()).append(" LIKE ?");
        }

        String sql;
        // Session time per client per calendar hour is capped at 3600 seconds, one hour. Example:
        // a client whose sessions add up to 5000 seconds in one hour bucket counts as 3600.
        if (Radacct.acctsessiontime.name().equals(field)) {
            // The inner query buckets by calendar hour and client, and the outer query averages
            // those values per hour of day. Example: at hour 9, client-buckets of 600, 1200 and
            // 1800 average 1200.0.
            sql = String.format(
                "select HOUR(a.hour), AVG(a.value) from (select DATE_FORMAT(acctstarttime, '%%Y-%%m-%%d %%H') as hour, LEAST(SUM(%s), 3600) as value from radacct where %s group by hour, callingstationid) a " +
                    "group by HOUR(a.hour)",
                radacctColumn(field),
                where.toString());
        } else {
            // Other columns are summed per client and hour bucket without a cap.
            sql = String.format(
                "select HOUR(a.hour), AVG(a.value) from (select DATE_FORMAT(acctstarttime, '%%Y-%%m-%%d %%H') as hour, SUM(%s) as value from radacct where %s group by hour, callingstationid) a " +
                    "group by HOUR(a.hour)",
                radacctColumn(field),
                where.toString());
        }
        StopWatch watch = new StopWatch();
        watch.start();
        try (
            Connection conn = getRadiusReplicaConnection();
            PreparedStatement statement = conn.prepareStatement(sql)
        ){
            setSqlInfo(conn, sql);
            statement.setTimestamp(1, new Timestamp(startTime.getTime()));
            statement.setTimestamp(2, new Timestamp(endTime.getTime()));
            if (nasIp != null) {
                statement.setString(3, CommonUtils.escapeLike(nasIp));
            }
            ArrayList<NbiRadiusItemGraphSingle> list = new ArrayList<>();
            try (ResultSet resultSet = statement.executeQuery()){
                while (resultSet.next()) {
                    // Labels are hour numbers, and hours with no client buckets are missing from
                    // the result.
                    list.add(new NbiRadiusItemGraphSingle(Integer.toString(resultSet.getInt(1)),
                                                          resultSet.getDouble(2)));
                }
            }
            return new NbiGraphItemResponse(new NbiRadiusItemGraphArray(
                list.toArray(new NbiRadiusItemGraphSingle[list.size()])));
        } catch (CyberixException ee) {
            throw ee;
        } catch (SQLException se) {
            Log.db.error("DB error, sql: " + sql, se);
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
     * The column name comes from a Radacct constant, so only a constant's name can be formatted
     * into the SQL text. The name must match exactly, including case. Otherwise valueOf throws
     * IllegalArgumentException, and a null name throws NullPointerException.
     */
    private static String radacctColumn(String field) {
        return Radacct.valueOf(field).name();
    }

}
