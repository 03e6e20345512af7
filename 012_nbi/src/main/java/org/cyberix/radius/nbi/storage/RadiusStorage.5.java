/*
 * Reads RADIUS user accounts and their accounting totals from a replica database over JDBC. SQL
 * text is built from column constants, and filter values are bound as statement parameters. Each
 * public method without a Connection opens a replica connection in try-with-resources and hands it
 * to an overload that takes a connection, so a caller can also run several steps on one
 * connection. A typical flow lists username/domain pairs from radcheck, then sums radacct counters
 * for each pair, then fills each result with its distinct calling-station ids. Domain columns are
 * compared through REVERSE(?) and selected as REVERSE(domain), so callers always pass and receive
 * domains in readable order.
 */
package org.cyberix.radius.nbi.storage;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import org.apache.commons.lang3.time.StopWatch;
import org.cyberix.radius.nbi.auth.UserDetails;
import org.cyberix.radius.nbi.commander.domain.DomainAwareStorage;
import org.cyberix.radius.nbi.db.SqlFilter;
import org.cyberix.radius.nbi.exception.DBException;
import org.cyberix.radius.nbi.exception.CyberixException;
import org.cyberix.radius.nbi.exception.SystemErrorException;
import org.cyberix.radius.nbi.logger.Log;
import org.cyberix.radius.nbi.object.CyberixPair;
import org.cyberix.radius.nbi.object.NameDomain;
import org.cyberix.radius.nbi.object.OrderLimitCause;
import org.cyberix.radius.nbi.object.RadiusAttr;
import org.cyberix.radius.nbi.object.response.NbiAcct;
import org.cyberix.radius.nbi.object.response.statistic.NbiAccountStatistics;
import org.cyberix.radius.nbi.tools.CommonUtils;
import org.cyberix.radius.nbi.tools.DomainUtils;
import org.cyberix.radius.nbi.tools.RequestInfo;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Component;

@Component
@Lazy
public class RadiusStorage extends CyberixStorage implements DomainAwareStorage, RadiusDBConstants {

    /**
     * Returns one page of accounting records plus an optional total. The total is fullCount when
     * the page came back full and null otherwise, so a null total tells the caller the list is
     * already complete. fullCount is not computed here; the caller supplies it.
     */
    public CyberixPair<List<NbiAcct>, Integer>  searchAccountingListForUser(UserDetails role,
                                                                          String username,
                                                                          String domain,
                                                                          Date startTime, Date stopTime,
                                                                          SqlFilter auxFilter,
                                                                          OrderLimitCause cause,
                                                                          int fullCount)
            throws CyberixException {
        // The base filter covers user, domain, time range and the caller's role. auxFilter is
        // merged into it afterwards, so its conditions and parameters follow the base ones.
        SqlFilter sqlFilter = buildAccountingListWhereClause(username, domain, startTime, stopTime, role);
        if (auxFilter != null) {
            sqlFilter.put(auxFilter);
        }

        // The where text and the parameter list come from the same filter, so the order of the
        // placeholders matches the order of the values.
        String sqlWhere = sqlFilter.getWhereClause();
        List<Object> params = sqlFilter.getParameters();

        int limit;
        String sqlOrderLimit;
        // With a cause, both the page size and the ORDER BY/LIMIT text come from it. Without one,
        // the page size defaults to 1000 and only a plain LIMIT is added, with no ordering.
        if (cause != null) {
            limit = cause.getCount();
            sqlOrderLimit = cause.getSqlOrderLimit();
        } else {
            limit = 1000;
            sqlOrderLimit = "LIMIT " + limit;
        }

        // getWhereClause yields only the conditions, so the WHERE keyword is added here before the
        // order/limit text.
        List<NbiAcct> accountingsList = searchAccountingListWONas("WHERE " + sqlWhere + " " + sqlOrderLimit,
                                                                  params.toArray());
        // For example, with a limit of 1000: 1000 rows means more may exist, so fullCount is
        // returned; 999 rows means everything was read, so null is returned.
        return new CyberixPair<>(accountingsList, (accountingsList.size() == limit) ? fullCount : null);
    }

