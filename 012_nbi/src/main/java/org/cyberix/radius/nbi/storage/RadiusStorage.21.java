/*
 * Counts and lists RADIUS user rows from the radstat table, and builds grouped statistics from
 * radstat and radacct. The count methods build an SqlFilter and pass it to one private helper,
 * which runs SELECT COUNT(*) over the filter's WHERE clause and binds its parameters. The paged
 * listing builds the same kind of filter and adds a validated ORDER BY and a LIMIT. It then maps
 * each row to a flat user object and loads that user's Calling-Station-Id attributes. The count
 * and listing methods use a connection the caller passes in and never close it. The statistic
 * methods open and close their own replica connection.
 */
package org.cyberix.radius.nbi.storage;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.time.StopWatch;
import org.cyberix.radius.nbi.auth.UserDetails;
import org.cyberix.radius.nbi.commander.domain.DomainAwareStorage;
import org.cyberix.radius.nbi.db.SqlFilter;
import org.cyberix.radius.nbi.exception.DBException;
import org.cyberix.radius.nbi.exception.CyberixException;
import org.cyberix.radius.nbi.exception.SystemErrorException;
import org.cyberix.radius.nbi.logger.Log;
import org.cyberix.radius.nbi.object.ErrorCode;
import org.cyberix.radius.nbi.object.OrderLimitCause;
import org.cyberix.radius.nbi.object.RadiusAttrObj;
import org.cyberix.radius.nbi.object.RadiusUser;
import org.cyberix.radius.nbi.object.UserCategory;
import org.cyberix.radius.nbi.object.response.NbiRadiusItemGraphArray;
import org.cyberix.radius.nbi.object.response.NbiRadiusItemGraphSingle;
import org.cyberix.radius.nbi.object.response.StatisticCons;
import org.cyberix.radius.nbi.object.response.radiusUser.NbiRadiusUserFilter;
import org.cyberix.radius.nbi.object.response.radiusUser.NbiRadiusUserFlat;
import org.cyberix.radius.nbi.object.response.statistic.NbiGraphItemResponse;
import org.cyberix.radius.nbi.tools.CommonUtils;
import org.cyberix.radius.nbi.tools.DomainUtils;
import org.cyberix.radius.nbi.tools.RequestInfo;
import org.cyberix.radius.nbi.tools.SqlTools;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Component;

@Component
@Lazy
public class RadiusStorage extends CyberixStorage implements DomainAwareStorage, RadiusDBConstants {

    // Statistic queries retrieving
    // <editor-fold desc="Statistic queries retrieving" defaultstate="collapsed">
    /**
     * Helper method that retrieves users count from table radstat
     *
     * @param conn   database connection
     * @param filter radstat filter
     * @return users count
     * @throws CyberixException on any issues
     */
    private long retrieveRadstatUsersCount(Connection conn, SqlFilter filter) throws CyberixException {
        // Stays -1 only if the query returns no row at all. A COUNT(*) query normally returns
        // exactly one row, so callers usually get a count of zero or more.
        long result = -1L;
        StopWatch stopWatch = new StopWatch();
        stopWatch.start();

        // The table name is fixed and only the filter's WHERE clause is spliced in. Every value
        // stays a bound parameter, set in the order the filter stores them.
        String sql = String.format("SELECT COUNT(*) FROM %s WHERE %s",
                "radstat",
                filter.getWhereClause());

        // Try-with-resources closes the statement and result set but not the connection, which
        // stays owned by the caller.
        try (PreparedStatement statement = conn.prepareStatement(sql)) {
            setParamsToStatement(statement, filter.getParameters());
            Log.db.debug(statement.toString());

            try (ResultSet rs = statement.executeQuery()) {
                if (rs.next())
                    result = rs.getLong(1);
            }
        } catch (SQLException se) {
            // Driver errors become DBException tagged "radius", and any other failure becomes
            // SystemErrorException. The finally block logs the elapsed time on every path,
            // including failures.
            Log.db.error("DB error, sql: " + sql, se);
            throw new DBException("radius", se, se.getMessage());
        } catch (Exception e) {
            Log.db.error("System error", e);
            throw new SystemErrorException(e, e.getMessage());
        } finally {
            stopWatch.stop();
            Log.db.debug("Finish in %s", stopWatch.toString());
        }
        return result;
    }

