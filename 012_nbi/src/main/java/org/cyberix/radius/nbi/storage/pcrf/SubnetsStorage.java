/*
 * Stores location subnet profiles in a MySQL table, and tells the PCRF service when subnets are
 * removed. Listing builds a parameterized WHERE clause from request filters plus the caller's
 * domain regex, then runs a page query and a matching COUNT query. Add, edit, check and delete
 * find a row by vrf, location and either the MAC or the NAS IP column; the column is chosen by
 * subnet type or by whether the given value looks like a MAC. The edit, check and delete methods
 * return SubnetKey values (NAS IP plus location), which evictSubnetViaPcrfApi can forward to the
 * PCRF service. Domain cleanup lists rows whose user and AP domains fall under a domain, deletes
 * each row and evicts its key.
 */
package org.cyberix.radius.nbi.storage.pcrf;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.logging.log4j.util.Strings;
import org.cyberix.radius.nbi.auth.UserDetails;
import org.cyberix.radius.nbi.commander.domain.DomainAwareStorage;
import org.cyberix.radius.nbi.exception.CyberixException;
import org.cyberix.radius.nbi.logger.Log;
import org.cyberix.radius.nbi.object.ErrorCode;
import org.cyberix.radius.nbi.object.ErrorCodeWith;
import org.cyberix.radius.nbi.object.domain.DomainR;
import org.cyberix.radius.nbi.object.response.NbiResponse;
import org.cyberix.radius.nbi.object.response.pcrf.subnets.NbiLocationSubnetProfile;
import org.cyberix.radius.nbi.object.response.pcrf.subnets.NbiLocationSubnetProfileListResponse;
import org.cyberix.radius.nbi.service.pcrf.PcrfApi;
import org.cyberix.radius.nbi.storage.MySqlStorage;
import org.cyberix.radius.nbi.tools.CommonUtils;
import org.cyberix.radius.nbi.tools.DomainUtils;
import org.cyberix.radius.nbi.tools.RequestInfo;
import org.cyberix.softwlc.pcrf.client.errors.PcrfReplyValidator;
import org.cyberix.softwlc.pcrf.client.model.Reply;
import org.cyberix.softwlc.pcrf.client.model.SubnetKey;
import org.cyberix.softwlc.pcrf.client.model.SubnetKeyRequest;
import org.cyberix.softwlc.pcrf.common.pcrf.JsonMsgLabel;
import org.cyberix.softwlc.pcrf.common.subnet.SubnetType;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Gets the table name and pooled connections from MySqlStorage; through DomainAwareStorage it
 * reports and removes subnets bound to a domain.
 */
public class SubnetsStorage extends MySqlStorage implements DomainAwareStorage {

    /**
     * Exact-location format used by deleteLocationSubnetByNode; both placeholders take ints.
     */
    private final String greLocationFrm = "NODE.%d.%d";
    /**
     * MySQL REGEXP pattern for every location under one node; the bracketed dots match only a
     * literal dot.
     */
    private final String greLocationJs = "^NODE[.]%d[.].+$";
    /**
     * Wraps an already escaped filter value so REGEXP matches it anywhere in the column, e.g. abc
     * becomes ^.*abc.*$.
     */
    private final String locationFltJs = "^.*%s.*$";
    /**
     * The dots here are unescaped and match any character; group 1 captures the first run of
     * digits, e.g. 5 from NODE.5 or from NODE.5.12.
     */
    private static final String AP_ID_REG = "^NODE.(\\d+)(.\\d+)?$";
    public final static Pattern AP_ID_REG_PAT = Pattern.compile(AP_ID_REG);

    /**
     * Six hex pairs, each of the first five followed by ':' or '-', checked one by one, so
     * aa:bb:cc:dd:ee:ff and aa-bb-cc-dd-ee-ff both match; used to decide whether a NAS argument is
     * a MAC or an IP.
     */
    private final Pattern macPattern = Pattern.compile("^([0-9a-fA-F]{2}[:-]){5}([0-9a-fA-F]{2})$");

    /**
     * Injected client; its service API may be null, and evictSubnetViaPcrfApi checks for that
     * before use.
     */
    @Autowired
    private PcrfApi pcrfApi;