    /**
     * CyberixException is rethrown unchanged so that DBException and similar errors keep their type.
     * Any other failure, including one while closing the connection, is logged and wrapped as a
     * system error.
     */
    public List<NameDomain> getRadiusUserAccount(String usernameFilter,
                                                 String domainFilter,
                                                 OrderLimitCause orderLimitCause)
            throws CyberixException {

        try (Connection connection = getRadiusReplicaConnection()) {
            return getRadiusUserAccount(connection, usernameFilter, domainFilter, orderLimitCause);
        } catch (CyberixException e) {
            throw e;
        } catch (Exception ex) {
            Log.db.error("Unknown system error", ex);
            throw new SystemErrorException(ex,
                                           "Unknown system error while radius users reading");
        }
    }


    /**
     * Sums traffic, session time and lost output packets over radacct, with one row for each
     * username/domain pair the current role may see. The pair set is optionally narrowed by
     * username pattern, domain and start-time window.
     */
    public List<NbiAccountStatistics> getRadiusUserStatsticsOnlyRadacct(String usernameFilter,
                                                            String domainFilter,
                                                            Date timeStart,
                                                            Date timeEnd,
                                                            OrderLimitCause orderLimitCause) throws DBException,
                                                                                                    SystemErrorException {


        Log.db.debug("Start. usernameFilter: '%s', domainFilter: '%s'", usernameFilter, domainFilter);



        // Result columns by position are: 1 username, 2 readable domain, 3 to 6 the four sums, 7
        // the session count. The reading loop below depends on this order.
        String query = String.format("SELECT %s, REVERSE(%s), SUM(%s),SUM(%s),SUM(%s),SUM(%s),COUNT(*) FROM %s",
                RadiusDBConstants.Radacct.username,
                RadiusDBConstants.Radacct.domain,
                RadiusDBConstants.Radacct.acctinputoctets,
                RadiusDBConstants.Radacct.acctoutputoctets,
                RadiusDBConstants.Radacct.acctsessiontime,
                RadiusDBConstants.Radacct.outputpacketlost,
                "radacct");
        
        // The role comes from the current request. Its reversed-domain clause is always the first
        // condition, which is why every later condition begins with AND.
        UserDetails role = RequestInfo.getCurrent().getUserDetails();
        StringBuilder whereClause = new StringBuilder(" WHERE ");
        List<Object> paramList = new ArrayList<>();

        whereClause.append(DomainUtils.getReverseDomainClause(role));

        // добавим фильтр по NBIUSERNAME
        if (usernameFilter != null) {
            // The username filter is matched with LIKE after passing through
            // CommonUtils.escapeLikeAndSql.
            whereClause.append(String.format(" AND %s like ? ", RadiusDBConstants.Radacct.username));
            paramList.add(CommonUtils.escapeLikeAndSql(usernameFilter));
        }

        // A filter equal to the root domain adds no domain condition at all, so every domain the
        // role allows is included.
        if (domainFilter != null && !domainFilter.equals(getRootDomainWithPoint())) {
            // Example: ".example.org" binds "example.org" for an exact match and "%.example.org"
            // for the LIKE. Reversed in SQL, the LIKE pattern becomes "gro.elpmaxe.%", which
            // matches every subdomain ending in ".example.org". A filter holding ? or % skips this
            // branch.
            if (domainFilter.startsWith(".") && !domainFilter.contains("?") && !domainFilter.contains("%")) {
                whereClause.append(String
                                           .format(" AND (%s = REVERSE(?) OR %s LIKE REVERSE(?)) ",
                                                   RadiusDBConstants.Radacct.domain.name(),
                                                   RadiusDBConstants.Radacct.domain.name()));
                paramList.add(domainFilter.substring(1));
                paramList.add("%" + CommonUtils.escapeLike(domainFilter));

            } else {
                // Any other filter is treated as a LIKE pattern. It is reversed in SQL, so the
                // pattern is matched against the stored reversed domain.
                whereClause.append(String.format(" AND %s like REVERSE(?) ", RadiusDBConstants.Radacct.domain.name()));
                paramList.add(CommonUtils.escapeLikeAndSql(domainFilter));
            }
        }


        // фильтр по времени
        DateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        // Sessions are selected by start time in a half-open window: start inclusive, end
        // exclusive. Either bound may be null, which leaves that side open. The dates are
        // formatted in the JVM's default time zone.
        if (timeStart != null) {
            whereClause.append(String.format(" AND (%s>='%s') ",
                                             RadiusDBConstants.Radacct.acctstarttime.name(),
                                             df.format(timeStart)));
        }

        if (timeEnd != null) {
            whereClause.append(String.format(" AND (%s<'%s') ",
                                             RadiusDBConstants.Radacct.acctstarttime.name(),
                                             df.format(timeEnd)));
        }

        // Grouping by username and domain yields one aggregated row per account, which the loop
        // maps to one statistics object.
        String groupClause = String.format(" GROUP BY %s, %s ",
                                           RadiusDBConstants.Radacct.username,
                                           RadiusDBConstants.Radacct.domain);

        Object[] params = paramList.toArray();

        query += whereClause.toString();
        query += groupClause;

        // The order/limit text is appended after GROUP BY, so any ordering or limit applies to the
        // aggregated rows.
        if (orderLimitCause != null) {
            query += orderLimitCause.toString();
        }




        Log.db.debug("query: '%s', params: '%s'", query, Arrays.toString(params));

        LinkedList<NbiAccountStatistics> result = new LinkedList<>();

        StopWatch stopWatch = new StopWatch();
        stopWatch.start();
        // The connection and the statement are both owned here, and both are closed when the block
        // ends.
        try (Connection connection = getRadiusReplicaConnection();
             PreparedStatement statement = connection.prepareStatement(query) ) {
            setParamsToStatement(statement, params);
            try (ResultSet resultSet = statement.executeQuery()) {
                while (resultSet.next()) {
                    NbiAccountStatistics as = new NbiAccountStatistics();
                    as.setUsername(resultSet.getString(1));
                    as.setDomain(resultSet.getString(2));
                    // SUM returns NULL when every value in a group is NULL, and that becomes a
                    // null field. toBigInteger drops any fractional part.
                    BigDecimal bigDecimal = resultSet.getBigDecimal(3);
                    as.setInputOctets(bigDecimal == null ? null : bigDecimal.toBigInteger());
                    bigDecimal = resultSet.getBigDecimal(4);
                    as.setOutputOctets(bigDecimal == null ? null : bigDecimal.toBigInteger());
                    bigDecimal = resultSet.getBigDecimal(5);
                    as.setSessionTime(bigDecimal == null ? null : bigDecimal.toBigInteger());
                    bigDecimal = resultSet.getBigDecimal(6);
                    as.setOutputBytesDrop(bigDecimal == null ? null : bigDecimal.toBigInteger());


                    // COUNT(*) is never NULL, so getLong returns the real count for the group.
                    as.setSessionsCount(resultSet.getLong(7));


                    result.add(as);
                }
            }
        } catch (SQLException e) {
            Log.db.error("Failed to read from DB", e);
            throw new DBException("radius", e, "Failed to read from DB");
        } catch (Exception ex) {
            Log.db.error("Unknown error while read from DB");
            throw new SystemErrorException(ex, "Unknown error while read from DB");
        } finally {
            stopWatch.stop();
            Log.l.debug("Finish in %s", stopWatch.toString());
        }

        return result;
    }

