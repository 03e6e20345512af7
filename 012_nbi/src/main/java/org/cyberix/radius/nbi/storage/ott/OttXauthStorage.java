/*
 * Stores OTT links in one SQL table, reached through the connection pool and table name inherited
 * from MySqlStorage, with a row per MAC holding the ESR IP, IPsec login and password, and the
 * optional ap_domain, key and strict columns. Each query method opens its own pooled connection
 * and binds values through prepared statements. Each one logs any SQLException and rethrows it as
 * a localized SYSTEM_ERROR CyberixException. Rows become OttLink objects through parseLink, which
 * moves ap_domain, key and strict into the link's parameter array. createOttLink and
 * createOttLinkTemplate format the MAC for the database and draw a 24-character password from the
 * generator that init builds, so init must have run before either is called.
 */
package org.cyberix.radius.nbi.storage.ott;

import java.security.SecureRandom;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Properties;
import java.util.regex.Pattern;

import javax.annotation.PostConstruct;

import org.apache.commons.text.CharacterPredicates;
import org.apache.commons.text.RandomStringGenerator;
import org.cyberix.radius.nbi.auth.UserDetails;
import org.cyberix.radius.nbi.commander.ott.link.CreateOttLinkCmd;
import org.cyberix.radius.nbi.commander.ott.link.DeleteOttLinkCmd;
import org.cyberix.radius.nbi.exception.CyberixException;
import org.cyberix.radius.nbi.logger.Log;
import org.cyberix.radius.nbi.object.ErrorCode;
import org.cyberix.radius.nbi.object.ott.NbiOttLinkListResponse;
import org.cyberix.radius.nbi.object.ott.NbiOttLinkResponse;
import org.cyberix.radius.nbi.object.ott.OttLink;
import org.cyberix.radius.nbi.object.ott.OttLinkStructure;
import org.cyberix.radius.nbi.object.ott.OttParameters;
import org.cyberix.radius.nbi.object.response.NbiParameter;
import org.cyberix.radius.nbi.object.response.NbiParameterArray;
import org.cyberix.radius.nbi.object.response.NbiResponse;
import org.cyberix.radius.nbi.object.response.pcrf.urlFilters.NbiStringList;
import org.cyberix.radius.nbi.storage.MySqlStorage;
import org.cyberix.radius.nbi.tools.CommonUtils;
import org.cyberix.radius.nbi.tools.Convert;
import org.cyberix.radius.nbi.tools.DomainUtils;

public class OttXauthStorage extends MySqlStorage {

    /**
     * Built in init and used by both password-generating methods; it stays null until init has
     * run.
     */
    private RandomStringGenerator randomStringGenerator;

    @PostConstruct
    public void init() {
        // SecureRandom supplies the generator's int draws, and the letter and digit predicates
        // drop every other code point of the range, so each generated password is alphanumeric.
        SecureRandom secureRandom = new SecureRandom();
        this.randomStringGenerator = new RandomStringGenerator.Builder()
                .withinRange(48, 122)
                .filteredBy(CharacterPredicates.LETTERS, CharacterPredicates.DIGITS)
                .usingRandom(secureRandom::nextInt)
                .build();
    }

    /**
     * Looks up one link by MAC. The argument goes through dbFormatMac, so it is compared in the
     * same form that createOttLink writes. The first row returned is parsed, and null means no row
     * matched.
     */
    public OttLink getOttLink(String mac) throws CyberixException {
        // Only the table name is formatted into the SQL text; the MAC is bound as a parameter.
        final String query = "SELECT * FROM %s WHERE mac = ?".formatted(getTableName());
        try (Connection connection = getConnectionPool().getConnection();
             PreparedStatement preparedStatement = connection.prepareStatement(query)) {
            preparedStatement.setString(1, CommonUtils.dbFormatMac(mac));
            try (ResultSet resultSet = preparedStatement.executeQuery()) {
                if (resultSet.next()) {
                    return parseLink(resultSet);
                } else {
                    return null;
                }
            }
        } catch (SQLException e) {
            Log.l.error(() -> "An error occurred while getting ott link: " + e);
            // The original SQLException travels inside the thrown CyberixException.
            throw CyberixException.localized(e, ErrorCode.SYSTEM_ERROR);
        }
    }