    /**
     * Получение списка подсетей
     *
     * @param filters запрос в виде N возможных пар (поле, значение из возможных - см
     *                {@link NbiLocationSubnetProfile})
     * @return результат в виде списка
     * @throws CyberixException в случае ошибок со стороны платформы
     */
    public NbiLocationSubnetProfileListResponse getLocationSubnetProfileList(Map<String, String> filters, UserDetails role) throws CyberixException {
        // A count of 0 removes LIMIT and OFFSET, so the page argument has no effect and every row
        // visible to the role is returned.
        return getLocationSubnetProfileList(0, 0, filters, role);
    }

    /**
     * Получение списка подсетей
     *
     * @param count количество запрашиваемых объектов профилей, если 0, то без ограничений
     * @param page начальная страница
     * @param filters запрос в виде N возможных пар (поле, значение из возможных - см
     *                {@link NbiLocationSubnetProfile})
     * @return результат в виде списка
     * @throws CyberixException в случае ошибок со стороны платформы
     */
    public NbiLocationSubnetProfileListResponse getLocationSubnetProfileList(int count, int page,
                                                                             Map<String, String> filters, UserDetails role) throws CyberixException {

        // condition and params must stay in step: each '?' appended below gets exactly one params
        // entry, in the same order, because both statements bind params by position.
        final StringBuilder condition = new StringBuilder();
        final List<String> params = new ArrayList<>();
        Set<String> filterKeys = filters.keySet();
        final Iterator<String> iterator = filterKeys.iterator();
        // Clause order follows the map's key iteration order; that is harmless because each
        // parameter is added in the same pass as its placeholder.
        while (iterator.hasNext()) {
            String key = iterator.next();
            String value = filters.get(key);
            switch (key) {
                case "subnet_name":
                    value = value.replaceAll("\\.", "\\\\.");
                    value = value.replaceAll("/", "\\\\/");
                    condition.append("subnet_name REGEXP ?");
                    params.add(String.format(locationFltJs, value));
                    break;
                case "vrf":
                    condition.append("vrf = ?");
                    params.add(value);
                    break;
                case "location":
                    // Same escaping and substring match as subnet_name.
                    value = value.replaceAll("\\.", "\\\\.");
                    value = value.replaceAll("/", "\\\\/");
                    condition.append("location REGEXP ?");
                    params.add(String.format(locationFltJs, value));
                    break;
                case "user_domain":
                    // Example: .corp becomes LIKE '%corp', which matches any stored domain ending
                    // in corp; corp without the dot is compared by equality.
                    if (value.startsWith(".")) {
                        // Если символ "." указан в начале имени, выводятся только вложенные домены
                        value = value.substring(1);
                        condition.append("user_domain LIKE ?");
                        params.add("%" + value);
                    }
                    else {
                        // Поиск по конкретному домену, без вложенных
                        condition.append("user_domain = ?");
                        params.add(value);
                    }
                    break;
                case "portal_id":
                    value = value.replaceAll("\\.", "\\\\.");
                    value = value.replaceAll("/", "\\\\/");
                    condition.append("portal_id = ?");
                    params.add(value);
                    break;
                case "nas_ip":
                    condition.append("nas_ip = ?");
                    params.add(value);
                    break;
                case "nas_mac":
                    // The request key nas_mac maps to the mac column, and the value is bound
                    // exactly as given, without MAC normalization.
                    condition.append("mac = ?");
                    params.add(value);
                    break;
                case "ap_domain":
                    condition.append("ap_domain = ?");
                    params.add(value);
                    break;
                case "subnet_type":
                    // The parsed int is written straight into the SQL with no placeholder, so no
                    // params entry is added; 2 gives subnet_type = 2, while 0 or -1 gives the
                    // zero-or-NULL clause.
                    try {
                        int subnetType = Integer.parseInt(value);
                        if (subnetType > 0) {
                            condition.append(String.format("subnet_type = %d", subnetType));
                        }
                        else { // подсети без заданного типа
                            condition.append("(subnet_type = 0 OR subnet_type IS NULL)");
                        }
                    }
                    catch (NumberFormatException ne) {
                        // 1 = 1 keeps the AND chain well formed without adding a parameter, so a
                        // bad value only drops this filter.
                        Log.l.error("Non-integer value of filter '%s'. Ignore.", key);
                        condition.append("1 = 1");
                    }
                    break;
                default:
                    // Unknown keys are ignored the same way, with no parameter added.
                    condition.append("1 = 1");
                    break;
            }
            // The separator goes only between clauses, so the chain never ends in a dangling AND.
            if(iterator.hasNext())
                condition.append(" AND ");
        }

        // The role's domain restriction is added on both paths, so it is always the last
        // placeholder. Example: filters {vrf=x} give vrf = ? AND user_domain REGEXP ?, with params
        // [x, roleRegex].
        if (filters.isEmpty()) {
            condition.append(" user_domain REGEXP ?");
        } else {
            condition.append(" AND user_domain REGEXP ?");
        }
        params.add(role.getRoleDomainRegex());

        // Выборка данных (при count = 0 без ограничения количества)
        final String selectQuery = count > 0
                ? "SELECT * FROM %s WHERE %s LIMIT %d OFFSET %d"
                        .formatted(getTableName(), condition, count, count * (page - 1))
                : "SELECT * FROM %s WHERE %s".formatted(getTableName(), condition);
        // Выборка общего количества
        final String countQuery = "SELECT COUNT(*) FROM %s WHERE %s".formatted(getTableName(), condition);
        try {
            try (
                    Connection connection = getConnectionPool().getConnection();
                    PreparedStatement selectStatement = connection.prepareStatement(selectQuery.toString());
                    PreparedStatement countStatement = connection.prepareStatement(countQuery.toString())
            ) {
                // Both statements share the same placeholders, so one loop binds each of them;
                // JDBC indexes start at 1.
                for (int i = 0; i < params.size(); i++) {
                    selectStatement.setString(i + 1, params.get(i));
                    countStatement.setString(i + 1, params.get(i));
                }
                try (
                        ResultSet selectResultSet = selectStatement.executeQuery();
                        ResultSet countResultSet = countStatement.executeQuery()
                ) {
                    final List<NbiLocationSubnetProfile> profiles = new ArrayList<>();
                    while (selectResultSet.next()) {
                        profiles.add(parseLocationProfile(selectResultSet));
                    }
                    final NbiLocationSubnetProfile[] array = profiles.toArray(new NbiLocationSubnetProfile[0]);
                    final NbiLocationSubnetProfileListResponse result = new NbiLocationSubnetProfileListResponse(array);
                    // totalAmount is set only when the COUNT query returns a row.
                    if (countResultSet.next()) {
                        result.setTotalAmount(countResultSet.getInt(1));
                    }
                    return result;
                }
            }
        } catch (SQLException e) {
            // Any SQL failure is logged with the select text and rethrown as a localized
            // SYSTEM_ERROR.
            Log.db.error(() -> "Error while getting subnet profile by query %s ,\n%s".formatted(selectQuery, e.getMessage()));
            throw CyberixException.localized(e, ErrorCode.SYSTEM_ERROR);
        }
    }