    /**
     * Get users created today
     *
     * @param conn       existing connection
     * @param role       privilege
     * @param domain     data domain
     * @param categories list of categories
     * @return count of users
     * @throws CyberixException
     */
    public long retrieveRadstatUsersCreatedTodayCount(Connection conn, UserDetails role, String domain, String[] categories) throws CyberixException {
        SqlFilter filter = new SqlFilter();
        // The privilege clause for the caller's role is added first, so a caller-supplied domain
        // can only narrow the rows the role may already see.
        filter.put(DomainUtils.getReverseDomainClause(null, Radstat.userdomain.name(), role));

        if (domain != null) {
            // Если начинается с точки, то нужно добавлять все вложенные домены
            // иначе проверяем полное совпадение
            if (domain.startsWith(".")) {
                // userdomain is stored reversed, as the REVERSE calls in this class show. For
                // ".a.b" the reversed text is "b.a.". Dropping its last character gives the exact
                // match "b.a", and the escaped prefix "b.a." plus % matches every nested domain
                // such as "b.a.c".
                String reverseDomain = StringUtils.reverse(domain);
                filter.put(
                        " ( " + Radstat.userdomain.name() + "= ? OR " +
                        Radstat.userdomain.name() + " LIKE ? ) ",
                        reverseDomain.substring(0, reverseDomain.length() - 1),
                        CommonUtils.escapeLike(reverseDomain) + '%'
                );
            } else
                filter.put(Radstat.userdomain.name() + " = REVERSE(?) ", domain);
        }
        // Null or empty categories add no clause. For {"x","y"} the clause is "category = ? OR
        // category = ?", with the two values bound in array order.
        if (categories != null && categories.length > 0) {
            String categoryWhere = Arrays.stream(categories)
                    .map(cat -> Radstat.category.name() + " = ?")
                    .collect(Collectors.joining(" OR "));
            filter.put(categoryWhere, (Object[]) categories);
        }

        // CURDATE() is compared as midnight of the database's current day. Because the test is
        // strictly greater, rows stamped exactly at midnight are not counted.
        filter.put(Radstat.create_date.name() + " > CURDATE()");

        return retrieveRadstatUsersCount(conn, filter);
    }

    /**
     * Get users count with 'free' filter
     *
     * @param conn       existing connection
     * @param role       privilege
     * @param domain     data domain
     * @param categories list of categories
     * @return count of users
     * @throws CyberixException
     */
    public long retrieveRadstatUsersCountWithFreeFilter(Connection conn, UserDetails role,
                                                        String domain, String[] categories) throws CyberixException {
        // Differs from the field-filter variant only in how SqlTools builds the WHERE clause. The
        // counting itself is shared.
        SqlFilter filter = SqlTools.constructRadstatUserQueryWhereClause(domain, role, categories);
        return retrieveRadstatUsersCount(conn, filter);
    }

    /**
     * Get users count with fixed users query fields filter
     *
     * @param conn         existing connection
     * @param role         privilege
     * @param domain       data domain
     * @param categories   list of categories
     * @param fieldFilters fixed user query fields filter
     * @return count of users
     * @throws CyberixException
     */
    public long retrieveRadstatUsersCountWithFieldsFilter(Connection conn, UserDetails role,
                                                          String domain, String[] categories,
                                                          NbiRadiusUserFilter fieldFilters) throws CyberixException {
        // Uses the same filter builder as retrieveRadstatUsersWithFieldsFilter, so this total
        // matches the rows that the listing pages through.
        SqlFilter filter = SqlTools.constructRadstatUserWhereQueryWithFieldFilters(domain, role, categories, fieldFilters);
        return retrieveRadstatUsersCount(conn, filter);
    }