    /**
     * Lists links page by page. Each recognised parameter adds one condition to a list and one
     * value to a parallel list. The page query and the count query both get the same conditions,
     * with the same values bound in the same order. For example, skip=20, limit=10 and mac=M give
     * SELECT ... WHERE 1=1 AND mac = ? AND ap_domain REGEXP ? LIMIT 10 OFFSET 20, bound with M and
     * the role's domain regex. The count query has the same WHERE clause without LIMIT.
     */
    public NbiOttLinkListResponse getOttLinks(UserDetails role, NbiParameterArray par) throws CyberixException {
        // These are the defaults when the request gives no paging. A value that does not parse is
        // logged, and the default is kept.
        int skip = 0;
        int limit = 100;
        StringBuilder selectQuery = new StringBuilder("SELECT * FROM ").append(getTableName());
        StringBuilder countQuery = new StringBuilder("SELECT COUNT(*) FROM ").append(getTableName());
        List<StringBuilder> conditions = new ArrayList<>();
        List<String> conditionValues = new ArrayList<>();
        boolean existsDomain = false;
        // Parameters with any other name are ignored.
        if (par != null && par.getParameter() != null) {
            for (NbiParameter parameter : par.getParameter()) {
                String paramName = parameter.getName();
                String paramValue = parameter.getValue();
                if ("skip".equals(paramName)) {
                    try {
                        skip = Integer.parseInt(paramValue);
                    } catch (NumberFormatException ne) {
                        Log.l.error(() -> "Invalid skip value", ne);
                    }
                } else if ("limit".equals(paramName)) {
                    try {
                        limit = Integer.parseInt(paramValue);
                    } catch (NumberFormatException ne) {
                        Log.l.error(() -> "Invalid limit value", ne);
                    }
                } else if (OttLink.ParamsEnum.ap_domain.name().equals(paramName)) {
                    // An explicit domain is matched exactly and marks the domain as given, which
                    // suppresses the role restriction added below.
                    conditions.add(new StringBuilder(OttLink.ParamsEnum.ap_domain.name()).append(" = ?"));
                    conditionValues.add(paramValue);
                    existsDomain = true;
                } else if (OttLink.ParamsEnum.key.name().equals(paramName)
                        || OttLinkStructure.esr_ip.name().equals(paramName)) {
                    // The column name is backquoted because KEY is a reserved word in MySQL; the
                    // name itself is always one of the two fixed values just compared.
                    conditions.add(new StringBuilder("`").append(paramName).append("` = ?"));
                    conditionValues.add(paramValue);
                } else if (OttLinkStructure.mac.name().equals(paramName)) {
                    // The MAC is bound as given; unlike in getOttLink, it is not passed through
                    // dbFormatMac first.
                    conditions.add(new StringBuilder(OttLinkStructure.mac.name()).append(" = ?"));
                    conditionValues.add(paramValue);
                } else if (OttParameters.strict.name().equals(paramName)) {
                    conditions.add(new StringBuilder(OttParameters.strict.name()).append(" REGEXP ?"));
                    // Pattern.compile(...).pattern() returns the text unchanged. The bound value
                    // is therefore the string form of the converted boolean anchored with ^ and $,
                    // so REGEXP needs the whole column to equal it.
                    conditionValues.add(Pattern.compile("^" + Convert.getBooleanWithoutDefaultValue(paramValue) + "$").pattern());
                }
            }
        }
        // Without an explicit domain filter, restrict to the domains visible to the caller's role
        if (!existsDomain) {
            conditions.add(new StringBuilder(OttLink.ParamsEnum.ap_domain.name()).append(" REGEXP ?"));
            // compile validates the role's regex and throws PatternSyntaxException before any
            // query runs if the regex is malformed; the bound value is the regex text itself.
            conditionValues.add(Pattern.compile(role.getRoleDomainRegex()).pattern());
        }
        // The always-true term lets every condition be appended with a leading AND.
        selectQuery.append(" WHERE 1=1 ");
        countQuery.append(" WHERE 1=1 ");
        for (StringBuilder condition : conditions) {
            selectQuery.append(" AND ").append(condition);
            countQuery.append(" AND ").append(condition);
        }
        // limit and skip are ints parsed above, so they are appended as literals. Only the page
        // query gets them, so the total counts every match.
        selectQuery.append(" LIMIT ").append(limit).append(" OFFSET ").append(skip);
        try (Connection connection = getConnectionPool().getConnection();
             PreparedStatement selectPrepareStatement = connection.prepareStatement(String.valueOf(selectQuery));
             PreparedStatement countPreparedStatement = connection.prepareStatement(countQuery.toString())) {
            NbiOttLinkListResponse response = new NbiOttLinkListResponse();
            // JDBC parameters are 1-based, so value i goes to placeholder i + 1, following the
            // order in which the conditions were appended.
            for (int i = 0; i < conditionValues.size(); i++) {
                selectPrepareStatement.setString(i + 1, conditionValues.get(i));
                countPreparedStatement.setString(i + 1, conditionValues.get(i));
            }
            try (ResultSet resultSet = selectPrepareStatement.executeQuery();
                 ResultSet countResultSet = countPreparedStatement.executeQuery()) {
                // total is left unset if the count query returns no row.
                if (countResultSet.next()) {
                    response.setTotal(countResultSet.getInt(1));
                }
                ArrayList<OttLink> list = new ArrayList<>();
                // When the page is empty, setOttLink is never called, so the response's link array
                // stays as the constructor left it.
                while (resultSet.next()) {
                    list.add(parseLink(resultSet));
                    response.setOttLink(list.toArray(new OttLink[0]));
                }
            }
            return response;
        } catch (SQLException e) {
            Log.l.error(() -> "An error occurred while getting ott links: " + e);
            throw CyberixException.localized(e, ErrorCode.SYSTEM_ERROR);
        }
    }

