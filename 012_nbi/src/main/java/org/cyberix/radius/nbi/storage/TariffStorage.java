/*
 * Reads and writes tariffs kept in the TARIFF table and their parameter rows in TARIFF_PARAMS over
 * the radius connection pool, and keeps the matching RADIUS group, its attributes and user
 * assignments in step through RadiusStorage. List queries build SQL from a domain clause plus
 * optional name, code or free-text filters, map each row to a RadiusTariff, then attach parameters
 * through setTariffParams and, on request, user counts. Create, edit, remove and the user
 * assignment methods each run on one connection with autocommit off, roll back on any failure and
 * restore autocommit before the connection goes back to the pool. Portal links read from
 * PortalDatabase fill each tariff's portal list, and removeTariff refuses a tariff whose list is
 * not empty.
 */
package org.cyberix.radius.nbi.storage;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Collectors;

import org.apache.commons.collections4.MultiValuedMap;
import org.apache.commons.collections4.multimap.ArrayListValuedHashMap;
import org.apache.commons.lang3.BooleanUtils;
import org.apache.commons.lang3.StringUtils;
import org.cyberix.portal.core.AccessScope;
import org.cyberix.portal.core.Portal;
import org.cyberix.portal.core.TariffLink;
import org.cyberix.portal.database.PortalDatabase;
import org.cyberix.portal.database.dao.PortalsDao;
import org.cyberix.portal.database.dao.TariffLinksDao;
import org.cyberix.radius.nbi.auth.UserDetails;
import org.cyberix.radius.nbi.commander.domain.DomainAwareStorage;
import org.cyberix.radius.nbi.commander.tariff.RemoveTariffCommander;
import org.cyberix.radius.nbi.db.ConnectionPool;
import org.cyberix.radius.nbi.exception.DBException;
import org.cyberix.radius.nbi.exception.CyberixException;
import org.cyberix.radius.nbi.exception.SystemErrorException;
import org.cyberix.radius.nbi.logger.Log;
import org.cyberix.radius.nbi.object.ErrorCode;
import org.cyberix.radius.nbi.object.IAttribute;
import org.cyberix.radius.nbi.object.OrderLimitCause;
import org.cyberix.radius.nbi.object.RadiusAttrObj;
import org.cyberix.radius.nbi.object.RadiusGroup;
import org.cyberix.radius.nbi.object.RadiusOper;
import org.cyberix.radius.nbi.object.RadiusUser;
import org.cyberix.radius.nbi.object.request.INbiRequest;
import org.cyberix.radius.nbi.object.request.NbiRequestImpl;
import org.cyberix.radius.nbi.object.tariff.ParamType;
import org.cyberix.radius.nbi.object.tariff.RadiusTariff;
import org.cyberix.radius.nbi.object.tariff.TariffAttribute;
import org.cyberix.radius.nbi.object.tariff.TariffType;
import org.cyberix.radius.nbi.service.Northbound;
import org.cyberix.radius.nbi.service.tariff.TariffAttrManager;
import org.cyberix.radius.nbi.tools.CommonUtils;
import org.cyberix.radius.nbi.tools.Convert;
import org.cyberix.radius.nbi.tools.DomainUtils;
import org.cyberix.radius.nbi.tools.RadiusGroupTable;
import org.cyberix.radius.nbi.tools.RequestInfo;
import org.cyberix.radius.nbi.tools.WhereStringJoiner;
import org.cyberix.radius.nbi.tools.sso.Result;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Component;

/**
 * Хранилище, в котором происходит работа с тарифами
 *
 */
@Component
@Lazy
public class TariffStorage extends CyberixStorage implements DomainAwareStorage {
    /**
     * Table names used both in generated SQL and in error messages; the literal SQL constants
     * below spell the same names directly, so a rename has to touch both.
     */
    public static final String TARIFF_TABLE_NAME = "TARIFF";
    public static final String TARIFF_PARAMS_TABLE_NAME = "TARIFF_PARAMS";

    /**
     * createTariff prepares this insert with RETURN_GENERATED_KEYS and reads the new id back, so
     * the id column is expected to be generated by the database.
     */
    private static final String SQL_ADD_TARIFF = "INSERT INTO TARIFF (tariff_code,tariff_name,tariff_descr,domain_name,create_date) " +
            "VALUES (?,?,?,?,?)";
    /**
     * Name uniqueness is checked per domain, so the same tariff name may exist in two domains,
     * while SQL_CHECK_CODE_EXISTS checks the code across all domains.
     */
    private static final String SQL_CHECK_TARIFF_EXISTS = "SELECT 1 FROM TARIFF WHERE tariff_name=? AND domain_name=?";
    /**
     * parent_id ties each parameter row to TARIFF.id, and param_type holds the name of a ParamType
     * constant as written by addTariffParams.
     */
    private static final String SQL_ADD_TARIFF_PARAMS = "INSERT INTO TARIFF_PARAMS (parent_id,param_type,param_name,param_op,param_value) " +
            "VALUES (?,?,?,?,?)";
    /**
     * Placeholders 1 to 4 take the tariff's new code, name, description and domain; the row is
     * found by id alone, so the old values are not needed here.
     */
    private static final String SQL_UPDATE_TARIFF = "UPDATE TARIFF SET tariff_code=?,tariff_name=?,tariff_descr=?,domain_name=? " +
            "WHERE id=?";
    /**
     * Removes every parameter row of one tariff; editTariff follows it with a full re-insert, and
     * removeTariff with the deletion of the tariff row.
     */
    private static final String SQL_DELETE_TARIFF_PARAMS = "DELETE FROM TARIFF_PARAMS WHERE parent_id = ?";
    private static final String SQL_DELETE_TARIFF = "DELETE FROM TARIFF WHERE id = ?";
    private static final String SQL_CHECK_CODE_EXISTS = "SELECT 1 FROM TARIFF WHERE tariff_code=?";

    /**
     * Every connection used here comes from radiusPool, and the same connection is handed to
     * RadiusStorage calls so tariff rows and RADIUS group data change in one transaction.
     */
    private RadiusStorage radiusStorage;
    private ConnectionPool radiusPool;
    /**
     * Source of the portals and tariff links read by setPortalList.
     */
    @Autowired
    private PortalDatabase portalDatabase;
    /**
     * Builds TariffAttribute objects from a stored name, operator and value; used when loading
     * parameters and for the create-date attribute.
     */
    private TariffAttrManager attrManager;
    /**
     * Used only by deleteDomainDependencies, to drop tariff links before the tariffs themselves
     * are removed.
     */
    @Autowired
    private PortalStorage portalStorage;

    /**
     * The qualifier picks the pool bean named radiusPool, which serves every query in this class.
     */
    @Autowired
    @Qualifier("radiusPool")
    public void setRadiusPool(ConnectionPool radiusPool) {
        this.radiusPool = radiusPool;
    }

    @Autowired
    public void setRadiusStorage(RadiusStorage radiusStorage) {
        this.radiusStorage = radiusStorage;
    }

    @Autowired
    public void setAttrManager(TariffAttrManager attrManager) {
        this.attrManager = attrManager;
    }

    /**
     * Constant names equal the TARIFF column names and are written into SQL through name() or
     * String.format, so renaming a constant changes the generated queries.
     */
    public enum TARIFF {
        id,
        tariff_code,
        tariff_name,
        tariff_descr,
        domain_name,
        create_date
    }

    /**
     * Constant names equal the TARIFF_PARAMS columns; setTariffParams selects id, param_type,
     * param_name, param_op and param_value and reads them back by position in that order.
     */
    public enum TARIFF_PARAMS {
        id,
        parent_id,
        param_type,
        param_name,
        param_op,
        param_value
    }