    /**
     * Преобразование записи БД в структуру {@link NbiLocationSubnetProfile}
     *
     * @param resultSet набор данных из БД
     * @return профиль подсети {@link NbiLocationSubnetProfile}
     * @throws SQLException ошибка при парсинге данных резалт-сета
     */
    private NbiLocationSubnetProfile parseLocationProfile(ResultSet resultSet) throws SQLException {
        // Columns are read by the JsonMsgLabel constant names, so those names must match the
        // table's column names.
        final NbiLocationSubnetProfile profile = new NbiLocationSubnetProfile();
        profile.setUserDomain(resultSet.getString(JsonMsgLabel.user_domain.name()));
        profile.setLocation(resultSet.getString(JsonMsgLabel.location.name()));
        profile.setPortalId(resultSet.getString(JsonMsgLabel.portal_id.name()));
        profile.setSubnetName(resultSet.getString(JsonMsgLabel.subnet_name.name()));
        profile.setVrf((resultSet.getString(JsonMsgLabel.vrf.name())));
        profile.setApDomain(resultSet.getString(JsonMsgLabel.ap_domain.name()));
        profile.setApId(resultSet.getString(JsonMsgLabel.ap_id.name()));
        profile.setSsid(resultSet.getString(JsonMsgLabel.ssid_name.name()));
        profile.setNasIp(resultSet.getString(JsonMsgLabel.nas_ip.name()));
        profile.setMac(resultSet.getString(JsonMsgLabel.mac.name()));
        // getInt returns 0 for SQL NULL, so the string read first tells a NULL apart from a stored
        // 0; a NULL type is reported as SERVICE.
        if (resultSet.getString("subnet_type") != null) {
            Object subnetTypeValue = resultSet.getInt("subnet_type");
            if (subnetTypeValue instanceof Integer) {
                profile.setSubnetType((Integer) subnetTypeValue);
            } else {
                Log.db.error(() -> "Non-integer value of field '%s'. Set 'service' by default.".formatted(JsonMsgLabel.subnet_type.name()));
                profile.setSubnetType(SubnetType.SERVICE.getNumber());
            }
        }
        else { // тип не задан
            profile.setSubnetType(SubnetType.SERVICE.getNumber());
        }
        return profile;
    }