    /**
     * Deletes the links matching each given value in turn, running one DELETE per value on a
     * single connection, and returns the sum of affected rows. For example, values a and b that
     * remove 2 and 0 rows return 2. If one statement fails, the exception is thrown and the rows
     * counted so far are not reported.
     */
    public long deleteOttLink(DeleteOttLinkCmd.Keys param, NbiStringList values) throws CyberixException {
        long deletedCount = 0;
        // The key column is backquoted for MySQL; every other key's enum name is used directly as
        // the column name.
        String column = param == DeleteOttLinkCmd.Keys.key ? "`key`" : param.name();
        try (Connection connection = getConnectionPool().getConnection()) {
            for (String item : values.getStr()) {
                StringBuilder deleteQuery = new StringBuilder("DELETE FROM %s WHERE %s".formatted(getTableName(), column));
                String value;
                switch (param) {
                    case mac -> {
                        deleteQuery.append(" = ?");
                        // MACs are normalised the same way as when links are created, so the
                        // equality can match stored rows.
                        value = CommonUtils.dbFormatMac(item);
                    }
                    case ap_domain -> {
                        // A value starting with a dot switches to REGEXP with the pattern
                        // DomainUtils builds from it; any other domain is matched exactly.
                        if (item.startsWith(".")) {
                            deleteQuery.append(" REGEXP ?");
                            value = DomainUtils.getDomainAndChildRegex(item);
                        } else {
                            deleteQuery.append(" = ?");
                            value = item;
                        }
                    }
                    default -> {
                        deleteQuery.append(" = ?");
                        value = item;
                    }
                }
                try (PreparedStatement deleteStatement = connection.prepareStatement(deleteQuery.toString())) {
                    deleteStatement.setString(1, value);
                    deletedCount += deleteStatement.executeUpdate();
                }
            }
            Log.db.debug("Removed %d rows", deletedCount);
            return deletedCount;
        } catch (SQLException e) {
            Log.l.error(() -> "An error occurred while deleting ott link: " + e);
            throw CyberixException.localized(e, ErrorCode.SYSTEM_ERROR);
        }
    }