    /**
     * Returns one page of tariffs. A given domain selects a nested domain clause for it, otherwise
     * the clause comes from the caller's role. Name and code filter with LIKE after
     * escapeLikeAndSql. With count > 0 the page is LIMIT skip, count, so skip 20 and count 10
     * return rows 21 to 30; count 0 returns every row. needParams loads all parameters and
     * needUserCount fills user counts.
     */
    public List<RadiusTariff> getTariffs(String name, String code, String domain,
            UserDetails role, boolean needParams, boolean needUserCount, int skip, int count)
            throws CyberixException {
        boolean hasName = StringUtils.isNoneBlank(name);
        boolean hasCode = StringUtils.isNoneBlank(code);

        String domainClause = StringUtils.isNoneBlank(domain) ?
                DomainUtils.getNestedDomainClause(domain, null, TARIFF.domain_name.name(), false) :
                DomainUtils.getDomainClause(null, TARIFF.domain_name.name(), role);

        // A missing filter is replaced by the constant 1 so the three AND terms always form a
        // valid WHERE; with only a name given the tail reads "<domain clause> AND tariff_name LIKE
        // ? AND 1".
        String sql = String.format("SELECT %s,%s,%s,%s,%s,%s FROM %s WHERE %s AND %s AND %s %s",
                TARIFF.id, TARIFF.tariff_code, TARIFF.tariff_name, TARIFF.tariff_descr, TARIFF.domain_name, TARIFF.create_date,
                TARIFF_TABLE_NAME, domainClause,
                hasName ? String.format(" %s LIKE ? ", TARIFF.tariff_name) : "1",
                hasCode ? String.format(" %s LIKE ? ", TARIFF.tariff_code) : "1",
                count > 0 ? String.format(" LIMIT %d, %d", skip, count) : "");

        Log.db.debug("SQL = %s", sql);
        List<Object> params = new ArrayList<>();

        // Values are added in placeholder order, name before code, since that is the order of the
        // LIKE terms in the SQL.
        if (hasName) {
            params.add(CommonUtils.escapeLikeAndSql(name));
        }
        if (hasCode) {
            params.add(CommonUtils.escapeLikeAndSql(code));
        }

        List<RadiusTariff> result = new ArrayList<>();
        try (Connection conn = radiusPool.getConnection();
             PreparedStatement ps = createPreparedStatement(conn, sql, params.toArray());
             ResultSet rs = ps.executeQuery()) {
            // One Calendar serves all rows: it is cleared, set from the row and then cloned, so
            // each tariff gets its own instance; without the clone every tariff would share one
            // object holding the last row's date.
            Calendar calendar = Calendar.getInstance();
            while (rs.next()) {
                RadiusTariff tariff = new RadiusTariff();
                tariff.setId(rs.getInt(1));
                tariff.setCode(rs.getString(2));
                tariff.setName(rs.getString(3));
                tariff.setDescr(rs.getString(4));
                tariff.setDomain(rs.getString(5));
                calendar.clear();
                calendar.setTimeInMillis(rs.getTimestamp(6).getTime());
                tariff.setCreateDate((Calendar) calendar.clone());
                result.add(tariff);
            }

            // Skipping the parameter load when nothing matched avoids preparing the parameter
            // query for an empty list.
            if (!result.isEmpty()) {
                if (!needParams) {
                    // Without needParams only the Cyberix-User-Deactivated row is loaded.
                    // addTariffParams stores that row only when it is true, so a tariff with no
                    // such row is active.
                    setTariffParams(conn, result, "Cyberix-User-Deactivated");
                } else {
                    setTariffParams(conn, result);
                }
            }
        } catch (SQLException sqle) {
            Log.db.error("sql error '" + sql + "'", sqle);
            throw new DBException("radius", sqle, "SQL error: ", sqle.getMessage());
        } catch (CyberixException se) {
            throw se;
        } catch (Exception ex) {
            Log.db.error("err %s", ex);
            throw new SystemErrorException(ex, "Error while read tariffs: ", ex.getMessage());
        }

        // User counts are taken after the connection is closed. Each tariff becomes a RadiusGroup,
        // and a tariff whose group cannot be built is logged and left out of this step.
        // setUserCount fills counts on the groups, and each count is copied back to the tariff
        // found by indexOf with a RadiusTariff built from the group name, so the match relies on
        // RadiusTariff equality.
        if (needUserCount) {
            List<RadiusGroup> groupItems = result.stream()
                    .map(tariff -> {
                        try {
                            return tariff.generateRadiusGroup();
                        } catch (CyberixException ex) {
                            Log.l.error("Failed to generate RadiusGroup from tariff", ex);
                            return null;
                        }
                    })
                    .filter(Objects::nonNull)
                    .collect(Collectors.toList());
            radiusStorage.setUserCount(groupItems, role);
            groupItems.forEach(item -> result.get(result.indexOf(new RadiusTariff(item.getName()))).setUserCount(item.getUserCount()));
        }
        return result;
    }

    /**
     * Lists tariffs of one TariffType with an optional name filter and paging, always loading all
     * parameters. Errors come back as Result.Err instead of being thrown, wrapped as in
     * getTariffs.
     */
    public Result<List<RadiusTariff>, CyberixException> getTariffsByType(String name, String domain,
                                                                       UserDetails role, TariffType type,
                                                                       int skip, int count) {
        boolean hasName = StringUtils.isNoneBlank(name);

        String domainClause = StringUtils.isNoneBlank(domain) ?
                DomainUtils.getNestedDomainClause(domain, "t", TARIFF.domain_name.name(), false) :
                DomainUtils.getDomainClause("t", TARIFF.domain_name.name(), role);

        StringBuilder sqlQuery = new StringBuilder();

        // Any type other than Portal, null included, selects the PCRF query, since
        // TariffType.Portal.equals(null) is false.
        if (TariffType.Portal.equals(type)) {
            sqlQuery.append(SELECT_PORTAL_TARIFFS_QUERY);
        } else {
            sqlQuery.append(SELECT_PCRF_TARIFFS_QUERY);
        }

        // Both base queries end inside a WHERE condition, so each further condition is joined with
        // AND.
        sqlQuery.append(" AND ").append(domainClause);

        if (hasName) {
            sqlQuery.append(" AND t.tariff_name LIKE ? ");
        }
        if (count > 0) {
            sqlQuery.append(" LIMIT ").append(skip).append(", ").append(count);
        }

        List<RadiusTariff> result = new ArrayList<>();
        try (Connection conn = radiusPool.getConnection();
             PreparedStatement ps = conn.prepareStatement(sqlQuery.toString())
        ) {
            // The name is the only placeholder in this query, so it always takes index 1.
            if (hasName) {
                ps.setString(1, name);
            }

            try (ResultSet rs = ps.executeQuery()) {
                Calendar calendar = Calendar.getInstance();

                while (rs.next()) {
                    RadiusTariff tariff = new RadiusTariff();
                    tariff.setId(rs.getInt(1));
                    tariff.setCode(rs.getString(2));
                    tariff.setName(rs.getString(3));
                    tariff.setDescr(rs.getString(4));
                    tariff.setDomain(rs.getString(5));
                    calendar.clear();
                    calendar.setTimeInMillis(rs.getTimestamp(6).getTime());
                    tariff.setCreateDate((Calendar) calendar.clone());
                    result.add(tariff);
                }
            }
            if (!result.isEmpty()) {
                setTariffParams(conn, result);
            }
        } catch (SQLException sqle) {
            Log.db.error("sql error '" + sqlQuery.toString() + "'", sqle);
            return new Result.Err(new DBException("radius", sqle, "SQL error: ", sqle.getMessage()));
        } catch (CyberixException se) {
            return new Result.Err(se);
        } catch (Exception ex) {
            Log.db.error("err %s", ex);
            return new Result.Err(new SystemErrorException(ex, "Error while read tariffs: ", ex.getMessage()));
        }

        return new Result.Ok(result);
    }

