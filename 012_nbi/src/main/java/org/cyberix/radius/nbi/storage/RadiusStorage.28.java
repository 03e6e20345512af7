/*
 * Reads RADIUS accounting and user statistics rows over JDBC and turns them into NBI response
 * objects. getSessions builds one WHERE clause from time bounds and optional filters. Its count
 * query and its page query both use that clause and bind the same parameter list in the same
 * order. getDomainStatBySSIDType groups traffic per SSID type, and getCertSubjInfo loads
 * certificate subject fields for one user. The first two read through getRadiusReplicaConnection
 * and turn failures into error responses, while getCertSubjInfo uses radiusPool and throws
 * DBException.
 */
package org.cyberix.radius.nbi.storage;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.apache.commons.lang3.StringUtils;
import org.cyberix.radius.nbi.commander.domain.DomainAwareStorage;
import org.cyberix.radius.nbi.db.ConnectionPool;
import org.cyberix.radius.nbi.exception.DBException;
import org.cyberix.radius.nbi.exception.CyberixException;
import org.cyberix.radius.nbi.logger.Log;
import org.cyberix.radius.nbi.object.ErrorCode;
import org.cyberix.radius.nbi.object.response.NbiResponse;
import org.cyberix.radius.nbi.object.response.domainTraffic.NbiDomainSsidTypeStatisticItem;
import org.cyberix.radius.nbi.object.response.domainTraffic.NbiDomainSsidTypeStatisticResponse;
import org.cyberix.radius.nbi.object.response.userSessions.NbiUserSessionItem;
import org.cyberix.radius.nbi.object.response.userSessions.NbiUserSessionsResponse;
import org.cyberix.radius.nbi.object.ssid.SsidType;
import org.cyberix.radius.nbi.object.tls.CertificateSubjectInfo;
import org.cyberix.radius.nbi.tools.DomainUtils;
import org.cyberix.radius.nbi.tools.RequestInfo;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Component;

@Component
@Lazy
public class RadiusStorage extends CyberixStorage implements DomainAwareStorage, RadiusDBConstants {

    /**
     * Pool used by getCertSubjInfo; the other queries take their connection from
     * getRadiusReplicaConnection.
     */
    private ConnectionPool radiusPool;