    /**
     * Добавление подсети в таблицу
     *
     * @param profile данные профиля подсети из {@link NbiLocationSubnetProfile}
     * @throws CyberixException в случае ошибок со стороны платформы
     */
    public void addLocationSubnetProfile(NbiLocationSubnetProfile profile) throws CyberixException {
        // Duplicate check by vrf and location; its third condition is added below according to the
        // subnet type.
        final StringBuilder sqlCount = new StringBuilder(
                "SELECT COUNT(*) FROM %s WHERE %s = ? AND %s = ?"
                        .formatted(getTableName(), JsonMsgLabel.vrf.name(), JsonMsgLabel.location.name()));

        final String insertQuery = """
                INSERT INTO %s
                 (subnet_name, location, user_domain, ssid_name, mac,
                 portal_id, vrf, nas_ip, ap_domain, ap_id, subnet_type)
                 VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)""".formatted(getTableName());

        // Arguments for the duplicate error message, in the order location, vrf, nas.
        final Object[] args;
        final String nasValue;

        // MAC_STATIC subnets are unique by mac, and their MAC is normalized with dbFormatMac
        // before it is bound; every other type is keyed on nas_ip.
        if (profile.getSubnetType() == SubnetType.MAC_STATIC.getNumber()) {
            sqlCount.append(" AND ").append(JsonMsgLabel.mac.name()).append(" = ?");
            nasValue = CommonUtils.dbFormatMac(profile.getMac());
            args = new Object[]{profile.getLocation(), profile.getVrf(), profile.getMac()};
        }
        else {
            sqlCount.append(" AND ").append(JsonMsgLabel.nas_ip.name()).append(" = ?");
            nasValue = CommonUtils.dbFormatMac(profile.getNasIp());
            args = new Object[]{profile.getLocation(), profile.getVrf(), profile.getNasIp()};
        }

        // The duplicate check and the insert share one connection.
        try (
                Connection connection = getConnectionPool().getConnection();
                PreparedStatement preparedStatement = connection.prepareStatement(sqlCount.toString())
        ) {
            // Binding order follows the count query: vrf, location, then the NAS value.
            preparedStatement.setString(1, profile.getVrf());
            preparedStatement.setString(2, profile.getLocation());
            preparedStatement.setString(3, nasValue);
            try (ResultSet resultSet = preparedStatement.executeQuery()) {
                final long exist = resultSet.next() ? resultSet.getInt(1) : 0;
                if (exist > 0) {
                    // CyberixException is not an SQLException, so this passes through the catch
                    // below unchanged and nothing is inserted.
                    throw CyberixException.localized(ErrorCode.LOCATION_SUBNET_ALREADY_EXIST, args);
                }
            }
            // Eleven placeholders in the column order of insertQuery; subnet_type is the only one
            // bound as an int.
            try (PreparedStatement insertStatement = connection.prepareStatement(insertQuery)) {
                insertStatement.setString(1, profile.getSubnetName());
                insertStatement.setString(2, profile.getLocation());
                insertStatement.setString(3, profile.getUserDomain());
                insertStatement.setString(4, profile.getSsid());
                insertStatement.setString(5, profile.getMac());
                insertStatement.setString(6, profile.getPortalId());
                insertStatement.setString(7, profile.getVrf());
                insertStatement.setString(8, profile.getNasIp());
                insertStatement.setString(9, profile.getApDomain());
                insertStatement.setString(10, profile.getApId());
                insertStatement.setInt(11, profile.getSubnetType());

                insertStatement.executeUpdate();
            }
        } catch (SQLException e) {
            Log.db.error(() -> "Error while inserting subnets by query %s ,\n%s".formatted(insertQuery, e.getMessage()));
            throw CyberixException.localized(e, ErrorCode.SYSTEM_ERROR);
        }
    }