    /**
     * Free-text listing: the filter is matched as a substring of name, code and domain joined
     * together. An empty domain list falls back to the role's domain clause, otherwise the nested
     * clause covers every listed domain. Results are ordered, paged, given all parameters and, on
     * request, user counts.
     */
    public Result<List<RadiusTariff>, CyberixException> getTariffsByTypeAndFreeFilter(String filter,
                                                     List<String> domains, TariffType type, String orderBy,
                                                     OrderLimitCause.OrderType orderType, boolean needUserCount,
                                                     int skip, int count, UserDetails role) {
        boolean hasFilter = StringUtils.isNoneBlank(filter);

        String domainClause = domains.isEmpty() ?
                DomainUtils.getDomainClause("t", TARIFF.domain_name.name(), role) :
                        DomainUtils.getNestedDomainClause("t", TARIFF.domain_name.name(), domains);

        StringBuilder sqlQuery = new StringBuilder();

        if (TariffType.Portal.equals(type)) {
            sqlQuery.append(SELECT_PORTAL_TARIFFS_QUERY);
        } else {
            sqlQuery.append(SELECT_PCRF_TARIFFS_QUERY);
        }

        sqlQuery.append(" AND ").append(domainClause);

        if (hasFilter) {
            sqlQuery.append(" AND ");
            // Builds CONCAT_WS('/', tariff_name,tariff_code,domain_name) LIKE ?, so one filter is
            // searched across three columns at once; name Gold, code G1 and domain acme give
            // Gold/G1/acme, which "G1" matches, and because the separator is part of the string,
            // "d/G" matches as well.
            sqlQuery.append(FREE_FILTER_FIELDS.stream().map(Enum::name).collect(Collectors.joining(",", "CONCAT_WS('/', ", ")")));
            sqlQuery.append(" LIKE ? ");
        }

        // orderBy is matched case-insensitively against TARIFF column names, so only known column
        // names reach the SQL; a blank or unknown value falls back to ordering by id.
        TARIFF orderColumn = StringUtils.isNoneBlank(orderBy) ? findOrderColumn(orderBy.trim()) : null;
        if (orderColumn != null) {
            // A null orderType sorts ascending; the id as second key gives rows with equal values
            // in the chosen column a fixed order, so successive LIMIT pages line up.
            String oType = orderType == null ? "ASC" : orderType.name();
            sqlQuery.append(String.format(" ORDER BY t.%s %s, t.%s %s", orderColumn, oType, TARIFF.id, oType));
        } else {
            sqlQuery.append(String.format(" ORDER BY t.%s ASC", TARIFF.id));
        }

        if (count > 0) {
            sqlQuery.append(" LIMIT ").append(skip).append(", ").append(count);
        }

        List<RadiusTariff> result = new ArrayList<>();
        try (Connection conn = radiusPool.getConnection();
             PreparedStatement ps = conn.prepareStatement(sqlQuery.toString())
        ) {
            if (hasFilter) {
                // The filter is escaped with escapeLike and wrapped in % on both sides, so it
                // matches anywhere in the joined string.
                ps.setString(1, "%" + CommonUtils.escapeLike(filter) + "%");
            }

            try (ResultSet rs = ps.executeQuery()) {
                Calendar calendar = Calendar.getInstance();

                while (rs.next()) {
                    RadiusTariff tariff = new RadiusTariff();
                    tariff.setId(rs.getInt(1));
                    tariff.setCode(rs.getString(2));
                    tariff.setName(rs.getString(3));
                    tariff.setDescr(rs.getString(4));
                    tariff.setDomain(rs.getString(5));
                    calendar.clear();
                    calendar.setTimeInMillis(rs.getTimestamp(6).getTime());
                    tariff.setCreateDate((Calendar) calendar.clone());
                    result.add(tariff);
                }
            }

            if (!result.isEmpty()) {
                setTariffParams(conn, result);
            }

            // Here counts are taken while the connection is still open and for SUPERUSER, whatever
            // role the caller passed in.
            if (needUserCount) {
                List<RadiusGroup> groupItems = result.stream()
                        .map(tariff -> {
                            try {
                                return tariff.generateRadiusGroup();
                            } catch (CyberixException ex) {
                                Log.l.error("Failed to generate RadiusGroup from tariff", ex);
                                return null;
                            }
                        })
                        .filter(Objects::nonNull).collect(Collectors.toList());
                radiusStorage.setUserCount(groupItems, UserDetails.SUPERUSER);
                groupItems.forEach(item -> result.get(result.indexOf(new RadiusTariff(item.getName()))).setUserCount(item.getUserCount()));
            }

        } catch (SQLException sqle) {
            Log.db.error("sql error '" + sqlQuery.toString() + "'", sqle);
            return new Result.Err(new DBException("radius", sqle, "SQL error: ", sqle.getMessage()));

        } catch (CyberixException se) {
            return new Result.Err(se);
        } catch (Exception ex) {
            Log.db.error("err %s", ex);
            return new Result.Err(new SystemErrorException(ex, "Error while read tariffs: ", ex.getMessage()));

        }

        return new Result.Ok(result);
    }

    /**
     * Columns searched by the free filter, in this order inside CONCAT_WS;
     * getTariffsTotalByTypeAndFreeFilter uses the same list so its total matches the listed rows.
     */
    private static final List<TARIFF> FREE_FILTER_FIELDS = Arrays.asList(TARIFF.tariff_name, TARIFF.tariff_code, TARIFF.domain_name);

    /**
     * Returns null when no column name matches; the caller then orders by id.
     */
    private static TARIFF findOrderColumn(String orderBy) {
        for (TARIFF column : TARIFF.values()) {
            if (column.name().equalsIgnoreCase(orderBy)) {
                return column;
            }
        }
        return null;
    }

    /**
     * Same join and condition as SELECT_PORTAL_TARIFFS_QUERY, so the total agrees with the rows
     * that query lists.
     */
    private static final String COUNT_PORTAL_TARIFFS_QUERY = "SELECT count(*) FROM TARIFF AS t " +
            "LEFT JOIN TARIFF_PARAMS AS tp " +
            "ON t.id = tp.parent_id " +
            "AND tp.param_name = 'Cyberix-Tariff-Bras' " +
            "WHERE tp.param_name IS NULL";

    /**
     * A tariff is a portal tariff when it has no Cyberix-Tariff-Bras row at all. The name test sits
     * in the ON clause, so the LEFT JOIN leaves tp columns NULL for such tariffs, and the WHERE
     * keeps exactly those rows.
     */
    private static final String SELECT_PORTAL_TARIFFS_QUERY = "SELECT t.id, t.tariff_code, t.tariff_name, t.tariff_descr, " +
            "t.domain_name, t.create_date FROM TARIFF AS t " +
            "LEFT JOIN TARIFF_PARAMS AS tp " +
            "ON t.id = tp.parent_id " +
            "AND tp.param_name = 'Cyberix-Tariff-Bras' " +
            "WHERE tp.param_name IS NULL";

    /**
     * Same join and condition as SELECT_PCRF_TARIFFS_QUERY; because the name and value tests sit
     * in WHERE, tariffs without a matching row are dropped and the LEFT JOIN acts as an inner
     * join.
     */
    private static final String COUNT_PCRF_TARIFFS_QUERY = "SELECT count(*) FROM TARIFF as t " +
            "LEFT JOIN TARIFF_PARAMS as tp " +
            "ON t.id = tp.parent_id " +
            "WHERE tp.param_name = 'Cyberix-Tariff-Bras' " +
            "AND tp.param_value = 'true'";

    /**
     * A PCRF tariff needs an Cyberix-Tariff-Bras row whose value is 'true'. A tariff whose
     * Cyberix-Tariff-Bras row holds any other value, 'false' for example, matches neither this query
     * nor the portal one.
     */
    private static final String SELECT_PCRF_TARIFFS_QUERY = "SELECT t.id, t.tariff_code, t.tariff_name, t.tariff_descr, " +
            "t.domain_name, t.create_date FROM TARIFF AS t " +
            "LEFT JOIN TARIFF_PARAMS AS tp ON t.id = tp.parent_id " +
            "WHERE tp.param_name = 'Cyberix-Tariff-Bras' AND tp.param_value = 'true'";

    /**
     * The text ends in WHERE, so a caller must append a condition; getTariffsForPortal appends the
     * domain clause first.
     */
    private static final String SELECT_TARIFFS_QUERY = "SELECT id, tariff_code, tariff_name, tariff_descr, " +
            "domain_name, create_date FROM TARIFF WHERE ";

    /**
     * Total for getTariffsByType with the same type, domain and name filters but no paging; it
     * stays 0 when the query returns no row.
     */
    public Result<Integer, CyberixException> getTariffsTotalByType(String name, String domain, UserDetails role,
                                                     TariffType type) {
        int result = 0;
        boolean hasName = StringUtils.isNoneBlank(name);
        String domainClause = StringUtils.isNoneBlank(domain) ?
                DomainUtils.getNestedDomainClause(domain, "t", TARIFF.domain_name.name(), false) :
                DomainUtils.getDomainClause("t", TARIFF.domain_name.name(), role);
        StringBuilder sqlQuery = new StringBuilder();
        if (TariffType.Portal.equals(type)) {
            sqlQuery.append(COUNT_PORTAL_TARIFFS_QUERY);
        } else {
            sqlQuery.append(COUNT_PCRF_TARIFFS_QUERY);
        }

        sqlQuery.append(" AND ").append(domainClause);
        if (hasName) {
            sqlQuery.append(" AND t.tariff_name LIKE ? ");
        }

        try (Connection conn = radiusPool.getConnection();
             PreparedStatement ps = conn.prepareStatement(sqlQuery.toString());
        ) {
            if (hasName) {
                ps.setString(1, name);
            }

            try (ResultSet rs = ps.executeQuery()) {
                if (rs.next()) {
                    result = rs.getInt(1);
                }
            }
        } catch (SQLException sqle) {
            Log.db.error("sql error '" + sqlQuery.toString() + "'", sqle);
            return new Result.Err(new DBException("radius", sqle, "SQL error: ", sqle.getMessage()));
        } catch (CyberixException se) {
            return new Result.Err(se);
        } catch (Exception ex) {
            Log.db.error("err %s", ex);
            return new Result.Err(new SystemErrorException(ex, "Error while read tariffs: ", ex.getMessage()));
        }

        return new Result.Ok(result);
    }