    /**
     * Returns one page of sessions and, if needCount is set, the total row count for the same
     * filter. When needCount is false the count stays 0. When limit is 0 or negative, only the
     * count query runs and the item list is empty.
     */
    public NbiUserSessionsResponse getSessions(String username, String mac, String apDomain, SsidType ssidType,
                                               Instant fromDate, Instant toDate, String order, int limit, int offset,
                                               boolean needCount) {
        // Placeholders 1 and 2 are always the from and to instants. Every value in conditionParams
        // is bound after them, starting at position 3.
        StringBuilder conditions = new StringBuilder();
        conditions.append("acctstarttime");
        conditions.append(">=? and ");
        conditions.append("acctstarttime");
        conditions.append("<?");

        // values bound after the two time bounds, in order of appearance
        List<String> conditionParams = new ArrayList<>();
        // A null argument drops the filter entirely, but an empty string still filters on an empty
        // value.
        if (username != null) {
            conditions.append(" AND ");
            conditions.append(Radacct.username);
            conditions.append(" = ?");
            conditionParams.add(username);
        }
        if (mac != null) {
            conditions.append(" AND ");
            conditions.append(Radacct.callingstationid);
            conditions.append(" = ?");
            conditionParams.add(mac);
        }

        // Limits rows to the current request user's domains. The clause text is appended without
        // adding to conditionParams, so it must not contain placeholders, or the binding positions
        // would shift.
        conditions.append(" AND ");
        conditions.append(DomainUtils.getDomainClause(null, Radacct.domain.name(),
                RequestInfo.getCurrent().getUserDetails().getDomains(), true));
        if (apDomain != null) {
            // Leading dots are removed, so ".site.root" becomes "site.root" before the
            // nested-domain clause is built.
            apDomain = StringUtils.stripStart(apDomain, ".");
            conditions.append(" AND ");
            conditions.append(DomainUtils.getNestedDomainClause(apDomain, null, Radacct.acctapdomain.name(), true));
        }
        // ssidType must not be null; its number is written into the SQL as a literal rather than
        // bound.
        conditions.append(" AND ");
        conditions.append(Radacct.ssidtype);
        conditions.append("=");
        conditions.append(ssidType.getNumber());

        // Both queries share this connection, which try-with-resources closes on every path,
        // including the error returns.
        try (Connection connection = getRadiusReplicaConnection()) {
            long count = 0;
            if (needCount) {
                try (PreparedStatement countPrepareStatement = connection.prepareStatement(String.format(
                        "SELECT count(*) FROM radacct WHERE %s", conditions.toString()))) {
                    countPrepareStatement.setTimestamp(1, Timestamp.from(fromDate));
                    countPrepareStatement.setTimestamp(2, Timestamp.from(toDate));
                    // Positions follow the order the filters were appended. With both username and
                    // mac given, username binds to 3 and mac binds to 4.
                    for (int i = 0; i < conditionParams.size(); i++) {
                        countPrepareStatement.setString(i + 3, conditionParams.get(i));
                    }
                    try (ResultSet countResultSet = countPrepareStatement.executeQuery()) {
                        if (countResultSet.next()) {
                            count = countResultSet.getLong(1);
                        }
                    }
                }
            }

            List<NbiUserSessionItem> items = new ArrayList<>();
            if (limit > 0) {
                // The sort direction, offset and limit are formatted into the SQL text, and
                // sortDirection admits only ASC, DESC or nothing. LIMIT takes the offset first, so
                // offset 40 and limit 20 yield "LIMIT 40, 20".
                try (PreparedStatement prepareStatement = connection.prepareStatement(String.format(
                        "SELECT username, callingstationid AS userMac, framedipaddress AS userIp, reverse(acctapdomain), "
                                + "acctssid, substring(calledstationid, 1, 17) AS apMac, nasipaddress AS nasIp, acctstarttime, acctstoptime, "
                                + "acctsessiontime, acctoutputoctets, acctinputoctets "
                                + "FROM radacct WHERE %s ORDER BY acctstarttime %s LIMIT %d, %d", conditions.toString(),
                        sortDirection(order), offset, limit))) {
                    prepareStatement.setTimestamp(1, Timestamp.from(fromDate));
                    prepareStatement.setTimestamp(2, Timestamp.from(toDate));
                    for (int i = 0; i < conditionParams.size(); i++) {
                        prepareStatement.setString(i + 3, conditionParams.get(i));
                    }
                    try (ResultSet resultSet = prepareStatement.executeQuery()) {
                        while (resultSet.next()) {
                            NbiUserSessionItem userSessionItem = new NbiUserSessionItem();
                            userSessionItem.setUsername(resultSet.getString(1));
                            userSessionItem.setUserMac(resultSet.getString(2));
                            userSessionItem.setUserIp(resultSet.getString(3));
                            userSessionItem.setApDomain(resultSet.getString(4));
                            userSessionItem.setSsid(resultSet.getString(5));
                            // Takes the first 17 characters of calledstationid, which is the
                            // length of a colon-separated MAC such as "AA:BB:CC:DD:EE:FF".
                            userSessionItem.setNasMac(resultSet.getString(6));
                            userSessionItem.setNasIp(resultSet.getString(7));
                            userSessionItem.setStartTime(resultSet.getTimestamp(8).toInstant().toString());
                            userSessionItem.setEndTime(resultSet.getTimestamp(9).toInstant().toString());
                            userSessionItem.setSessionTime(resultSet.getInt(10));
                            userSessionItem.setInputOctets(resultSet.getBigDecimal(11).toBigInteger());
                            userSessionItem.setOutputOctets(resultSet.getBigDecimal(12).toBigInteger());
                            items.add(userSessionItem);
                        }
                    }
                }
            }
            return new NbiUserSessionsResponse(items, count);
        } catch (SQLException e) {
            Log.db.error("Failed to read from DB", e);
            return new NbiUserSessionsResponse(NbiResponse.localized(ErrorCode.WRONG_DB));
        } catch (Exception ex) {
            Log.db.error("System error while read from DB", ex);
            return new NbiUserSessionsResponse(NbiResponse.localized(ErrorCode.SYSTEM_ERROR));
        }
    }

    /**
     * Maps the requested order to SQL text. A null or blank value gives "", so ORDER BY uses the
     * database default. " desc " becomes "DESC". Locale.ROOT keeps the uppercasing independent of
     * the server locale. Anything else throws.
     */
    private static String sortDirection(String order) {
        if (StringUtils.isBlank(order)) {
            return "";
        }
        String direction = order.trim().toUpperCase(Locale.ROOT);
        if ("ASC".equals(direction) || "DESC".equals(direction)) {
            return direction;
        }
        throw new IllegalArgumentException("Unsupported sort order: " + order);
    }