    /**
     * Lists username and readable domain from radcheck, limited to rows whose attribute is the
     * cleartext-password attribute. The result is one pair per account with such an entry. The
     * connection belongs to the caller and is left open.
     */
    public List<NameDomain> getRadiusUserAccount(Connection connection,
                                                 String usernameFilter,
                                                 String domainFilter,
                                                 OrderLimitCause orderLimitCause)
            throws DBException, SystemErrorException {


        Log.db.debug("Start. usernameFilter: '%s', domainFilter: '%s'", usernameFilter, domainFilter);



        String query = String.format("SELECT %s,REVERSE(%s) as domain FROM %s",
                "username",
                RadiusDBConstants.Nas.domain,
                "radcheck");

        UserDetails role = RequestInfo.getCurrent().getUserDetails();
        StringBuilder whereClause = new StringBuilder(" WHERE ");
        List<Object> paramList = new ArrayList<>();

        // The role's domain clause comes first, so the attribute condition and the optional
        // filters can each begin with AND.
        whereClause.append(DomainUtils.getReverseDomainClause(role));
        RadiusAttr radiusAttr = RadiusAttr.getCleartextPassword();
        // Only the attribute name is bound; the value of the radcheck row is never read.
        whereClause.append(String.format(" AND %s = ? ", RadiusDBConstants.RadiusField.attribute));
        paramList.add(radiusAttr.getName());

        // добавим фильтр по NBIUSERNAME
        if (usernameFilter != null) {
            whereClause.append(String.format(" AND %s like ? ", RadiusDBConstants.Radacct.username));
            paramList.add(CommonUtils.escapeLikeAndSql(usernameFilter));
        }

        // The domain filter follows the same rules as in getRadiusUserStatsticsOnlyRadacct: a
        // root-domain filter is skipped, a leading-dot filter matches the domain and its
        // subdomains, and any other filter is a LIKE pattern.
        if (domainFilter != null && !domainFilter.equals(getRootDomainWithPoint())) {
            if (domainFilter.startsWith(".") && !domainFilter.contains("?") && !domainFilter.contains("%")) {
                whereClause.append(String
                                           .format(" AND (%s = REVERSE(?) OR %s LIKE REVERSE(?)) ",
                                                   RadiusDBConstants.Radacct.domain.name(),
                                                   RadiusDBConstants.Radacct.domain.name()));
                paramList.add(domainFilter.substring(1));
                paramList.add("%" + CommonUtils.escapeLike(domainFilter));

            } else {
                whereClause.append(String.format(" AND %s like REVERSE(?) ", RadiusDBConstants.Radacct.domain.name()));
                paramList.add(CommonUtils.escapeLikeAndSql(domainFilter));
            }
        }


        // The order/limit text is appended to the where builder, so it ends up as the last part of
        // the query.
        if (orderLimitCause != null) {
            whereClause.append(orderLimitCause.toString());
        }

        Object[] params = paramList.toArray();

        query += whereClause.toString();

        Log.db.debug("query: '%s', params: '%s'", query, Arrays.toString(params));


        StopWatch stopWatch = new StopWatch();
        stopWatch.start();
        // Only the statement and result set are closed here. Closing the connection is left to
        // whoever passed it in.
        try (PreparedStatement statement = connection.prepareStatement(query) ){
            setParamsToStatement(statement, params);
            try (ResultSet resultSet = statement.executeQuery()) {
                List<NameDomain> result = new LinkedList<>();
                while (resultSet.next()) {
                    // Param one is the username and param two is the readable domain.
                    // getRadiusUserAccountStatistics binds them in that same order.
                    result.add(new NameDomain(resultSet.getString(1), resultSet.getString(2)));
                }
                return result;
            }
        } catch (SQLException e) {
            Log.db.error("Failed to read from DB", e);
            throw new DBException("radius", e, "Failed to read from DB");
        } catch (Exception ex) {
            Log.db.error("Unknown error while read from DB");
            throw new SystemErrorException(ex, "Unknown error while read from DB");
        } finally {
            stopWatch.stop();
            Log.l.debug("Finish in %s", stopWatch.toString());
        }

    }