    /**
     * Редактирование профиля в soft
     *
     * @param oldVrf      vrf на редактируемом профиле
     * @param oldLocation location на редактируемом профиле
     * @param oldNas      мак или ip на редактируемом профиле
     * @param profile     упрощённая структура профиля подсети
     * @return формальный ответ
     * @throws CyberixException в случае ошибок со стороны платформы
     */
    public ErrorCodeWith<List<SubnetKey>> editLocationSubnetProfile(String oldVrf, String oldLocation, String oldNas, NbiLocationSubnetProfile profile, UserDetails role) throws CyberixException {

        boolean macBased = macPattern.matcher(oldNas).matches();
        String nasKey = macBased ? JsonMsgLabel.mac.name() : JsonMsgLabel.nas_ip.name();
        // The new and old NAS values are put into the same form, so the change test and the
        // lookups compare like with like.
        String nas = macBased ? CommonUtils.dbFormatMac(profile.getMac()) : profile.getNasIp();
        oldNas = macBased ? CommonUtils.dbFormatMac(oldNas) : oldNas;
        // The new profile's type is used in both queries, so the stored row is found only if its
        // type equals the type in the request.
        final int subnetType = profile.getSubnetType();

        try (Connection connection = getConnectionPool().getConnection()) {
            // Проверка на дублирование
            if (!oldVrf.equals(profile.getVrf()) || !oldLocation.equals(profile.getLocation()) || !oldNas.equals(nas)) {
                final String sqlCount = "SELECT COUNT(*) FROM %s".formatted(getTableName())
                        + " WHERE " + JsonMsgLabel.vrf.name() + " = ? AND "
                        + JsonMsgLabel.location.name() + " = ? AND "
                        + nasKey + " = ? AND "
                        + JsonMsgLabel.subnet_type.name() + " = " + subnetType;

                try (PreparedStatement countStatement = connection.prepareStatement(sqlCount)) {
                    countStatement.setString(1, profile.getVrf());
                    countStatement.setString(2, profile.getLocation());
                    countStatement.setString(3, nas);
                    try (ResultSet resultSet = countStatement.executeQuery()) {
                        final long count = resultSet.next() ? resultSet.getInt(1) : 0;
                        if (count > 0) {
                            // A conflict is returned as an error response, while
                            // addLocationSubnetProfile throws in the same case.
                            return new ErrorCodeWith<>(NbiResponse.localized(ErrorCode.LOCATION_SUBNET_ALREADY_EXIST,
                                    profile.getLocation(), profile.getVrf(), nas));
                        }
                    }
                }
            }

            // Loads the row as it is now, using the old key values.
            final String sqlSelect = "SELECT * FROM %s".formatted(getTableName())
                    + " WHERE " + JsonMsgLabel.vrf.name() + " = ? AND "
                    + JsonMsgLabel.location.name() + " = ? AND "
                    + nasKey + " = ? AND "
                    + JsonMsgLabel.subnet_type.name() + " = " + subnetType;

            try (PreparedStatement preparedStatement = connection.prepareStatement(sqlSelect)) {
                preparedStatement.setString(1, oldVrf);
                preparedStatement.setString(2, oldLocation);
                preparedStatement.setString(3, oldNas);
                try (ResultSet resultSetSelect = preparedStatement.executeQuery()) {

                    // If no row matches, these empty strings stay, no update runs, and the
                    // returned key has empty NAS IP and location.
                    String keyLocation = "";
                    String keyIp = "";

                    if (resultSetSelect.next()) {
                        String domain = resultSetSelect.getString(JsonMsgLabel.user_domain.name());
                        keyLocation = resultSetSelect.getString(JsonMsgLabel.location.name());
                        // The key is taken from the stored row, so it holds the values from before
                        // the edit.
                        keyIp = resultSetSelect.getString(JsonMsgLabel.nas_ip.name());

                        // Проверка доменов
                        DomainR check = DomainUtils.checkDomainR(domain, role, false, true);
                        // A failed domain check returns its response without updating anything.
                        if (check.getResponse().getCode() != ErrorCode.SUCCESS.getCode()) {
                            return new ErrorCodeWith<>(check.getResponse());
                        }
                        // subnet_type is not in the SET list, so an edit keeps the stored type;
                        // the WHERE clause uses the old key, and the column name and type are
                        // formatted into the text.
                        final String sqlUpdate = """
                                UPDATE %s SET subnet_name = ?, location = ?, user_domain = ?, ssid_name = ?,
                                 mac = ?, portal_id = ?, vrf = ?, nas_ip = ?, ap_domain = ?, ap_id = ?
                                 WHERE %s = ? AND location = ? AND subnet_type = %s AND vrf = ?
                                """.formatted(getTableName(), nasKey, subnetType);

                        try (PreparedStatement updateStatement = connection.prepareStatement(sqlUpdate)) {
                            updateStatement.setString(1, profile.getSubnetName());
                            updateStatement.setString(2, profile.getLocation());
                            updateStatement.setString(3, profile.getUserDomain());
                            updateStatement.setString(4, profile.getSsid());
                            updateStatement.setString(5, profile.getMac());
                            updateStatement.setString(6, profile.getPortalId());
                            updateStatement.setString(7, profile.getVrf());
                            updateStatement.setString(8, profile.getNasIp());
                            updateStatement.setString(9, profile.getApDomain());
                            updateStatement.setString(10, profile.getApId());
                            updateStatement.setString(11, oldNas);
                            updateStatement.setString(12, oldLocation);
                            updateStatement.setString(13, oldVrf);

                            updateStatement.executeUpdate();
                        }
                    }
                    // Returns the old location and nas_ip as the key, not the edited ones.
                    return new ErrorCodeWith<>(Collections.singletonList(
                            new SubnetKey().nasIp(keyIp).l2interface(keyLocation))
                    );
                }
            }
        } catch (SQLException e) {
            // The message here includes only the SQL error text, not the query.
            Log.db.error(() -> "Error while edit location subnet profile by query ,\n%s".formatted(e.getMessage()));
            throw CyberixException.localized(e, ErrorCode.SYSTEM_ERROR);
        }
    }