    /**
     * Sums traffic and counts distinct MACs and logins per SSID type within [startDate, endDate).
     * A null domainName applies no domain clause. Unlike getSessions, no clause from the current
     * user's domains is added here.
     */
    public NbiDomainSsidTypeStatisticResponse getDomainStatBySSIDType(String domainName, Instant startDate,
                                                                      Instant endDate) {
        StringBuilder condition = new StringBuilder();

        condition.append("acctstarttime");
        condition.append(">=? and ");
        condition.append("acctstarttime");
        condition.append("<?");

        if (domainName != null) {
            condition.append(" AND ");
            condition.append(DomainUtils.getNestedDomainClause(domainName, null,
                    Radacct.acctapdomain.name(), true));
        }
        List<NbiDomainSsidTypeStatisticItem> items = new ArrayList<>();
        // GROUP BY yields one row per ssidtype value. ORDER BY NULL asks MySQL not to sort the
        // grouped rows, so their order is unspecified.
        try (Connection connection = getRadiusReplicaConnection();
             PreparedStatement prepareStatement = connection.prepareStatement(String.format(
                     "SELECT ssidtype, sum(acctinputoctets), sum(acctoutputoctets), "
                             + "count(distinct(callingstationid)), count(distinct(username)) FROM radacct "
                             + "WHERE %s GROUP BY ssidtype ORDER BY NULL", condition.toString()))) {
            // Only the two time bounds are bound, because the nested-domain clause adds no
            // parameters in this method.
            prepareStatement.setTimestamp(1, Timestamp.from(startDate));
            prepareStatement.setTimestamp(2, Timestamp.from(endDate));
            try (ResultSet resultSet = prepareStatement.executeQuery()) {
                while (resultSet.next()) {
                    NbiDomainSsidTypeStatisticItem item = new NbiDomainSsidTypeStatisticItem();
                    item.setSsidType(resultSet.getInt(1));
                    item.setInputOctets(resultSet.getBigDecimal(2).toBigInteger());
                    item.setOutputOctets(resultSet.getBigDecimal(3).toBigInteger());
                    item.setCountUnicMac(resultSet.getLong(4));
                    item.setCountUnicLogin(resultSet.getLong(5));
                    items.add(item);
                }
            }
            return new NbiDomainSsidTypeStatisticResponse(items);
        } catch (SQLException e) {
            Log.db.error("Failed to read from DB", e);
            return new NbiDomainSsidTypeStatisticResponse(NbiResponse.localized(ErrorCode.WRONG_DB));
        } catch (Exception ex) {
            Log.db.error("System error while read from DB", ex);
            return new NbiDomainSsidTypeStatisticResponse(NbiResponse.localized(ErrorCode.SYSTEM_ERROR));
        }
    }

    /**
     * Returns null when no radstat row matches, and reads only the first row if several match. An
     * SQLException is logged and rethrown as DBException.
     */
    public CertificateSubjectInfo getCertSubjInfo(String username, String domain) throws CyberixException {
        CertificateSubjectInfo subjectInfo = null;
        // Column 2, named devision, is the value later stored as the organization unit.
        String queryGetCrtData = String.format("select %s, %s, %s, %s, %s, %s from radstat"
                        + " where username = ? and userdomain = REVERSE(?)", "organization",
                "devision", "email", "country", "state", "location");
        try (Connection conn = radiusPool.getConnection();
             PreparedStatement statement = conn.prepareStatement(queryGetCrtData)) {
            statement.setString(1, username);
            // The domain is reversed in SQL before comparison, so "a.b" is matched against a
            // stored userdomain of "b.a".
            statement.setString(2, domain);
            try (ResultSet set = statement.executeQuery()) {
                if (set.next()) {
                    subjectInfo = new CertificateSubjectInfo();
                    subjectInfo.setOrganization(set.getString(1));
                    subjectInfo.setOrganizationUnit(set.getString(2));
                    subjectInfo.setEmail(set.getString(3));
                    subjectInfo.setCountry(set.getString(4));
                    subjectInfo.setState(set.getString(5));
                    subjectInfo.setLocation(set.getString(6));
                }
            }
        } catch (SQLException ex) {
            Log.l.error("SQL error", ex);
            throw new DBException("radius", ex, "SQL error: ", ex.getMessage());
        }
        return subjectInfo;
    }

}