    /**
     * Maps one row to an OttLink by column name. ap_domain, key and strict are always put into the
     * parameter array in that order, even when a column is NULL.
     */
    private OttLink parseLink(ResultSet resultSet) throws SQLException {
        OttLink link = new OttLink();
        link.setMac(resultSet.getString("mac"));
        link.setCreateDate(Convert.dateToCalendar(resultSet.getTimestamp("create_date")));
        link.setLogin(resultSet.getString("ipsec_login"));
        link.setPassword(resultSet.getString("ipsec_pass"));
        link.setEsrIp(resultSet.getString("esr_ip"));
        ArrayList<NbiParameter> parameters = new ArrayList<>();
        parameters.add(new NbiParameter("ap_domain", resultSet.getString("ap_domain")));
        parameters.add(new NbiParameter("key", resultSet.getString("key")));
        parameters.add(new NbiParameter("strict", resultSet.getString("strict")));
        link.setParameter(parameters.toArray(new NbiParameter[0]));
        return link;
    }

    /**
     * Creates a link unless one with the same MAC exists, in which case it throws
     * OTT_LINK_ALREADY_EXISTS. The formatted MAC is stored both as mac and as ipsec_login,
     * together with a fresh 24-character password. The returned object is assembled locally. Its
     * create date is the current time, not the stored column, and its parameters are the whole
     * paramsList, including names that the insert ignored.
     */
    public OttLink createOttLink(String mac, String ip, List<NbiParameter> paramsList) throws CyberixException {
        //Проверка OTT линка в БД
        if (getOttLink(mac) != null) {
            throw CyberixException.localized(ErrorCode.OTT_LINK_ALREADY_EXISTS, mac);
        }
        String frmMac = CommonUtils.dbFormatMac(mac);
        String pass = randomStringGenerator.generate(24);
        String insertQuery = """
                INSERT INTO %s (mac, esr_ip, ipsec_login, ipsec_pass,
                 ap_domain, `key`, strict)
                 VALUES (?, ?, ?, ?, ?, ?, ?)""".formatted(getTableName());
        try (Connection connection = getConnectionPool().getConnection();
             PreparedStatement preparedStatement = connection.prepareStatement(insertQuery)) {
            preparedStatement.setString(1, frmMac);
            preparedStatement.setString(2, ip);
            preparedStatement.setString(3, frmMac);
            preparedStatement.setString(4, pass);

            // Every placeholder must be bound before executing, so the three optional columns
            // start as NULL and are overwritten only by matching parameters.
            preparedStatement.setNull(5, Types.VARCHAR);
            preparedStatement.setNull(6, Types.VARCHAR);
            preparedStatement.setNull(7, Types.VARCHAR);

            // Only ap_domain, key and strict are stored; if a name repeats, the last value wins.
            for (NbiParameter param : paramsList) {
                switch (param.getName()) {
                    case "ap_domain" -> preparedStatement.setString(5, param.getValue());
                    case "key" -> preparedStatement.setString(6, param.getValue());
                    case "strict" -> preparedStatement.setString(7, param.getValue());
                    default -> {
                    }
                }
            }
            preparedStatement.executeUpdate();
        } catch (SQLException e) {
            Log.l.error(() -> "An error occurred while creating ott link: " + e);
            throw CyberixException.localized(e, ErrorCode.SYSTEM_ERROR);
        }
        OttLink result = new OttLink();
        result.setMac(frmMac);
        result.setLogin(frmMac);
        result.setPassword(pass);
        result.setEsrIp(ip);
        result.setCreateDate(Convert.dateToCalendar(new Timestamp(System.currentTimeMillis())));
        result.setParameter(paramsList.toArray(new NbiParameter[0]));
        return result;
    }


    //Проверка OTT линка
    public boolean isOnlyCheck(List<NbiParameter> paramsList) {
        // Only the first parameter named onlyCheck is considered. The result is true when its
        // value parses as true with Boolean.parseBoolean, ignoring case. It is false when that
        // parameter is absent or has any other value.
        Optional<NbiParameter> onlyCheck = paramsList.stream()
                .filter(nbiParameter -> nbiParameter.getName().equals(CreateOttLinkCmd.Attr.onlyCheck.name()))
                .findFirst();
        return onlyCheck.filter(nbiParameter -> Boolean.parseBoolean(nbiParameter.getValue())).isPresent();
    }