    /**
     * Finds the first row matching vrf, location and either mac or nas_ip, and checks its
     * user_domain against the role. It returns the check's failure response,
     * LOCATION_SUBNET_NOT_FOUND when no row matches, or the key on success.
     */
    public ErrorCodeWith<List<SubnetKey>> checkDomainRole(String vrf, String location, String nas, UserDetails role) throws CyberixException {
        boolean macBased = macPattern.matcher(nas).matches();
        String nasKey = macBased ? JsonMsgLabel.mac.name() : JsonMsgLabel.nas_ip.name();
        // A value that looks like a MAC is normalized so it matches the stored mac form.
        nas = macBased ? CommonUtils.dbFormatMac(nas) : nas;

        final StringBuilder selectQuery = new StringBuilder(
                "SELECT user_domain FROM %s WHERE vrf = ? AND location = ?"
                        .formatted(getTableName()));

        selectQuery.append(" AND ").append(nasKey).append(" = ?");
        try (
                Connection connection = getConnectionPool().getConnection();
                PreparedStatement preparedStatement = connection.prepareStatement(selectQuery.toString());
        ) {
            preparedStatement.setString(1, vrf);
            preparedStatement.setString(2, location);
            preparedStatement.setString(3, nas);
            try (ResultSet resultSet = preparedStatement.executeQuery()) {
                // Only the first matching row is checked.
                if (resultSet.next()) {
                    DomainR check = DomainUtils.checkDomainR(
                            resultSet.getString("user_domain"),
                            role,
                            false,
                            false
                    );
                    if (check.getResponse().getCode() != ErrorCode.SUCCESS.getCode())
                        return new ErrorCodeWith<>(check.getResponse());
                } else {
                    return new ErrorCodeWith<>(NbiResponse.localized(ErrorCode.LOCATION_SUBNET_NOT_FOUND,
                            location, vrf, nas));
                }
            }
        } catch (SQLException e) {
            Log.db.error(() -> "Error while checking subnets by query %s ,\n%s".formatted(selectQuery, e.getMessage()));
            throw CyberixException.localized(e, ErrorCode.SYSTEM_ERROR);
        }
        // On success the key carries the normalized NAS value and the given location.
        return new ErrorCodeWith<>(Collections.singletonList(new SubnetKey().nasIp(nas).l2interface(location)));
    }