    /**
     * Wraps the connection-taking overload. CyberixException passes through, and any other failure
     * is wrapped as a system error.
     */
    public List<NbiAccountStatistics> getRadiusUserAccountStatistics(List<NameDomain> accounts,
                                                                     Date timeStart,
                                                                     Date timeEnd) throws CyberixException {
        try (Connection connection = getRadiusReplicaConnection()) {
            return getRadiusUserAccountStatistics(connection, accounts, timeStart, timeEnd);
        } catch (CyberixException e) {
            throw e;
        } catch (Exception ex) {
            Log.db.error("Unknown system error", ex);
            throw new SystemErrorException(ex,
                                           "Unknown system error while radius accounting reading");
        }

    }

    /**
     * Runs one aggregate query per account on a single prepared statement, rebinding username and
     * domain on each pass. The result has exactly one entry per input account, in input order. An
     * empty list gives an empty result, and the statement is prepared but never executed.
     */
    public List<NbiAccountStatistics> getRadiusUserAccountStatistics(Connection connection,
                                                                     List<NameDomain> accounts,
                                                                     Date timeStart,
                                                                     Date timeEnd) throws CyberixException {


        Log.db.debug("Start. startTime: '%s', endTime: '%s'", timeStart, timeEnd);

        String query = String.format("SELECT SUM(%s),SUM(%s),SUM(%s),SUM(%s),COUNT(*) FROM %s",
                                     RadiusDBConstants.Radacct.acctinputoctets,
                                     RadiusDBConstants.Radacct.acctoutputoctets,
                                     RadiusDBConstants.Radacct.acctsessiontime,
                                     RadiusDBConstants.Radacct.outputpacketlost,
                                     "radacct");


        // The domain is bound in readable form, and REVERSE(?) turns it into the stored reversed
        // form for an exact match.
        StringBuilder whereClause = new StringBuilder(String.format(" WHERE %s=? AND %s=REVERSE(?)",
                              RadiusDBConstants.Radacct.username, RadiusDBConstants.Radacct.domain));


        // фильтр по времени
        DateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        if (timeStart != null) {
            whereClause.append(String.format(" AND (%s>='%s') ",
                                             RadiusDBConstants.Radacct.acctstarttime.name(),
                                             df.format(timeStart)));
        }

        if (timeEnd != null) {
            whereClause.append(String.format(" AND (%s<'%s') ",
                                             RadiusDBConstants.Radacct.acctstarttime.name(),
                                             df.format(timeEnd)));
        }


        query += whereClause.toString();

        Log.db.debug("query: '%s'", query);

        StopWatch stopWatch = new StopWatch();
        stopWatch.start();
        try (PreparedStatement statement = connection.prepareStatement(query)) {

            List<NbiAccountStatistics> result = new LinkedList<>();

            for (NameDomain nameDomain : accounts) {

                // Rebinding replaces the previous account's values before each executeQuery, so no
                // parameters carry over between accounts.
                setParamsToStatement(statement, nameDomain.getParamOne(), nameDomain.getParamTwo());

                try (ResultSet resultSet = statement.executeQuery()) {
                    // Name and domain are set before the row is read, so accounts without sessions
                    // still appear in the result.
                    NbiAccountStatistics as = new NbiAccountStatistics();
                    as.setDomain(nameDomain.getParamTwo());
                    as.setUsername(nameDomain.getParamOne());
                    // An aggregate with no GROUP BY returns a single row. When no sessions match,
                    // the sums are NULL and stay null, and the count is 0.
                    if (resultSet.next()) {

                        BigDecimal bigDecimal = resultSet.getBigDecimal(1);
                        as.setInputOctets(bigDecimal == null ? null : bigDecimal.toBigInteger());
                        bigDecimal = resultSet.getBigDecimal(2);
                        as.setOutputOctets(bigDecimal == null ? null : bigDecimal.toBigInteger());
                        bigDecimal = resultSet.getBigDecimal(3);
                        as.setSessionTime(bigDecimal == null ? null : bigDecimal.toBigInteger());
                        bigDecimal = resultSet.getBigDecimal(4);
                        as.setOutputBytesDrop(bigDecimal == null ? null : bigDecimal.toBigInteger());
                        as.setSessionsCount(resultSet.getLong(5));
                    }

                    result.add(as);
                }
            }

            return result;
        } catch (SQLException e) {
            Log.db.error("Failed to read from DB", e);
            throw new DBException("radius", e, "Failed to read from DB");
        } catch (Exception ex) {
            Log.db.error("Unknown error while read from DB");
            throw new SystemErrorException(ex, "Unknown error while read from DB");
        } finally {
            stopWatch.stop();
            Log.l.debug("Finish in %s", stopWatch.toString());
        }

    }