    /**
     * Builds the same kind of object that createOttLink returns, without touching the database or
     * checking for an existing link. Each call generates its own password, which is never stored.
     */
    public OttLink createOttLinkTemplate(String mac, String ip, List<NbiParameter> paramsList) {
        String formattedMacAddress = CommonUtils.dbFormatMac(mac);
        String generatedPassword = randomStringGenerator.generate(24);

        OttLink result = new OttLink();
        result.setMac(formattedMacAddress);
        result.setLogin(formattedMacAddress);
        result.setPassword(generatedPassword);
        result.setEsrIp(ip);

        Date now = new Date();
        result.setCreateDate(Convert.dateToCalendar(now));

        result.setParameter(paramsList.toArray(new NbiParameter[0]));

        return result;
    }

    /** The OTT links at an ESR (by its IP address). */
    public List<OttLink> getOttLinksOfEsr(String ip) throws CyberixException {
        // Results are ordered by MAC; an ESR with no links yields an empty list rather than null.
        final String query = "SELECT * FROM %s WHERE esr_ip = ? ORDER BY mac".formatted(getTableName());
        List<OttLink> links = new ArrayList<>();
        try (Connection connection = getConnectionPool().getConnection();
             PreparedStatement preparedStatement = connection.prepareStatement(query)) {
            preparedStatement.setString(1, ip);
            try (ResultSet resultSet = preparedStatement.executeQuery()) {
                while (resultSet.next()) {
                    links.add(parseLink(resultSet));
                }
            }
        } catch (SQLException e) {
            Log.l.error(() -> "An error occurred while getting ott links of esr: " + e);
            throw CyberixException.localized(e, ErrorCode.SYSTEM_ERROR);
        }
        return links;
    }

    /**
     * Counts the links attached to one ESR IP, returning 0 if the count query yields no row.
     */
    public long getOttLinkCount(String ip) throws CyberixException {
        final String countQuery = "SELECT COUNT(*) FROM %s WHERE esr_ip = ?".formatted(getTableName());
        try (Connection connection = getConnectionPool().getConnection();
             PreparedStatement preparedStatement = connection.prepareStatement(countQuery)) {
            preparedStatement.setString(1, ip);
            try (ResultSet resultSet = preparedStatement.executeQuery()) {
                return resultSet.next() ? resultSet.getInt(1) : 0;
            }
        } catch (SQLException e) {
            Log.l.error(() -> "An error occurred while getting ott link count: " + e);
            throw CyberixException.localized(e, ErrorCode.SYSTEM_ERROR);
        }
    }

    public boolean isStationLinked(String ip) throws CyberixException {
        // A single link is enough for the station to count as linked.
        return getOttLinkCount(ip) > 0;
    }

    /**
     * Groups the links whose ap_domain equals the argument exactly by ESR IP. Keys are ESR IP
     * strings and values are Integer counts. Read the values with get, because
     * Properties.getProperty returns null for values that are not Strings.
     */
    public Properties getOttLinkIpByDomain(String domain) throws CyberixException {
        Properties ipArray = new Properties();
        final String countQuery = """
                SELECT esr_ip, COUNT(*) AS count FROM %s WHERE ap_domain = ?
                 GROUP BY esr_ip""".formatted(getTableName());
        try (Connection connection = getConnectionPool().getConnection();
             PreparedStatement preparedStatement = connection.prepareStatement(countQuery)) {
            preparedStatement.setString(1, domain);
            try (ResultSet resultSet = preparedStatement.executeQuery()) {
                while (resultSet.next()) {
                    ipArray.put(resultSet.getString("esr_ip"), resultSet.getInt("count"));
                }
            }
        } catch (SQLException e) {
            Log.l.error(() -> "An error occurred while getting ott link ip by domain: " + e);
            throw CyberixException.localized(e, ErrorCode.SYSTEM_ERROR);
        }
        Log.db.debug("Array: %s", ipArray);
        return ipArray;
    }