    /**
     * Упрощённое удаление профиля в soft
     *
     * @param vrf      vrf на удаляемом профиле
     * @param location location на удаляемом профиле
     * @param nas      mac или ip на удаляемом профиле
     * @return формальный ответ
     * @throws CyberixException в случае ошибок со стороны платформы
     */
    public ErrorCodeWith<List<SubnetKey>> deleteLocationSubnetProfile(String vrf, String location, String nas) throws CyberixException {
        // The mac column is used when the value looks like a MAC, otherwise nas_ip, as in the edit
        // and check methods.
        boolean macBased = macPattern.matcher(nas).matches();
        String nasKey = macBased ? JsonMsgLabel.mac.name() : JsonMsgLabel.nas_ip.name();
        nas = macBased ? CommonUtils.dbFormatMac(nas) : nas;

        final StringBuilder deleteQuery = new StringBuilder("DELETE FROM " + getTableName() + " WHERE vrf = ? AND location = ?");

        deleteQuery.append(" AND ").append(nasKey).append(" = ?");

        try (
                Connection connection = getConnectionPool().getConnection();
                PreparedStatement preparedStatement = connection.prepareStatement(deleteQuery.toString())
        ) {
            preparedStatement.setString(1, vrf);
            preparedStatement.setString(2, location);
            preparedStatement.setString(3, nas);
            // The number of removed rows is only logged; no match is not treated as an error.
            long count = preparedStatement.executeUpdate();
            Log.db.debug(() -> "Removed %d rows by query %s".formatted(count, deleteQuery));
        } catch (SQLException e) {
            Log.db.error(() -> "Error while remove by query %s ,\n%s".formatted(deleteQuery, e.getMessage()));
            throw CyberixException.localized(e, ErrorCode.SYSTEM_ERROR);
        }
        // The key is returned even if no row was deleted.
        return new ErrorCodeWith<>(Collections.singletonList(
                new SubnetKey().nasIp(nas).l2interface(location))
        );
    }

    @Override
    public void deleteDomainDependencies(String domain) throws CyberixException {
        // checkDomainNameUsed returns rows whose user and AP domains both fall under the domain or
        // one of its children.
        for (NbiLocationSubnetProfile profile : checkDomainNameUsed(domain)) {
            // Rows missing vrf, location or NAS IP are skipped, because all three are needed to
            // delete one row and to build its key.
            if (Strings.isEmpty(profile.getVrf()) || Strings.isEmpty(profile.getLocation()) || Strings.isEmpty(profile.getNasIp())) {
                continue;
            }
            // The NAS IP is passed as the NAS value, so the row is matched on nas_ip unless that
            // string fits the MAC pattern.
            ErrorCodeWith<List<SubnetKey>> errorCodeWithSubnetKeys =
                    deleteLocationSubnetProfile(profile.getVrf(), profile.getLocation(), profile.getNasIp());
            // Failures skip eviction for that row, and the loop goes on with the next one.
            if (!errorCodeWithSubnetKeys.isSuccess()) {
                continue;
            }
            evictSubnetViaPcrfApi(errorCodeWithSubnetKeys);
        }
    }

    /**
     * Sends the keys to the PCRF evictSubnet call, and checks the reply using the current
     * request's locale.
     */
    public void evictSubnetViaPcrfApi(ErrorCodeWith<List<SubnetKey>> errorCodeWithSubnetKeys) {
        List<SubnetKey> keys = errorCodeWithSubnetKeys.getObject();
        // Does nothing when no PCRF service API is configured or there are no keys.
        if (pcrfApi.getServiceApi() != null && CollectionUtils.isNotEmpty(keys)) {
            SubnetKeyRequest req = new SubnetKeyRequest().subnets(keys);
            try {
                final Reply resp = pcrfApi.getServiceApi().evictSubnet(req);
                PcrfReplyValidator.validate(resp, RequestInfo.getCurrent().getLocale());
            } catch (Exception e) {
                String cmd = String.format("evictSubnet(%s)", req);
                Log.http.error(ErrorCode.PCRF_API_ERROR.getMsg(RequestInfo.getCurrent().getLocale(), cmd, e.getMessage()), e);
            }
        }
    }

    private List<NbiLocationSubnetProfile> checkDomainNameUsed(String domain) throws CyberixException {
        final List<NbiLocationSubnetProfile> result = new ArrayList<>();

        // Выборка подсетей, у которых абонентский домен и домен оборудования - заданный домен или его дочерние
        final String selectQuery = String.format("SELECT * FROM %s WHERE user_domain REGEXP ? AND ap_domain REGEXP ?", getTableName());

        // The same domain-and-children regex is bound to both columns, so a row is listed only if
        // both domains match it.
        String domainRegex = DomainUtils.getDomainAndChildRegex(domain);
        try (
                Connection connection = getConnectionPool().getConnection();
                PreparedStatement preparedStatement = connection.prepareStatement(selectQuery)
        ) {
            preparedStatement.setString(1, domainRegex);
            preparedStatement.setString(2, domainRegex);

            try (ResultSet resultSet = preparedStatement.executeQuery()) {
                while (resultSet.next()) {
                    result.add(parseLocationProfile(resultSet));
                }
            }
            // Rows are parsed with parseLocationProfile, so a missing subnet_type comes back as
            // SERVICE.
            return result;
        }
        catch (SQLException e) {
            Log.db.error(() -> "Error while checking domain name used by query %s ,\n%s".formatted(selectQuery, e.getMessage()));
            throw CyberixException.localized(e, ErrorCode.SYSTEM_ERROR);
        }
    }