    /**
     * Total for getTariffsByTypeAndFreeFilter with the same domain and filter rules; ordering and
     * paging play no part in a count.
     */
    public Result<Integer, CyberixException> getTariffsTotalByTypeAndFreeFilter(String filter, List<String> domains,
                                                                TariffType type, UserDetails role) {
        int result = 0;
        boolean hasFilter = StringUtils.isNoneBlank(filter);

        String domainClause = domains.isEmpty() ?
                DomainUtils.getDomainClause("t", TARIFF.domain_name.name(), role) :
                DomainUtils.getNestedDomainClause("t", TARIFF.domain_name.name(), domains);

        StringBuilder sqlQuery = new StringBuilder();

        if (TariffType.Portal.equals(type)) {
            sqlQuery.append(COUNT_PORTAL_TARIFFS_QUERY);
        } else {
            sqlQuery.append(COUNT_PCRF_TARIFFS_QUERY);
        }

        sqlQuery.append(" AND ").append(domainClause);

        if (hasFilter) {
            sqlQuery.append(" AND ");
            sqlQuery.append(FREE_FILTER_FIELDS.stream().map(Enum::name).collect(Collectors.joining(",", "CONCAT_WS('/', ", ")")));
            sqlQuery.append(" LIKE ? ");
        }

        try (Connection conn = radiusPool.getConnection();
             PreparedStatement ps = conn.prepareStatement(sqlQuery.toString())
        ) {
            if (hasFilter) {
                ps.setString(1, "%" + CommonUtils.escapeLike(filter) + "%");
            }

            try (ResultSet rs = ps.executeQuery()) {
                if (rs.next()) {
                    result = rs.getInt(1);
                }
            }
        } catch (SQLException sqle) {
            Log.db.error("sql error '" + sqlQuery.toString() + "'", sqle);
            return new Result.Err(new DBException("radius", sqle, "SQL error: ", sqle.getMessage()));

        } catch (CyberixException se) {
            return new Result.Err(se);
        } catch (Exception ex) {
            Log.db.error("err %s", ex);
            return new Result.Err(new SystemErrorException(ex, "Error while read tariffs: ", ex.getMessage()));

        }

        return new Result.Ok(result);
    }

    /**
     * Loads tariffs for portal use. Each code gets its own placeholder, so three codes give
     * tariff_code IN (?, ?, ?); an empty list adds no code filter, so every tariff in the domain
     * scope is returned. create_date is not read here, so the create date is not set on these
     * tariffs.
     */
    public Result<List<RadiusTariff>, CyberixException> getTariffsForPortal(List<String> tariffCodes, List<String> domains, UserDetails role) {

        StringBuilder sqlQuery = new StringBuilder(SELECT_TARIFFS_QUERY);

        String domainClause = domains.isEmpty() ?
                DomainUtils.getDomainClause(null, TARIFF.domain_name.name(), role) :
                DomainUtils.getDomainClause(null, TARIFF.domain_name.name(), domains);

        sqlQuery.append(domainClause);

        if (!tariffCodes.isEmpty()) {
            sqlQuery.append(" AND ").append(" tariff_code IN ").append(tariffCodes.stream().map(tariffCode -> "?").collect(Collectors.joining(", ", "(", ")")));
        }

        List<RadiusTariff> result = new ArrayList<>();
        try (Connection conn = radiusPool.getConnection();
             PreparedStatement ps = conn.prepareStatement(sqlQuery.toString())
        ) {
            // tariff codes are bound as statement parameters
            for (int i = 0; i < tariffCodes.size(); i++) {
                ps.setString(i + 1, tariffCodes.get(i));
            }

            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    RadiusTariff tariff = new RadiusTariff();
                    tariff.setId(rs.getInt(1));
                    tariff.setCode(rs.getString(2));
                    tariff.setName(rs.getString(3));
                    tariff.setDescr(rs.getString(4));
                    tariff.setDomain(rs.getString(5));
                    result.add(tariff);
                }
            }