    /**
     * Main method for users retrieving
     *
     * @param conn       database connection
     * @param role       auth data
     * @param domain     domain
     * @param categories user categories
     * @param startIndex start index
     * @param count      count of users
     * @param order      field in radstat table for sorting
     * @param orderType  sort type
     * @param filter     user fields filter
     * @return list of NbiRadiusUserFlat objects
     * @throws CyberixException on any issues
     */
    public List<NbiRadiusUserFlat> retrieveRadstatUsersWithFieldsFilter(Connection conn,
                                                                        UserDetails role, String domain, String[] categories,
                                                                        int startIndex, int count, String order,
                                                                        OrderLimitCause.OrderType orderType,
                                                                        NbiRadiusUserFilter filter) throws CyberixException {
        StringBuilder sql = null;
        List<NbiRadiusUserFlat> result = new LinkedList<>();

        // Dates and times are shown with the MEDIUM time style. Seconds are dropped (SHORT style)
        // as soon as any requested category is voucher or voucher_bras.
        int timeFormat = DateFormat.MEDIUM;

        // categories must not be null here, because the for-each loop iterates the array directly.
        for (String category : categories) {
            if (UserCategory.voucher.name().equals(category) || UserCategory.voucher_bras.name().equals(category))
                timeFormat = DateFormat.SHORT;
        }

        // The formatter uses the JVM default locale. It is shared by every date field of every row
        // mapped below.
        DateFormat dateFormat = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, timeFormat);
        StopWatch stopWatch = new StopWatch();
        stopWatch.start();
        try {
            SqlFilter sqlFilter = SqlTools.constructRadstatUserWhereQueryWithFieldFilters(domain, role, categories, filter);

            sql = new StringBuilder();
            // REVERSE turns the stored domain back into readable order. The alias keeps the column
            // name, so the row mapper can still read it by Radstat.userdomain's name.
            sql.append(String.format("SELECT %1$s, REVERSE(%2$s) as %2$s, %3$s, %4$s, %5$s, %6$s, %7$s, %8$s, %9$s, %10$s, %11$s, %12$s, " +
                            "%13$s, %14$s, %15$s, %16$s, %17$s, %18$s, %19$s, %20$s, %21$s, %22$s, %23$s, %24$s, %25$s, %26$s, " +
                            "%27$s, %28$s, %29$s, %30$s, %31$s FROM %32$s WHERE %33$s",
                    Radstat.username,
                    Radstat.userdomain,
                    Radstat.create_date,
                    Radstat.mac,
                    Radstat.ssid,
                    Radstat.family,
                    Radstat.name,
                    Radstat.country,
                    Radstat.state,
                    Radstat.location,
                    Radstat.devision,
                    Radstat.positio,
                    Radstat.email,
                    Radstat.phone,
                    Radstat.deactivated,
                    Radstat.deactivation_until,
                    Radstat.tariff_name,
                    Radstat.validity_period,
                    Radstat.user_update_date,
                    Radstat.legal_id,
                    Radstat.organization,
                    Radstat.category,
                    Radstat.operator_family,
                    Radstat.operator_name,
                    Radstat.operator_phone,
                    Radstat.advertising,
                    Radstat.hotspotinactive,
                    Radstat.dev_os,
                    Radstat.dev_vendor,
                    Radstat.dev_browser,
                    Radstat.dev_type,
                    "radstat",
                    sqlFilter.getWhereClause()));

            // Only a name that Radstat.valueOf accepts may reach the ORDER BY text, and an unknown
            // name fails with INCORRECT_ORDER_BY_VALUE. A null orderType falls back to ASC. Adding
            // id as a second key gives rows with equal sort values a fixed order, so pages neither
            // overlap nor skip rows.
            if (!StringUtils.isEmpty(order)) {
                try {
                    Radstat.valueOf(order);
                    String oType = orderType == null ? "ASC" : orderType.name();
                    sql.append(String.format(" ORDER BY %s %s, %s %s", order, oType, Radstat.id, oType));
                } catch (IllegalArgumentException exception) {
                    throw new CyberixException(ErrorCode.INCORRECT_ORDER_BY_VALUE, exception);
                }
            } else sql.append(String.format(" ORDER BY %s ASC", Radstat.id));

            // MySQL-style LIMIT offset,count. For example, startIndex 20 and count 10 return the
            // 21st to 30th matching rows.
            sql.append(String.format(" LIMIT %d,%d", startIndex, count));
            Log.db.debug("SQL statement: %s", sql.toString());

            try (PreparedStatement statement = conn.prepareStatement(sql.toString())) {
                setParamsToStatement(statement, sqlFilter.getParameters());
                try (ResultSet rs = statement.executeQuery()) {
                    Log.db.debug(statement.toString());
                    while (rs.next()) {
                        NbiRadiusUserFlat user = new NbiRadiusUserFlat();
                        user.setUserName(rs.getString(Radstat.username.name()));
                        user.setUserDomain(rs.getString(Radstat.userdomain.name()));
                        // Each timestamp is formatted only when it is non-null, so missing dates
                        // leave the corresponding field unset.
                        Date createDate = rs.getTimestamp(Radstat.create_date.name());
                        if (createDate != null)
                            user.setCreateDate(dateFormat.format(createDate));
                        try {
                            Date userUpdateDate = rs.getTimestamp(Radstat.user_update_date.name());
                            // A timestamp whose string form equals this fixed value is handled
                            // like null and leaves the update date unset. If reading the column
                            // fails, only a warning is logged and the row is still returned.
                            if (userUpdateDate != null && !userUpdateDate.toString().equals("1971-01-01 00:00:01.0"))
                                user.setUserUpdateDate(dateFormat.format(userUpdateDate));
                        } catch (SQLException exception) {
                            Log.db.warn(exception);
                        }
                        user.setMac(rs.getString(Radstat.mac.name()));
                        user.setSsid(rs.getString(Radstat.ssid.name()));
                        user.setFamily(rs.getString(Radstat.family.name()));
                        user.setName(rs.getString(Radstat.name.name()));
                        user.setDevision(rs.getString(Radstat.devision.name()));
                        user.setPosition(rs.getString(Radstat.positio.name()));
                        user.setOrganization(rs.getString(Radstat.organization.name()));
                        user.setCountry(rs.getString(Radstat.country.name()));
                        user.setState(rs.getString(Radstat.state.name()));
                        user.setLocation(rs.getString(Radstat.location.name()));
                        user.setEmail(rs.getString(Radstat.email.name()));
                        user.setPhone(rs.getString(Radstat.phone.name()));
                        user.setDeactivated(rs.getBoolean(Radstat.deactivated.name()));
                        Date deactUntil = rs.getTimestamp(Radstat.deactivation_until.name());
                        if (deactUntil != null)
                            user.setDeactivationUntil(dateFormat.format(deactUntil));
                        user.setTariff_name(rs.getString(Radstat.tariff_name.name()));
                        // getObject keeps SQL NULL as null, whereas getInt would turn it into 0.
                        // The null check below depends on this.
                        user.setValidity_period((Integer) rs.getObject(Radstat.validity_period.name()));

                        // The valid-until date is set only when both the validity period and the
                        // create date are present.
                        if (user.getValidity_period() != null) {
                            if (user.getCreateDate() != null) {
                                Date validUntil = rs.getTimestamp(Radstat.create_date.name());
                                // The create timestamp is read again so the earlier value is not
                                // changed. validity_period is treated as minutes: 90 adds
                                // 90*60*1000 = 5,400,000 ms, so a user created at 10:00 is valid
                                // until 11:30.
                                validUntil.setTime(validUntil.getTime() + (Long.valueOf(user.getValidity_period()) * 60 * 1000));
                                user.setValidUntil(dateFormat.format(validUntil));
                            }
                        }

                        user.setLegalId(rs.getString(Radstat.legal_id.name()));
                        user.setCategory(rs.getString(Radstat.category.name()));
                        user.setClientFamily(rs.getString(Radstat.operator_family.name()));
                        user.setClientName(rs.getString(Radstat.operator_name.name()));
                        user.setClientPhone(rs.getString(Radstat.operator_phone.name()));
                        user.setAdvertisingPermitted(rs.getBoolean(Radstat.advertising.name()));
                        user.setHotspotInactive(rs.getBoolean(Radstat.hotspotinactive.name()));
                        user.setDeviceOs(rs.getString(Radstat.dev_os.name()));
                        user.setDeviceVendor(rs.getString(Radstat.dev_vendor.name()));
                        user.setDeviceBrowser(rs.getString(Radstat.dev_browser.name()));
                        user.setDeviceType(rs.getInt(Radstat.dev_type.name()));

                        // get user's mac`s address
                        RadiusUser radUser = new RadiusUser(user.getUserName(), user.getUserDomain());
                        // Runs one attribute lookup for every row. The values of all
                        // Calling-Station-Id attributes become the user's MAC list, which is
                        // always set, and is empty when there are none.
                        fillAttributeObj(radUser);
                        List<RadiusAttrObj> macsListAttr = radUser.getAttrList("Calling-Station-Id");

                        if (macsListAttr != null && !macsListAttr.isEmpty()) {
                            List<String> macsList = macsListAttr.stream()
                                    .map(RadiusAttrObj::getValue)
                                    .collect(Collectors.toList());
                            Log.l.debug("Macs List of user: " + user.getUserName() + "; macList: " + macsList);
                            if (!macsList.isEmpty())
                                user.setMacsList(macsList);
                            else
                                user.setMacsList(new ArrayList<>());
                        } else
                            user.setMacsList(new ArrayList<>());

                        result.add(user);
                    }
                }
            }
        } catch (SQLException se) {
            Log.db.error("DB error, sql: " + sql, se);
            throw new DBException("radius", se, se.getMessage());
        } catch (CyberixException ee) {
            throw ee;
        } catch (Exception e) {
            Log.db.error("System error", e);
            throw new SystemErrorException(e, e.getMessage());
        } finally {
            stopWatch.stop();
            Log.db.debug("Finish in %s", stopWatch.toString());
        }