    @Override
    public List<String> getDomainDependentObjects(String domain) throws CyberixException {
        List<String> result = new ArrayList<>();
        for (NbiLocationSubnetProfile profile : checkDomainNameUsed(domain)) {
            result.add("L2 subnet name='" + profile.getSubnetName() + "' type='" +
                    SubnetType.getByNumber(profile.getSubnetType()).toString() + "'");
        }
        return result;
    }

    /**
     * Удаление подсетей по ноде (и влану, если он задан)
     *
     * @param node номер ноды
     * @param vlan номер влана
     * @return формальный ответ
     * @throws CyberixException в случае ошибок со стороны платформы
     */
    public ErrorCodeWith<List<SubnetKey>> deleteLocationSubnetByNode(int node, int vlan) throws CyberixException {
        // Keys for the deleted rows, collected before the delete so they can be returned.
        final ArrayList<SubnetKey> removed = new ArrayList<>();

        String condition;
        if (vlan > 0) {
            // With node 5 and vlan 12 the location must equal "NODE.5.12". With vlan 0 or less the
            // pattern is "^NODE[.]5[.].+$", which covers every location under node 5. Both values are ints, so
            // formatting them into the SQL text is numeric only.
            String location = String.format(greLocationFrm, node, vlan);
            condition = String.format(" WHERE location = '%s'", location);
        } else {
            String where = String.format(greLocationJs, node);
            condition = String.format(" WHERE location REGEXP '%s'", where);
        }

        // The select and the delete share one condition, so the rows checked below are the ones
        // the delete targets.
        String selectSql = String.format("SELECT * FROM %s %s", getTableName(), condition);
        String deleteSql = String.format("DELETE FROM %s %s", getTableName(), condition);
        try (
                Connection connection = getConnectionPool().getConnection();
                PreparedStatement preparedStatement = connection.prepareStatement(selectSql);
                ResultSet resultSet = preparedStatement.executeQuery()
        ) {
            // Domains are checked against the user of the current request, not one passed in.
            UserDetails role = RequestInfo.getCurrent().getUserDetails();

            // Both the user and the AP domain of every matching row must pass; the first failure
            // returns before the DELETE runs, so either all rows are removed or none.
            while (resultSet.next()) {
                String userDomain = resultSet.getString(JsonMsgLabel.user_domain.name());
                DomainR check = DomainUtils.checkDomainR(userDomain, role, false, false);
                if (check.getResponse().getCode() != ErrorCode.SUCCESS.getCode()) {
                    return new ErrorCodeWith<>(check.getResponse());
                }
                String apDomain = resultSet.getString(JsonMsgLabel.ap_domain.name());
                check = DomainUtils.checkDomainR(apDomain, role, false, false);
                if (check.getResponse().getCode() != ErrorCode.SUCCESS.getCode()) {
                    return new ErrorCodeWith<>(check.getResponse());
                }
                String nasIp = resultSet.getString(JsonMsgLabel.nas_ip.name());
                String location =  resultSet.getString(JsonMsgLabel.location.name());
                // Each key pairs the row's nas_ip with its location.
                removed.add(new SubnetKey().nasIp(nasIp).l2interface(location));
            }

            // Runs on the same connection once every row has passed the checks; the number of
            // removed rows is only logged.
            try (
                    PreparedStatement deleteStatement = connection.prepareStatement(String.valueOf(deleteSql))
            ) {
                long count = deleteStatement.executeUpdate();
                Log.db.debug(() -> "Subnets removed by query %s: %d".formatted(deleteSql, count));
            }
            // Returns one key per selected row; the list is empty when no location matched.
            return new ErrorCodeWith<>(removed);
        }
        catch (SQLException e) {
            // The log shows the delete text even when the failure happened in the select.
            Log.db.error(() -> "Error while remove location subnet by node by query %s ,\n%s".formatted(deleteSql, e.getMessage()));
            throw CyberixException.localized(e, ErrorCode.SYSTEM_ERROR);
        }
    }
}