            // Only these three parameters are loaded, with one query per tariff for each name.
            if (!result.isEmpty()) {
                setTariffParams(conn, result, "Cyberix-Tariff-Bras",
                        "Cyberix-Tariff-Portal-Only",
                        "Cyberix-Tariff-Price");
            }
        } catch (SQLException sqle) {
            Log.db.error("sql error '" + sqlQuery.toString() + "'", sqle);
            return new Result.Err(new DBException("radius", sqle, "SQL error: ", sqle.getMessage()));
        } catch (CyberixException se) {
            return new Result.Err(se);
        } catch (Exception ex) {
            Log.db.error("err %s", ex);
            return new Result.Err(new SystemErrorException(ex, "Error while read tariffs: ", ex.getMessage()));
        }

        return new Result.Ok(result);
    }

    /**
     * Removes every tariff found for the domain prefixed with "." under SUPERUSER, with no paging.
     * Portal links for all their codes are deleted first, then one RemoveTariffCommander request
     * runs per code and checkResponse handles each reply. removeTariff here refuses a tariff whose
     * portal list is not empty, and deleting the links clears what setPortalList would find.
     */
    @Override
    public void deleteDomainDependencies(String domain) throws CyberixException {
        List<RadiusTariff> tariffs = getTariffs(null, null, "." + domain, UserDetails.SUPERUSER, false, false, 0, 0);
        List<String> tariffCodeList = tariffs.stream().map(RadiusTariff::getCode).collect(Collectors.toList());
        portalStorage.deleteTariffLinks(tariffCodeList);
        for (String code : tariffCodeList) {
            INbiRequest request = new NbiRequestImpl();
            request.setParam(INbiRequest.NbiRequestKey.CODE, code);
            checkResponse(Northbound.getInstance().handle(RemoveTariffCommander.class, request, true));
        }
    }

    /**
     * Returns one label per tariff that uses the domain, such as Tariff 'Gold(G1)'; an empty list
     * means no tariff uses it.
     */
    @Override
    public List<String> isDomainNameUsed(String domain) throws CyberixException {
        List<String> result = new ArrayList<>();
        for (RadiusTariff tariff : checkDomainNameUsed(domain)) {
            result.add("Tariff '" + tariff.getName() + "(" + tariff.getCode() + ")'");
        }
        return result;
    }

    /**
     * Gathers codes from TARIFF rows in the domain and from every RadiusGroupTable through a
     * reverse domain clause. The TreeSet drops duplicates and sorts, so a code found in several
     * tables appears once. Each code is then loaded with getTariffByCode, which throws
     * NO_SUCH_TARIFF_BY_CODE for a code that has no TARIFF row.
     */
    private List<RadiusTariff> checkDomainNameUsed(String domain) throws CyberixException {
        Connection connection = null;
        List<RadiusTariff> result = new ArrayList<>();
        Set<String> codes = new TreeSet<>();
        try {
            connection = radiusPool.getConnection();
            // One Statement runs all the queries; each ResultSet is closed by its try block before
            // the next query executes.
            try (Statement statement = connection.createStatement()) {
                String sql;
                ResultSet rs;
                sql = String.format(
                        "SELECT %s FROM %s WHERE %s",
                        TARIFF.tariff_code, TARIFF_TABLE_NAME,
                        DomainUtils.getDomainClause(
                                null, TARIFF.domain_name.name(), Collections.singleton(domain))
                );
                try (ResultSet r = statement.executeQuery(sql)) {
                    rs = r;
                    while (rs.next()) {
                        String code = rs.getString(1);
                        codes.add(code);
                    }
                }
                for (RadiusGroupTable table : RadiusGroupTable.values()) {
                    sql = String.format(
                            "SELECT %s FROM %s WHERE %s",
                            table.getName(), table.name(),
                            DomainUtils.getReverseDomainClause(table.getDomain(), Collections.singleton(domain))
                    );
                    try (ResultSet r = statement.executeQuery(sql)) {
                        rs = r;
                        while (rs.next()) {
                            codes.add(rs.getString(1));
                        }
                    }
                }
            }
        } catch (SQLException e) {
            throw new DBException(radiusPool.getName(), e);
        } finally {
            radiusPool.returnConnection(connection);
        }
        // This loop runs after the finally block, so each getTariffByCode call borrows its own
        // connection; the locale comes from the current request.
        for (String code : codes) {
            result.add(getTariffByCode(code, RequestInfo.getCurrent().getLocale()));
        }
        return result;
    }

    /**
     * Borrows a connection, delegates to the overload below and hands the connection back in
     * finally, also when the count fails.
     */
    public long getTariffsSize(String name, String code, String domain, UserDetails role)
            throws CyberixException {
        Connection connection = null;
        try {
            connection = radiusPool.getConnection();
            return getTariffsSize(connection, name, code, domain, role);
        } catch (CyberixException ex) {
            throw ex;
        } catch (Exception ex) {
            Log.l.error("Unknown system error", ex);
            throw new SystemErrorException(ex, "Unknown system error while read tariffs");
        } finally {
            radiusPool.returnConnection(connection);
        }
    }

    /**
     * Counts tariffs matching the filters. Unlike getTariffs, a given domain is compared with =,
     * not through a nested clause, and name and code are escaped with escapeLike. Returns -1 when
     * the query yields no row.
     */
    public long getTariffsSize(Connection conn, String name, String code, String domain, UserDetails role)
            throws CyberixException {
        List<Object> params = new ArrayList<>();
        StringBuilder sql = new StringBuilder(String.format("SELECT COUNT(*) FROM %s", TARIFF_TABLE_NAME));
        WhereStringJoiner where = new WhereStringJoiner();
        // Each condition is added together with its value, so the placeholder order always matches
        // the order of params.
        if (!StringUtils.isEmpty(name)) {
            where.add(String.format(" %s LIKE ? ", TARIFF.tariff_name));
            params.add(CommonUtils.escapeLike(name));
        }
        if (!StringUtils.isEmpty(code)) {
            where.add(String.format(" %s LIKE ? ", TARIFF.tariff_code));
            params.add(CommonUtils.escapeLike(code));
        }
        if (!StringUtils.isEmpty(domain)) {
            where.add(String.format(" %s = ? ", TARIFF.domain_name));
            params.add(domain);
        } else {
            where.add(DomainUtils.getDomainClause(null, TARIFF.domain_name.name(), role));
        }
        sql.append(where.toString());

        Log.db.debug("SQL = %s", sql);

        ResultSet rs = null;
        PreparedStatement ps = null;

        try {
            ps = conn.prepareStatement(sql.toString());
            setParamsToStatement(ps, params.toArray());
            rs = ps.executeQuery();

            if (!rs.next()) {
                return -1;
            }

            return rs.getLong(1);
        } catch (SQLException sqle) {
            Log.db.error("sql error '" + sql + "'", sqle);
            throw new DBException("radius", sqle, "SQL error: ", sqle.getMessage());
        } catch (Exception ex) {
            Log.db.error("err %s", ex);
            throw new SystemErrorException(ex, "Error while read tariffs: ", ex.getMessage());
        } finally {
            closeSql(ps, rs);
        }
    }

    /**
     * Loads one tariff by exact code, without its parameters; when no row matches, it throws
     * NO_SUCH_TARIFF_BY_CODE with a message in the given locale.
     */
    public RadiusTariff getTariffByCode(String code, Locale locale) throws CyberixException {
        String sql = null;
        ResultSet rs = null;
        Connection conn = null;
        RadiusTariff result = new RadiusTariff();
        PreparedStatement ps = null;

        try {
            conn = radiusPool.getConnection();
            sql = String.format("SELECT %s,%s,%s,%s,%s,%s FROM %s WHERE %s = ?",
                    TARIFF.id, TARIFF.tariff_code, TARIFF.tariff_name, TARIFF.tariff_descr, TARIFF.domain_name, TARIFF.create_date,
                    TARIFF_TABLE_NAME, TARIFF.tariff_code);
            Log.db.debug("SQL = %s", sql);
            ps = conn.prepareStatement(sql);
            setParamsToStatement(ps, code);
            rs = ps.executeQuery();

            if (!rs.next()) {
                ErrorCode errorCode = ErrorCode.NO_SUCH_TARIFF_BY_CODE;
                throw new CyberixException(errorCode, errorCode.getMsg(locale, code));
            }

            result.setId(rs.getInt(1));
            result.setCode(rs.getString(2));
            result.setName(rs.getString(3));
            result.setDescr(rs.getString(4));
            result.setDomain(rs.getString(5));
            Timestamp timestamp = rs.getTimestamp(6);
            // A fresh Calendar is made for this single row, so no clone is needed as in the list
            // methods.
            Calendar calendar = Calendar.getInstance();
            calendar.clear();
            calendar.setTimeInMillis(timestamp.getTime());
            result.setCreateDate(calendar);
        } catch (SQLException sqle) {
            Log.db.error("sql error '" + sql + "'", sqle);
            throw new DBException("radius", sqle, "SQL error: ", sqle.getMessage());
        } catch (CyberixException se) {
            throw se;
        } catch (Exception ex) {
            Log.db.error("err %s", ex);
            throw new SystemErrorException(ex, "Error while read tariffs: ", ex.getMessage());
        } finally {
            closeSql(ps, rs);
            radiusPool.returnConnection(conn);
        }
        return result;
    }

    /**
     * Attaches parameters to each tariff using the caller's connection, which stays open
     * afterwards. Given names, one query runs per tariff per name, so 10 tariffs and 3 names cost
     * 30 queries. With no names, one query per tariff returns all its rows. A row whose attribute
     * cannot be built with IllegalArgumentException is logged and skipped; any other failure
     * becomes CyberixException.
     */
    private void setTariffParams(Connection connection, List<RadiusTariff> tariffList, String... params) throws CyberixException {
        String sql = null;

        // parent_id is always placeholder 1; the name condition, and with it placeholder 2, is
        // present only when names are given.
        sql = String.format("SELECT %s,%s,%s,%s,%s FROM %s WHERE parent_id = ? %s", TARIFF_PARAMS.id, TARIFF_PARAMS.param_type,
                TARIFF_PARAMS.param_name, TARIFF_PARAMS.param_op, TARIFF_PARAMS.param_value,
                TARIFF_PARAMS_TABLE_NAME, params != null && params.length > 0 ? "AND param_name = ?" : "");
        try (PreparedStatement ps = connection.prepareStatement(sql)) {
            Log.db.debug("SQL = %s", sql);
            for (RadiusTariff tariff : tariffList) {
                ps.setInt(1, tariff.getId());
                if (params != null && params.length > 0) {
                    for (String paramName : params) {
                        ps.setString(2, paramName);
                        try (ResultSet rs = ps.executeQuery()) {
                            // if rather than while: for each name only the first row returned is
                            // used.
                            if (rs.next()) {
                                try {
                                    TariffAttribute attribute = attrManager.createTariffAttribute(rs.getString(3), rs.getString(4), rs.getString(5));
                                    tariff.addAttribute(attribute, attribute.getAttrInfo().getType());
                                } catch (IllegalArgumentException ex) {
                                    Log.db.error("No paramType '%s' in ems", rs.getString(2));
                                }
                            }
                        }
                    }
                } else {
                    try (ResultSet rs = ps.executeQuery()) {
                        while (rs.next()) {
                            try {
                                TariffAttribute attribute = attrManager.createTariffAttribute(rs.getString(3), rs.getString(4), rs.getString(5));
                                // In this branch a null attribute from createTariffAttribute is
                                // skipped instead of added.
                                if (attribute != null) {
                                    tariff.addAttribute(attribute, attribute.getAttrInfo().getType());
                                }
                            } catch (IllegalArgumentException ex) {
                                Log.db.error("No paramType '%s' in ems", rs.getString(2));
                            }
                        }
                    }
                }
            }
        } catch (SQLException sqle) {
            Log.db.error("sql error '" + sql + "'", sqle);
            throw new DBException("radius", sqle, "SQL error: ", sqle.getMessage());
        } catch (Exception ex) {
            Log.db.error("error", ex);
            throw new CyberixException(ex, "Error while read tariff params: ", ex.getMessage());
        }
    }

    /**
     * Public entry for callers without a connection: borrows one, loads parameters and returns it
     * in finally.
     */
    public void setTariffParams(List<RadiusTariff> tariffList, String... params) throws CyberixException {
        Connection connection = null;
        try {
            connection = radiusPool.getConnection();
            setTariffParams(connection, tariffList, params);
        } catch (CyberixException ex) {
            throw ex;
        } catch (Exception ex) {
            Log.db.error("err %s", ex);
            throw new SystemErrorException(ex, "Error while read tariff_params: ", ex.getMessage());
        } finally {
            radiusPool.returnConnection(connection);
        }
    }

    /**
     * Moves the user to user.getTariff() in one transaction and throws before any database work
     * when that is null. Group membership and stored attribute items are deleted, the old tariff's
     * parameters for all scenarios (null) are stripped from the user object, then the new tariff's
     * parameters for scenarioIdx that pass isValidAttribute are copied in. Finally attributes,
     * group membership and radstat are written, with add passed to setRadstat.
     */
    public void changeTariffForUser(RadiusUser user, int scenarioIdx, RadiusTariff oldTariff, boolean add) throws CyberixException {
        Connection connection = null;
        RadiusTariff tariff = user.getTariff();

        if (tariff == null) {
            throw new CyberixException("Tariff object not found");
        }

        try {
            connection = radiusPool.getConnection();
            connection.setAutoCommit(false);

            List<RadiusUser> userList = Collections.singletonList(user);

            radiusStorage.deleteUserGroup(userList, connection);
            radiusStorage.deleteAttributeItems(userList, connection);

            // The old tariff's parameters are removed by name from the in-memory user so that
            // setAttributes below does not write them back; with no old tariff this step is
            // skipped.
            if (oldTariff != null) {
                Map<String, RadiusAttrObj> oldParams = oldTariff.getUsersParams(null);
                for (Map.Entry<String, RadiusAttrObj> entry : oldParams.entrySet()) {
                    user.removeAttr(entry.getKey());
                }

                if (oldTariff.isPortalOnly()) {
                    user.removeCyberixLimitParams();
                }
            }

            user.removeScenarioParams();
            // A portal-only new tariff also clears the limit parameters, just as a portal-only old
            // tariff does above.
            if (tariff.isPortalOnly()) {
                user.removeCyberixLimitParams();
            }

            Map<String, RadiusAttrObj> userParams = tariff.getUsersParams(scenarioIdx);
            for (Map.Entry<String, RadiusAttrObj> entry : userParams.entrySet()) {
                String attrName = entry.getKey();
                RadiusAttrObj attrObj = entry.getValue();
                if (tariff.isValidAttribute(attrObj)) {
                    // Removing first lets the tariff's value replace any attribute of the same
                    // name the user already has.
                    user.removeAttr(attrName);
                    user.addAttr(attrObj);
                }
            }

            user.updateExpiresAttribute();

            radiusStorage.setAttributes(user, connection, true);
            radiusStorage.addUserGroup(user, tariff.generateRadiusGroup(), 1, connection);
            radiusStorage.setRadstat(user, connection, add);
            // Commit happens only after all writes succeed; any exception rolls back, and finally
            // restores autocommit before the pool gets the connection back.
            connection.commit();
        } catch (CyberixException ex) {
            dbRollback(connection);
            throw ex;
        } catch (SQLException ex) {
            dbRollback(connection);
            Log.db.error("Error while set autocommit", ex);
            throw new DBException("radius", ex, "Error while set autocommit");
        } catch (Exception ex) {
            dbRollback(connection);
            Log.db.error("err %s", ex);
            throw new SystemErrorException(ex, "Error while read tariff_params: ", ex.getMessage());
        } finally {
            setAutoCommit(connection);
            radiusPool.returnConnection(connection);
        }
    }

    /**
     * Detaches a tariff from a user in one transaction. Group membership is always deleted; with a
     * non-null tariff, the stored attribute items are deleted too, its parameters, portal-only
     * limits and scenario parameters are stripped from the user object, and the remaining
     * attributes and radstat are written. With a null tariff only the group removal is committed.
     */
    public void removeTariffFromUser(RadiusUser user, RadiusTariff tariff) throws CyberixException {
        Connection connection = null;
        try {
            connection = radiusPool.getConnection();
            connection.setAutoCommit(false);

            List<RadiusUser> userList = Collections.singletonList(user);

            radiusStorage.deleteUserGroup(userList, connection);

            if (tariff != null) {
                radiusStorage.deleteAttributeItems(userList, connection);
                Map<String, RadiusAttrObj> oldParams = tariff.getUsersParams(null);
                for (Map.Entry<String, RadiusAttrObj> entry : oldParams.entrySet()) {
                    user.removeAttr(entry.getKey());
                }

                if (tariff.isPortalOnly()) {
                    user.removeCyberixLimitParams();
                }

                user.removeScenarioParams();
                radiusStorage.setAttributes(user, connection, true);
                radiusStorage.setRadstat(user, connection, true);
            }

            connection.commit();
        } catch (CyberixException ex) {
            dbRollback(connection);
            throw ex;
        } catch (SQLException ex) {
            dbRollback(connection);
            Log.db.error("Error while set autocommit", ex);
            throw new DBException("radius", ex, "Error while set autocommit");
        } catch (Exception ex) {
            dbRollback(connection);
            Log.db.error("err %s", ex);
            throw new SystemErrorException(ex, "Error while read tariff_params: ", ex.getMessage());
        } finally {
            setAutoCommit(connection);
            radiusPool.returnConnection(connection);
        }
    }

    /**
     * Creates a tariff. Three uniqueness checks run first, each on its own connection rather than
     * in the insert's transaction: code across all domains, group name in RADIUS storage, and name
     * within the domain. The row is then inserted, its id read back, a create-date attribute
     * added, parameters and group attributes written, and everything committed together.
     */
    public void createTariff(RadiusTariff tariff) throws CyberixException {
        RadiusGroup radiusGroup = new RadiusGroup(tariff.getCode(), tariff.getDomain());
        checkCodeNoExists(tariff.getCode());
        if (radiusStorage.containsName(radiusGroup.getName(), radiusGroup.getDomain(), radiusGroup) != null) {
            ErrorCode errorCode = ErrorCode.TARIFF_CODE_ALREADY_EXISTS;
            Locale locale = RequestInfo.getCurrent().getLocale();
            throw new CyberixException(errorCode, errorCode.getMsg(locale, radiusGroup.getName()));
        }
        checkTariffNoExists(tariff.getName(), tariff.getDomain());

        Date crt = new Date();
        ResultSet rs = null;
        Connection conn = null;
        PreparedStatement ps = null;
        try {
            conn = radiusPool.getConnection();
            conn.setAutoCommit(false);
            // RETURN_GENERATED_KEYS makes getGeneratedKeys return the new id, which the parameter
            // rows need as parent_id.
            ps = conn.prepareStatement(SQL_ADD_TARIFF, Statement.RETURN_GENERATED_KEYS);
            ps.setString(1, tariff.getCode());
            ps.setString(2, tariff.getName());
            // A null description is stored as SQL NULL of type VARCHAR, since setString would need
            // a value.
            if (tariff.getDescr() == null) {
                ps.setNull(3, Types.VARCHAR);
            } else {
                ps.setString(3, tariff.getDescr());
            }
            ps.setString(4, tariff.getDomain());
            ps.setTimestamp(5, new Timestamp(crt.getTime()));
            ps.executeUpdate();
            rs = ps.getGeneratedKeys();
            if (rs == null || !rs.next()) {
                ErrorCode errorCode = ErrorCode.FAILED_TO_ADD_TARIFF;
                Locale locale = RequestInfo.getCurrent().getLocale();
                throw new CyberixException(errorCode, errorCode.getMsg(locale));
            }

            // The id must be set before addTariffParams, which writes tariff.getId() into
            // parent_id.
            tariff.setId(rs.getInt(1));

            // The create-date attribute uses the same Date as the create_date column, so both
            // record the same instant, formatted by Convert.getEuroDateTime.
            TariffAttribute attribute = attrManager.createTariffAttribute("Cyberix-User-Create-Date", RadiusOper.OP1, Convert.getEuroDateTime(crt));
            tariff.addAttribute(attribute, attribute.getAttrInfo().getType());

            // With a null parameter map only the TARIFF row is committed; no parameter rows or
            // group attributes are written.
            if (tariff.getParamMap() != null) {
                addTariffParams(conn, tariff);
                radiusGroup = tariff.generateRadiusGroup();
                // Group attributes are written only when the generated group has at least one.
                if (radiusGroup.getAttrList() != null && !radiusGroup.getAttrList().isEmpty()) {
                    radiusStorage.setAttributes(radiusGroup, conn, true);
                }
            }

            conn.commit();
        } catch (SQLException sqle) {
            dbRollback(conn);
            Log.db.error("sql error '" + SQL_ADD_TARIFF + "'", sqle);
            throw new DBException("radius", sqle, "Failed to insert in table " + TARIFF_TABLE_NAME);
        } catch (CyberixException se) {
            dbRollback(conn);
            throw se;
        } catch (Exception ex) {
            dbRollback(conn);
            Log.db.error("err %s", ex);
            throw new SystemErrorException(ex, "Error while add new tariff: ", ex.getMessage());
        } finally {
            setAutoCommit(conn);
            closeSql(ps, rs);
            radiusPool.returnConnection(conn);
        }
    }

    /**
     * Throws TARIFF_ALREADY_EXISTS when a row with this name and domain exists and returns
     * normally otherwise; it opens its own connection, so it sees only committed rows of other
     * connections.
     */
    public void checkTariffNoExists(String tariffName, String tariffDomain) throws CyberixException {
        ResultSet rs = null;
        Connection conn = null;
        PreparedStatement ps = null;
        try {
            conn = radiusPool.getConnection();
            ps = conn.prepareStatement(SQL_CHECK_TARIFF_EXISTS);
            ps.setString(1, tariffName);
            ps.setString(2, tariffDomain);
            rs = ps.executeQuery();
            if (rs.next()) {
                ErrorCode errorCode = ErrorCode.TARIFF_ALREADY_EXISTS;
                Locale locale = RequestInfo.getCurrent().getLocale();
                throw new CyberixException(errorCode, errorCode.getMsg(locale, tariffName, tariffDomain));
            }
        } catch (SQLException sqle) {
            Log.db.error("sql error '" + SQL_CHECK_TARIFF_EXISTS + "'", sqle);
            throw new DBException("radius", sqle, "Failed to select from table " + TARIFF_TABLE_NAME);
        } catch (CyberixException se) {
            throw se;
        } catch (Exception ex) {
            Log.db.error("Failed to select from table " + TARIFF_TABLE_NAME, ex);
            throw new SystemErrorException(ex, "Error while check tariff on exists: ", ex.getMessage());
        } finally {
            closeSql(ps, rs);
            radiusPool.returnConnection(conn);
        }
    }

    /**
     * Inserts every parameter of the tariff on the caller's connection, batched per ParamType: the
     * rows of one type are added and sent before the next type starts. BooleanUtils.toBoolean
     * accepts true, yes, on and y case-insensitively, so a deactivation value of "on" is stored
     * while "false" or null is not.
     */
    private void addTariffParams(Connection connection, RadiusTariff tariff) throws CyberixException {
        PreparedStatement ps = null;
        try {
            ps = connection.prepareStatement(SQL_ADD_TARIFF_PARAMS);
            for (ParamType type : tariff.getParamMap().keySet()) {
                for (IAttribute item : tariff.getParamMap().get(type)) {
                    // a deactivation flag is stored only when it is set
                    if (!item.getName().equals("Cyberix-User-Deactivated") || BooleanUtils.toBoolean(item.getValue())) {
                        ps.setInt(1, tariff.getId());
                        ps.setString(2, type.name());
                        ps.setString(3, item.getName());
                        ps.setString(4, item.getOp());
                        ps.setString(5, item.getValue());
                        ps.addBatch();
                    }
                }
                ps.executeBatch();
            }
        } catch (SQLException sqle) {
            Log.db.error("sql error '" + SQL_ADD_TARIFF_PARAMS + "'.", sqle);
            throw new DBException("radius", sqle, "Failed to insert in table " + TARIFF_PARAMS_TABLE_NAME + ": ", sqle.getMessage());
        } catch (Exception ex) {
            Log.db.error("Error while add tariff params", ex);
            throw new SystemErrorException(ex, "Error while add tariff params: ", ex.getMessage());
        } finally {
            closeSql(ps);
        }
    }

    /**
     * Edits a tariff. The group generated from the tariff is compared with one built from getCode
     * and getDomain; when they differ, the new group name must be free. A change of name or domain
     * requires the new name to be free in the new domain. Then, in one transaction, group data,
     * parameters, the TARIFF row and user tariff names in radstat are updated.
     */
    public void editTariff(RadiusTariff tariff) throws CyberixException {
        Connection conn = null;
        PreparedStatement ps = null;
        try {
            RadiusGroup group = tariff.generateRadiusGroup();
            RadiusGroup oldGroup = new RadiusGroup(tariff.getCode(), tariff.getDomain());
            boolean changeGroup = !StringUtils.equals(oldGroup.getName(), group.getName()) ||
                    !StringUtils.equals(oldGroup.getDomain(), group.getDomain());
            if (changeGroup) {
                if (radiusStorage.containsName(group.getName(), group.getDomain(), group) != null) {
                    ErrorCode errorCode = ErrorCode.TARIFF_CODE_ALREADY_EXISTS;
                    Locale locale = RequestInfo.getCurrent().getLocale();
                    throw new CyberixException(errorCode, errorCode.getMsg(locale, group.getName()));
                }
            }
            if (!StringUtils.equals(tariff.getName(), tariff.getNewName()) ||
                    !StringUtils.equals(tariff.getDomain(), tariff.getNewDomain()))
                checkTariffNoExists(tariff.getNewName(), tariff.getNewDomain());

            conn = radiusPool.getConnection();
            conn.setAutoCommit(false);
            // On a group change, user memberships are moved to the new group, the old group's
            // attribute items deleted and the new group's attributes written; otherwise the
            // group's attributes are written in place.
            if (changeGroup) {
                radiusStorage.editRadUserGroup(conn, oldGroup, group);
                radiusStorage.deleteAttributeItems(Collections.singletonList(oldGroup), conn);
                radiusStorage.setAttributes(group, conn, true);
            } else {
                radiusStorage.setAttributes(group, conn, false);
            }

            // Parameters are replaced wholesale, deleted and re-inserted, rather than compared one
            // by one.
            deleteTariffParams(conn, tariff);
            addTariffParams(conn, tariff);
            ps = conn.prepareStatement(SQL_UPDATE_TARIFF);
            ps.setString(1, tariff.getNewCode());
            ps.setString(2, tariff.getNewName());
            if (tariff.getNewDescr() == null) {
                ps.setNull(3, Types.VARCHAR);
            } else {
                ps.setString(3, tariff.getNewDescr());
            }
            ps.setString(4, tariff.getNewDomain());
            ps.setInt(5, tariff.getId());
            ps.executeUpdate();
            // getUsersByGroup runs on the same uncommitted connection, so it sees the group change
            // made earlier in this transaction.
            if (!StringUtils.equals(tariff.getName(), tariff.getNewName())) {
                List<RadiusUser> userList = radiusStorage.getUsersByGroup(group, conn);
                if (userList != null && !userList.isEmpty()) {
                    radiusStorage.updateRadstatUserTariffName(userList, tariff.getNewName(), conn);
                }
            }

            conn.commit();
        } catch (SQLException sqle) {
            dbRollback(conn);
            Log.db.error("sql error '" + SQL_UPDATE_TARIFF + "'", sqle);
            throw new DBException("radius", sqle, "Failed to update table " + TARIFF_TABLE_NAME);
        } catch (CyberixException se) {
            dbRollback(conn);
            throw se;
        } catch (Exception ex) {
            dbRollback(conn);
            Log.db.error("Error while edit tariff params", ex);
            throw new SystemErrorException(ex, "Error while edit tariff: ", ex.getMessage());
        } finally {
            closeSql(ps);
            setAutoCommit(conn);
            radiusPool.returnConnection(conn);
        }
    }

    /**
     * Deletes all parameter rows for the tariff id on the caller's connection; deleting zero rows
     * is not an error.
     */
    private void deleteTariffParams(Connection connection, RadiusTariff tariff) throws CyberixException {
        PreparedStatement ps = null;
        try {
            ps = connection.prepareStatement(SQL_DELETE_TARIFF_PARAMS);
            ps.setInt(1, tariff.getId());
            ps.executeUpdate();
        } catch (SQLException sqle) {
            Log.db.error("sql error '" + SQL_DELETE_TARIFF_PARAMS + "'", sqle);
            throw new DBException("radius", sqle, "Failed to delete from table " + TARIFF_PARAMS_TABLE_NAME);
        } catch (Exception ex) {
            Log.db.error("Error while deleting tariff params", ex);
            throw new SystemErrorException(ex, "Error while deleting tariff params: ", ex.getMessage());
        } finally {
            closeSql(ps);
        }
    }

    /**
     * Removes a tariff only when its group has no users, counted for SUPERUSER, and it has no
     * portal links; each refusal throws a localized error naming the group with the user count or
     * the portal names. Then, in one transaction, the group, the parameter rows and the TARIFF row
     * are deleted, in that order.
     */
    public void removeTariff(RadiusTariff tariff) throws CyberixException {
        Locale locale = RequestInfo.getCurrent().getLocale();
        RadiusGroup group = tariff.generateRadiusGroup();
        radiusStorage.setUserCount(Collections.singletonList(group), UserDetails.SUPERUSER);
        if (group.getUserCount() > 0) {
            ErrorCode code = ErrorCode.FAILED_TO_REMOVE_TARIFF_HAS_USERS;
            throw new CyberixException(code, code.getMsg(locale, group.getName(), group.getUserCount()));
        }

        List<RadiusTariff> tariffsPortalList = new ArrayList<>();
        // setPortalList fills the list in place and returns it, so element 0 is the tariff passed
        // in.
        ArrayList<RadiusTariff> tariffs = new ArrayList<RadiusTariff>() {{
            add(tariff);
        }};
        tariffsPortalList.addAll(setPortalList(tariffs));
        RadiusTariff currentTariff = tariffsPortalList.get(0);
        if (currentTariff != null) {
            tariff.setPortalList(currentTariff.getPortalList());
        }
        // The refusal message lists the linked portal names joined with ", ".
        if (!tariff.getPortalList().isEmpty()) {
            ErrorCode code = ErrorCode.FAILED_TO_REMOVE_TARIFF_HAS_PORTALS;
            throw new CyberixException(
                    code,
                    code.getMsg(locale, group.getName(),
                            tariff.getPortalList().stream().map(Object::toString).collect(Collectors.joining(", "))
                    )
            );
        }

        Connection conn = null;
        PreparedStatement ps = null;
        try {
            conn = radiusPool.getConnection();
            conn.setAutoCommit(false);

            // All three deletions share one transaction, so a failure in any of them rolls back
            // the others.
            radiusStorage.deleteName(group, conn, false);
            deleteTariffParams(conn, tariff);

            ps = conn.prepareStatement(SQL_DELETE_TARIFF);
            ps.setInt(1, tariff.getId());
            ps.executeUpdate();

            conn.commit();
        } catch (SQLException sqle) {
            dbRollback(conn);
            Log.db.error("sql error '" + SQL_DELETE_TARIFF + "'", sqle);
            throw new DBException("radius", sqle, "Failed to delete from table " + TARIFF_TABLE_NAME);
        } catch (CyberixException se) {
            dbRollback(conn);
            throw se;
        } catch (Exception ex) {
            dbRollback(conn);
            Log.db.error("Error while deleting tariff", ex);
            throw new SystemErrorException(ex, "Error while deleting tariff: ", ex.getMessage());
        } finally {
            closeSql(ps);
            setAutoCommit(conn);
            radiusPool.returnConnection(conn);
        }
    }

    /**
     * Returns true when any radgroupreply value equals the service prefixed with A or with N, so
     * "video" is searched as "Avideo" and "Nvideo", or when any PCRF_SCRIPTS row names the
     * service. The group reply table is checked first and a hit returns at once; false means both
     * lookups found nothing.
     */
    public boolean checkTariffContainServices(String service) throws CyberixException {
        final String SQL_GROUPREPLY = "SELECT * FROM radgroupreply WHERE (value = ? or value = ?) limit 1;";
        final String SQL_PCRF = "SELECT * FROM PCRF_SCRIPTS WHERE service = ? limit 1;";

        String aService = "A";
        String nService = "N";
        aService += service;
        nService += service;

        try (Connection conn = radiusPool.getConnection()) {
            Log.db.debug(SQL_GROUPREPLY);
            try (PreparedStatement stat = conn.prepareStatement(SQL_GROUPREPLY)) {
                stat.setString(1, aService);
                stat.setString(2, nService);
                try (ResultSet rs = stat.executeQuery()) {
                    if (rs.next()) {
                        return true;
                    }
                }
            }

            Log.db.debug(SQL_PCRF);
            try (PreparedStatement scriptStat = conn.prepareStatement(SQL_PCRF)) {
                scriptStat.setString(1, service);
                try (ResultSet rs = scriptStat.executeQuery()) {
                    if (rs.next()) {
                        return true;
                    }
                }
            }
        } catch (SQLException sqle) {
            Log.db.error("sql error '" + SQL_PCRF + "'", sqle);
            throw new DBException("", sqle, "SQL Error in checkTariffContainServices  (", service, ")  ", sqle.getMessage());
        } catch (Exception ex) {
            Log.db.error("System error '" + SQL_PCRF + "'", ex);
            throw new CyberixException(ex, "System Error in checkTariffContainServices (", service, ") used: ", ex.getMessage());
        }

        return false;
    }

    /**
     * Throws TARIFF_CODE_ALREADY_EXISTS when any tariff, in any domain, already has this code.
     */
    public void checkCodeNoExists(String tariffCode) throws CyberixException {
        ResultSet rs = null;
        Connection conn = null;
        PreparedStatement ps = null;
        try {
            conn = radiusPool.getConnection();
            ps = conn.prepareStatement(SQL_CHECK_CODE_EXISTS);
            ps.setString(1, tariffCode);
            rs = ps.executeQuery();
            if (rs.next()) {
                ErrorCode errorCode = ErrorCode.TARIFF_CODE_ALREADY_EXISTS;
                Locale locale = RequestInfo.getCurrent().getLocale();
                throw new CyberixException(errorCode, errorCode.getMsg(locale, tariffCode));
            }
        } catch (SQLException sqle) {
            Log.db.error("sql error '" + SQL_CHECK_CODE_EXISTS + "'", sqle);
            throw new DBException("radius", sqle, "Failed to select from table " + TARIFF_TABLE_NAME);
        } catch (CyberixException se) {
            throw se;
        } catch (Exception ex) {
            Log.db.error("Failed to select from table " + TARIFF_TABLE_NAME, ex);
            throw new SystemErrorException(ex, "Error while check tariff on exists: ", ex.getMessage());
        } finally {
            closeSql(ps, rs);
            radiusPool.returnConnection(conn);
        }
    }

    /**
     * Returns the counter stored in CHANGE_COUNTERS for the TARIFF table, or null when that table
     * has no counter row; only SQLException is caught and wrapped here.
     */
    public Integer getTariffsHash() throws CyberixException {
        Statement statement = null;
        Connection connection = null;
        ResultSet set = null;
        Integer result = null;
        try {
            connection = radiusPool.getConnection();
            statement = connection.createStatement();

            set = statement.executeQuery("SELECT counter FROM CHANGE_COUNTERS WHERE table_name='" + TARIFF_TABLE_NAME + "'");
            if (set.next()) {
                result = set.getInt(1);
            }
        } catch (SQLException ex) {
            Log.l.error("SQL error", ex);
            throw new DBException("cyberix_ems", ex, "SQL error: ", ex.getMessage());
        } finally {
            closeSql(statement, set);
            radiusPool.returnConnection(connection);
        }

        return result;
    }

    /**
     * Fills each tariff's portal list with the names of portals that link to its code. All portals
     * at ROOT scope are loaded, then the links of each portal with one call per portal, building a
     * code-to-portal-names multimap. Tariffs with no link get an empty list. The same list that
     * was passed in is returned.
     */
    public List<RadiusTariff> setPortalList(List<RadiusTariff> tariffs) {
        PortalsDao portalsDao = portalDatabase.getPortals();
        TariffLinksDao tariffLinksDao = portalDatabase.getTariffLinks();

        List<Portal> allPortals = portalsDao.getAll(AccessScope.ROOT);

        MultiValuedMap<String, String> map = new ArrayListValuedHashMap<>();

        for (Portal portal : allPortals) {
            List<TariffLink> portalLinks = tariffLinksDao.getLinks(portal.getId());
            for (TariffLink link : portalLinks) {
                // The multimap keeps duplicates, so a portal linking the same code twice has its
                // name listed twice.
                map.put(link.getCode(), portal.getName());
            }
        }

        for (RadiusTariff tariff : tariffs) {
            Collection<String> portals = map.get(tariff.getCode());
            // The names are copied into a new ArrayList, so the tariff keeps its own list rather
            // than a view of the multimap.
            tariff.setPortalList(portals == null ? Collections.emptyList() : new ArrayList<>(portals));
        }

        return tariffs;
    }
}