    /**
     * Wraps the connection-taking overload. CyberixException passes through, and any other failure
     * is wrapped as a system error.
     */
    public void fillRadiusUserAccountMACs(List<NbiAccountStatistics> accounts,
                                          Date timeStart,
                                          Date timeEnd) throws CyberixException {
        try (Connection connection = getRadiusReplicaConnection()) {
            fillRadiusUserAccountMACs(connection, accounts, timeStart, timeEnd);
        } catch (CyberixException e) {
            throw e;
        } catch (Exception ex) {
            Log.db.error("Unknown system error", ex);
            throw new SystemErrorException(ex,
                                           "Unknown system error while radius accounting reading");
        }


    }

    /**
     * Sets the mac array of each given statistics object in place. The array holds the distinct
     * calling-station ids of that account's sessions whose start time falls in the window. It is
     * meant for objects already filled by getRadiusUserAccountStatistics or
     * getRadiusUserStatsticsOnlyRadacct, whose username and domain are in the readable form the
     * query expects.
     */
    public void fillRadiusUserAccountMACs(Connection connection,
                                          List<NbiAccountStatistics> accounts,
                                          Date timeStart,
                                          Date timeEnd) throws CyberixException {

        Log.db.debug("Start. startTime: '%s', endTime: '%s'", timeStart, timeEnd);

        String query = String.format("SELECT DISTINCT %s FROM %s",
                                     RadiusDBConstants.Radacct.callingstationid,
                                     "radacct");


        StringBuilder whereClause = new StringBuilder(String.format(" WHERE %s=? AND %s=REVERSE(?)",
                                                                    RadiusDBConstants.Radacct.username, RadiusDBConstants.Radacct.domain));


        // фильтр по времени
        DateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        if (timeStart != null) {
            whereClause.append(String.format(" AND (%s>='%s') ",
                                             RadiusDBConstants.Radacct.acctstarttime.name(),
                                             df.format(timeStart)));
        }

        if (timeEnd != null) {
            whereClause.append(String.format(" AND (%s<'%s') ",
                                             RadiusDBConstants.Radacct.acctstarttime.name(),
                                             df.format(timeEnd)));
        }


        query += whereClause.toString();

        Log.db.debug("query: '%s'", query);

        StopWatch stopWatch = new StopWatch();
        stopWatch.start();
        // A single statement serves every account; the parameters are rebound on each pass of the
        // loop.
        try (PreparedStatement statement = connection.prepareStatement(query)) {

            for (NbiAccountStatistics account : accounts) {

                setParamsToStatement(statement, account.getUsername(), account.getDomain());

                try (ResultSet resultSet = statement.executeQuery()) {
                    List<String> macs = new ArrayList<>();
                    while (resultSet.next()) {
                        macs.add(resultSet.getString(1));
                    }
                    // An account with no matching sessions gets an empty array, never null.
                    account.setMac(macs.toArray(new String[macs.size()]));
                }
            }
        } catch (SQLException e) {
            Log.db.error("Failed to read from DB", e);
            throw new DBException("radius", e, "Failed to read from DB");
        } catch (Exception ex) {
            Log.db.error("Unknown error while read from DB");
            throw new SystemErrorException(ex, "Unknown error while read from DB");
        } finally {
            stopWatch.stop();
            Log.l.debug("Finish in %s", stopWatch.toString());
        }

    }
}