    public long getOttLinkLocal(String apDomain, String ip) throws CyberixException {
        // Placeholders are bound in SQL order, so ip is bound first even though apDomain is the
        // method's first parameter.
        final String countQuery = "SELECT COUNT(*) FROM %s WHERE esr_ip = ? AND ap_domain = ?".formatted(getTableName());
        try (Connection connection = getConnectionPool().getConnection();
             PreparedStatement preparedStatement = connection.prepareStatement(countQuery)) {
            preparedStatement.setString(1, ip);
            preparedStatement.setString(2, apDomain);
            try (ResultSet resultSet = preparedStatement.executeQuery()) {
                return resultSet.next() ? resultSet.getInt(1) : 0;
            }
        } catch (SQLException e) {
            Log.l.error(() -> "An error occurred while getting ott link local: " + e);
            throw CyberixException.localized(e, ErrorCode.SYSTEM_ERROR);
        }
    }

    /**
     * Updates the columns named by the map's keys for the link with this MAC. A missing link or an
     * empty map returns a response instead of throwing. The SET clause follows the map's iteration
     * order, and updateValues is filled in that same order so the placeholders line up. For
     * example, {esr_ip=E, key=K} gives UPDATE t SET esr_ip = ?, `key` = ? WHERE mac = ?, bound
     * with E, K and the formatted MAC.
     */
    public NbiOttLinkResponse editOttLink(String mac, Map<String, String> paramsMap) throws CyberixException {
        if (getOttLink(mac) == null) {
            return new NbiOttLinkResponse(NbiResponse.localized(ErrorCode.OTT_LINK_NOT_EXISTS, mac));
        }
        if (paramsMap.isEmpty()) {
            NbiOttLinkResponse response = new NbiOttLinkResponse();
            response.setDetail("Parameters for editing have not been found");
            return response;
        }
        StringBuilder updateQuery = new StringBuilder("UPDATE ").append(getTableName()).append(" SET");
        List<String> updateValues = new ArrayList<>();
        paramsMap.forEach((key, value) -> {
            if (key.equals("key")) {
                updateQuery.append(" `key` = ?,");
            } else {
                updateQuery.append(" ").append(key).append(" = ?,");
            }
            updateValues.add(value);
        });
        // Removes the comma left after the last assignment; the early return for an empty map
        // guarantees there is one.
        updateQuery.deleteCharAt(updateQuery.length() - 1);
        updateQuery.append(" WHERE mac = ?");
        try (Connection connection = getConnectionPool().getConnection();
             PreparedStatement preparedStatement = connection.prepareStatement(updateQuery.toString())) {
            int index = 1;
            for (String value : updateValues) {
                preparedStatement.setString(index++, value);
            }
            // After the loop, index points one past the last SET value, which is the WHERE
            // placeholder.
            preparedStatement.setString(index, CommonUtils.dbFormatMac(mac));
            preparedStatement.executeUpdate();
        } catch (SQLException e) {
            Log.l.error(() -> "An error occurred while updating ott link: " + e);
            throw CyberixException.localized(e, ErrorCode.SYSTEM_ERROR);
        }
        return new NbiOttLinkResponse();
    }

    /**
     * Counts every link in the table per ESR IP, with no domain filter.
     */
    public Map<String, Integer> getOttLinksStats() throws CyberixException {
        Map<String, Integer> ottLinksStats = new HashMap<>();
        final String countQuery = "SELECT esr_ip, COUNT(*) AS count FROM %s GROUP BY esr_ip".formatted(getTableName());
        try (Connection connection = getConnectionPool().getConnection();
             PreparedStatement preparedStatement = connection.prepareStatement(countQuery);
             ResultSet resultSet = preparedStatement.executeQuery()) {
            while (resultSet.next()) {
                ottLinksStats.put(resultSet.getString("esr_ip"), resultSet.getInt("count"));
            }
        } catch (SQLException e) {
            Log.l.error(() -> "An error occurred while getting ott links stats: " + e);
            throw CyberixException.localized(e, ErrorCode.SYSTEM_ERROR);
        }
        Log.db.debug(() -> "Array: " + ottLinksStats);
        return ottLinksStats;
    }
}