        return result;
    }

    /**
     * Get grouped statistic on users by certain field
     *
     * @param startTime start datetime
     * @param endTime   end datetime
     * @param apDomain  Ap domain
     * @param type      ssid type
     * @param groupBy   field to group by
     * @param update    filter by user_update_date instead of create_date
     * @param nasIp     bras/ap ip addr pattern
     * @return response object with statistic data
     * @throws CyberixException on any issues
     */
    public NbiGraphItemResponse getRadstatUsersGroupBy(Date startTime, Date endTime, String apDomain, StatisticCons.ClientType type, String groupBy, boolean update, String nasIp) throws CyberixException {
        // Every comma-separated entry of groupBy must be a Radstat column, because groupBy is
        // spliced into the SQL twice below.
        checkRadstatColumns(groupBy);
        // The update flag decides whether the time window applies to user_update_date or to
        // create_date.
        StringBuilder where = new StringBuilder(update ? "user_update_date>=? and user_update_date<?" : "create_date>=? and create_date<?");
        where.append(" and ");
        where.append(getSsidTypeFilter(type, null, !update));

        if (apDomain != null && !apDomain.isEmpty()) {
            where.append(" and ");
            where.append(DomainUtils.getNestedDomainClause(apDomain, null, Radstat.apdomain.name(), true));
        }

        where.append(" and ");
        where.append(DomainUtils.getDomainClause(null, Radstat.userdomain.name(), RequestInfo.getCurrent().getUserDetails().getDomains(), true));

        // When nasIp is null no clause is added. Otherwise its escaped LIKE pattern becomes
        // parameter 3.
        if (nasIp != null) {
            where.append(" and ").append(Radstat.nasipaddress.name()).append(" LIKE ?");
        }

        // CONCAT joins the grouped columns into one key per group. For example, groupBy "ssid"
        // yields one row per SSID with its count.
        String sql = String.format(
                "select concat(%s), count(*) from radstat where %s group by %s",
                groupBy,
                where.toString(),
                groupBy);
        StopWatch stopWatch = new StopWatch();
        stopWatch.start();
        try (Connection conn = getRadiusReplicaConnection()) {
            setSqlInfo(conn, sql);

            List<NbiRadiusItemGraphSingle> list = new ArrayList<>();
            try (PreparedStatement statement = conn.prepareStatement(sql)) {
                // Fixed indexes 1 to 3 require that the ssid-type and domain clauses add no
                // placeholders of their own.
                statement.setTimestamp(1, new java.sql.Timestamp(startTime.getTime()));
                statement.setTimestamp(2, new java.sql.Timestamp(endTime.getTime()));
                if (nasIp != null)
                    statement.setString(3, CommonUtils.escapeLike(nasIp));

                try (ResultSet resultSet = statement.executeQuery()) {
                    while (resultSet.next()) {
                        final String key = resultSet.getString(1);
                        final long value = resultSet.getLong(2);

                        // In MySQL, CONCAT returns NULL when any argument is NULL, so groups with
                        // a NULL column are left out of the list. Their rows are still included in
                        // the total computed below.
                        if (key == null)
                            continue;

                        list.add(new NbiRadiusItemGraphSingle(key, value));
                    }
                }
            }

            // get radstat users/vouchers count
            sql = String.format("select count(*) from radstat where %s", where.toString());
            setSqlInfo(conn, sql);

            long total = 0;
            // The total reuses the same WHERE text and the same bindings. Because of the skipped
            // NULL keys, it can be larger than the sum of the listed counts.
            try (PreparedStatement statement = conn.prepareStatement(sql)) {
                statement.setTimestamp(1, new java.sql.Timestamp(startTime.getTime()));
                statement.setTimestamp(2, new java.sql.Timestamp(endTime.getTime()));
                if (nasIp != null)
                    statement.setString(3, CommonUtils.escapeLike(nasIp));

                try (ResultSet resultSet = statement.executeQuery()) {
                    if (resultSet.next()) {
                        total = resultSet.getLong(1);
                    }
                }
            }

            NbiGraphItemResponse response = new NbiGraphItemResponse(
                    new NbiRadiusItemGraphArray(list.toArray(new NbiRadiusItemGraphSingle[list.size()])));
            // The overall row count travels as a decimal string in the response detail.
            response.setDetail(Long.toString(total));

            return response;
        } catch (CyberixException ee) {
            throw ee;
        } catch (SQLException se) {
            Log.db.error("DB error, sql: " + sql, se);
            throw new DBException("radius", se, se.getMessage());
        } catch (Exception e) {
            Log.db.error("System error", e);
            throw new SystemErrorException(e, e.getMessage());
        } finally {
            stopWatch.stop();
            Log.db.debug("Finish in %s", stopWatch.toString());
        }
    }

    /**
     * Checks that every comma separated entry is a radstat column
     *
     * @param columns comma separated column names
     * @throws CyberixException if an entry is not a radstat column
     */
    private static void checkRadstatColumns(String columns) throws CyberixException {
        // Entries are trimmed, so "ssid, mac" passes. An empty string splits into a single empty
        // entry, which valueOf rejects. Any rejected entry reports INCORRECT_ORDER_BY_VALUE.
        for (String column : columns.split(",")) {
            try {
                Radstat.valueOf(column.trim());
            } catch (IllegalArgumentException exception) {
                throw new CyberixException(ErrorCode.INCORRECT_ORDER_BY_VALUE, exception);
            }
        }
    }

    /**
     * Get average sessions count by day of week
     *
     * @param startTime start datetime
     * @param endTime   end datetime
     * @param apDomain  Ap domain
     * @param type      ssid type
     * @param nasIp     bras/ap ip addr pattern
     * @return response object with statistic data
     * @throws CyberixException on any issues
     */
    public NbiGraphItemResponse getAverageSessionsByDayOfWeek(Date startTime, Date endTime,
                                                              String apDomain, StatisticCons.ClientType type, String nasIp) throws CyberixException {
        // The time window is applied to radacct session start times. Domains are taken from
        // radacct's own domain and AP-domain columns.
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

        // The inner query counts sessions per calendar date, and the outer query averages those
        // counts per DAYOFWEEK (1 is Sunday, 7 is Saturday). Dates with no sessions produce no
        // inner row, so they are not averaged in as zero. Two Mondays with 10 and 20 sessions give
        // key 2 and value 15.0.
        String sql = String.format("select DAYOFWEEK(a.day), AVG(a.sessions) FROM (select DATE(acctstarttime) as day, count(*) as sessions from radacct where %s group by day) as a group by DAYOFWEEK(a.day)",
                where.toString());
        StopWatch stopWatch = new StopWatch();
        stopWatch.start();
        try (Connection conn = getRadiusReplicaConnection()) {
            try (PreparedStatement statement = conn.prepareStatement(sql)) {
                setSqlInfo(conn, sql);
                // Parameter positions follow the same layout as in getRadstatUsersGroupBy: start
                // time, end time, then the optional NAS pattern.
                statement.setTimestamp(1, new java.sql.Timestamp(startTime.getTime()));
                statement.setTimestamp(2, new java.sql.Timestamp(endTime.getTime()));
                if (nasIp != null)
                    statement.setString(3, CommonUtils.escapeLike(nasIp));

                List<NbiRadiusItemGraphSingle> list = new ArrayList<>();
                try (ResultSet resultSet = statement.executeQuery()) {
                    while (resultSet.next()) {
                        // The weekday number becomes the item key as text, and the average is kept
                        // as a double.
                        list.add(new NbiRadiusItemGraphSingle(Integer.toString(resultSet.getInt(1)), resultSet.getDouble(2)));
                    }
                }

                return new NbiGraphItemResponse(
                        new NbiRadiusItemGraphArray(list.toArray(new NbiRadiusItemGraphSingle[list.size()])));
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
            stopWatch.stop();
            Log.db.debug("Finish in %s", stopWatch.toString());
        }
    }
    // </editor-fold desc="Statistic queries retrieving">
}
