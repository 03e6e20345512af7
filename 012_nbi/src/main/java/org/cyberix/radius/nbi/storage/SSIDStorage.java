/*
 * Data access for SSID records in the wireless database. Every method borrows a connection from
 * the injected wirelessPool, runs SQL against the SSID, SSID_PARAMS, SSID_LINK, SSID_EXTENDED,
 * CP_INSTANCE and CP_INSTANCE_PARAMS tables, and gives the connection back in a finally block or
 * through try-with-resources. An SSID is a core row plus name/value rows in SSID_PARAMS keyed by
 * parent_id; its links to NAS keys (IP, MAC or domain strings) live in SSID_LINK, with per-link
 * overrides in SSID_EXTENDED. addSsid, editSsid and deleteSsid turn off auto-commit and call
 * helpers on the same connection, so one commit or rollback covers the core row and its
 * parameters. Some methods throw exceptions, while others return Result values or NbiResponse
 * objects carrying an error code. getSsidParamByName fills the static attrAdded map that editSsid
 * later writes back, so those two calls depend on their order.
 */
package org.cyberix.radius.nbi.storage;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.time.StopWatch;
import org.cyberix.radius.nbi.auth.UserDetails;
import org.cyberix.radius.nbi.commander.domain.DomainAwareStorage;
import org.cyberix.radius.nbi.commander.ssid.RemoveSsidByDomainCommander;
import org.cyberix.radius.nbi.commander.ssid.RemoveSsidByIpCommander;
import org.cyberix.radius.nbi.commander.ssid.RemoveSsidByMacCommander;
import org.cyberix.radius.nbi.commander.ssid.RemoveSsidCommander;
import org.cyberix.radius.nbi.db.ConnectionPool;
import org.cyberix.radius.nbi.exception.DBException;
import org.cyberix.radius.nbi.exception.CyberixException;
import org.cyberix.radius.nbi.exception.SystemErrorException;
import org.cyberix.radius.nbi.logger.Log;
import org.cyberix.radius.nbi.object.CyberixPair;
import org.cyberix.radius.nbi.object.ErrorCode;
import org.cyberix.radius.nbi.object.OrderLimitCause;
import org.cyberix.radius.nbi.object.StringPair;
import org.cyberix.radius.nbi.object.request.INbiRequest;
import org.cyberix.radius.nbi.object.request.NbiRequestImpl;
import org.cyberix.radius.nbi.object.response.NbiNameDomain;
import org.cyberix.radius.nbi.object.response.NbiNameDomainTotalResponse;
import org.cyberix.radius.nbi.object.response.NbiParameter;
import org.cyberix.radius.nbi.object.response.NbiResponse;
import org.cyberix.radius.nbi.object.response.NbiSsid;
import org.cyberix.radius.nbi.object.response.StatisticCons;
import org.cyberix.radius.nbi.object.response.ssidLink.NbiSsidLink;
import org.cyberix.radius.nbi.object.response.ssidLink.NbiSsidLinkExtended;
import org.cyberix.radius.nbi.object.response.ssidLink.NbiSsidLinkExtendedResponse;
import org.cyberix.radius.nbi.object.response.ssidLink.NbiSsidLinkListResponse;
import org.cyberix.radius.nbi.object.ssid.SSIDAttr;
import org.cyberix.radius.nbi.object.ssid.SecurityType;
import org.cyberix.radius.nbi.object.ssid.SsidStatus;
import org.cyberix.radius.nbi.object.ssid.SsidType;
import org.cyberix.radius.nbi.service.Northbound;
import org.cyberix.radius.nbi.storage.ssid.ISsidStorage;
import org.cyberix.radius.nbi.tools.CommonUtils;
import org.cyberix.radius.nbi.tools.Convert;
import org.cyberix.radius.nbi.tools.DomainUtils;
import org.cyberix.radius.nbi.tools.RequestInfo;
import org.cyberix.radius.nbi.tools.sso.Result;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Component;

/**
 * Registered as a lazily created Spring bean under the qualifier "ssidStorage", so the wireless
 * pool is only requested when the bean is first needed. It also implements the domain hooks
 * deleteDomainDependencies and isDomainNameUsed, which act on SSIDs by their domain_name column.
 */
@Component
@Lazy
@Qualifier("ssidStorage")
public class SSIDStorage extends CyberixStorage implements DomainAwareStorage, ISsidStorage {

    private static final String SSID_TABLE_NAME = "SSID";
    private static final String SSID_PARAMS_TABLE_NAME = "SSID_PARAMS";
    private static final String SSID_LINK_TABLE_NAME = "SSID_LINK";
    private static final String CP_INSTANCE_TABLE_NAME = "CP_INSTANCE";
    private static final String CP_INSTANCE_PARAMS_TABLE_NAME = "CP_INSTANCE_PARAMS";
    /**
     * Database label passed into every DBException raised here, so errors name the wireless
     * database rather than a table.
     */
    private static final String WIRELESS_DB = "wireless";

    /**
     * Finds the name and domain of SSIDs whose apCaptivePortalVirtualPortalName parameter equals
     * the bound portal name, excluding rows with security value 5. Callers append " AND " plus a
     * domain clause. Because the WHERE tests p columns, the LEFT JOIN keeps only SSIDs that have
     * the matching parameter row.
     */
    private static final String getPortalSsidSql = "SELECT s.name,s.domain_name FROM SSID s LEFT JOIN SSID_PARAMS p ON s.id=p.parent_id WHERE s.security!=5 AND p.param_name='apCaptivePortalVirtualPortalName' AND p.param_value=?";
    /**
     * Same filter as getPortalSsidSql but also selects descr as the third column, which
     * getAllSsidByPortalName reads into each NbiSsid.
     */
    private static final String getSsidByPortalNameSql = "SELECT s.name,s.domain_name,s.descr FROM SSID s LEFT JOIN SSID_PARAMS p ON s.id=p.parent_id WHERE s.security!=5 AND p.param_name='apCaptivePortalVirtualPortalName' AND p.param_value=?";
    /**
     * Resolves, for one exact nas_ip key, the name and domain of each linked SSID. The WHERE on
     * l.nas_ip discards the unmatched rows the RIGHT JOIN would add, so only linked SSIDs come
     * back.
     */
    private static final String SQL_LINK = String.format("select s.%s, s.%s from %s as l right join %s as s on s.%s=l.%s where l.%s=?",
            SSID.name,
            SSID.domain_name,
            SSID_LINK_TABLE_NAME,
            SSID_TABLE_NAME,
            SSID.id,
            SSID_LINK.ssid_id,
            SSID_LINK.nas_ip
    );
    /**
     * Fetches one named parameter value for the SSID identified by name and domain. The bind order
     * is name, domain, parameter name, which getSsidParam follows.
     */
    private static final String SSID_PARAM_SQL = String.format(
            "SELECT p.%s FROM %s AS s RIGHT JOIN %s AS p ON p.%s = s.%s WHERE s.%s = ? and s.%s = ? and p.%s = ?",
            SSID_PARAMS.param_value, SSID_TABLE_NAME, SSID_PARAMS_TABLE_NAME, SSID_PARAMS.parent_id, SSID.id,
            SSID.name, SSID.domain_name, SSID_PARAMS.param_name
    );
    /**
     * Ends with "parent_id = " so that getSsidParamsResult can append the numeric id directly; for
     * example, id 42 gives "... WHERE parent_id = 42".
     */
    private static final String SSID_PARAMS_SQL =
            "SELECT param_name, param_value FROM " + SSID_PARAMS_TABLE_NAME + " WHERE parent_id = ";
    /**
     * Same shape as SQL_LINK, but nas_ip is matched with a MySQL REGEXP pattern.
     * getSsidLinkByDomain binds a domain-and-parents regex to it.
     */
    private static final String SQL_LINK_REGEX = String.format("select s.%s, s.%s from %s as l right join %s as s on"
            + " s.%s=l.%s where l.%s regexp ?",
            SSID.name,
            SSID.domain_name,
            SSID_LINK_TABLE_NAME,
            SSID_TABLE_NAME,
            SSID.id,
            SSID_LINK.ssid_id,
            SSID_LINK.nas_ip
    );
    /**
     * Templates combined in getSsidDomain: hotspot_filter takes two SecurityType names,
     * enterprise_filter takes one, and ssid_domain_sql takes the type filter and then the domain
     * filter. The join brings in only the "security" parameter row, so the filters compare against
     * that parameter's value.
     */
    private static final String hotspot_filter = "(p.param_value='%s' or p.param_value='%s')";
    private static final String enterprise_filter = "p.param_value='%s'";
    private static final String ssid_domain_sql = "select distinct s.domain_name from SSID as s LEFT JOIN SSID_PARAMS "
            + "as p ON p.parent_id=s.id and p.param_name='security' where %s and %s";

    /**
     * Parameter rows that getSsidParamByName found outside its fixed name list, keyed by raw name.
     * That call clears and refills the map, and editSsid writes its contents back for the edited
     * SSID. Because the field is static, one map serves every instance and every caller.
     */
    private final static Map<String, String> attrAdded = new HashMap<>();

    /**
     * Pool for the wireless database. Every query in this class borrows its connection here.
     */
    private final ConnectionPool wirelessPool;

    /**
     * Lists the links of one SSID by name and domain. getSsidLinkListBySSID appends an optional
     * nas_ip condition after the trailing space, so parameters 1 and 2 are always name and domain.
     */
    private static final String SQL_SSID_LINK_LIST_QUERY = "SELECT l.id, s.name, s.domain_name, l.nas_ip FROM SSID_LINK AS l JOIN SSID AS s ON s.id = l.ssid_id WHERE s.name = ? AND s.domain_name = ? ";
    /**
     * Escape character declared in the LIKE ... ESCAPE clause and also passed to
     * CommonUtils.escapeLike, so both sides use the same character.
     */
    private static final char ESCAPE_SYMBOL = '#';
    private static final String SQL_DELETE_SSID_EXTENDED = "DELETE FROM SSID_EXTENDED WHERE link_id = ?";
    private static final String SQL_SSID_EXTENDED_INSERT = "INSERT INTO SSID_EXTENDED (link_id, param_name, param_value) VALUES (?, ?, ?)";
    private static final String SQL_CHECK_SSID_LINK_EXIST = "SELECT ssid_id FROM SSID_LINK WHERE id = ?";
    /**
     * Ends with "IN " so that editSsidLinkExtended can append a parenthesised list of quoted
     * parameter names.
     */
    private static final String SQL_SELECT_DEFAULT_SSID_PARAMS = "SELECT param_name, param_value FROM SSID_PARAMS WHERE parent_id = ? AND param_name IN ";
    private static final String SQL_SSID_DOMAIN_KEY_BY_LINK_ID = "SELECT s.name, s.domain_name, l.nas_ip FROM SSID AS s JOIN SSID_LINK AS l ON l.ssid_id = s.id WHERE l.id = ?";
    private static final String SQL_SSID_EXTENDED_QUERY = "SELECT param_name, param_value FROM SSID_EXTENDED WHERE link_id = ?";
    private static final String SQL_SSID_DOMAIN_BY_LINK_ID = "SELECT s.domain_name FROM SSID AS s JOIN SSID_LINK AS l ON l.ssid_id = s.id WHERE l.id = ?";
    private static final String SQL_SSID_LINK_QUERY = "SELECT l.id, s.name, s.domain_name, l.nas_ip FROM SSID_LINK AS l JOIN SSID AS s ON s.id = l.ssid_id WHERE l.id = ?";
    /**
     * Pages through links whose SSID has the parameter status='up' and core status 0, ordered by
     * link id. MySQL reads "limit ?, ?" as offset followed by row count.
     */
    private static final String SQL_UPSSID_LINK_REGEX = "select l.nas_ip, s.name from SSID as s right join SSID_LINK as l on s.id=l.ssid_id right join SSID_PARAMS as p on l.ssid_id=p.parent_id where p.param_name='status' and p.param_value='up' and s.status=0 order by l.id ASC limit ?, ?";

    /**
     * Receives the pool bean named "wirelessPool", which every method in this class uses.
     */
    @Autowired
    public SSIDStorage(@Qualifier("wirelessPool") ConnectionPool wirelessPool) {
        this.wirelessPool = wirelessPool;
    }

    /**
     * Removes each SSID whose domain matches the clause built for the given domain, one SSID at a
     * time through deleteSsidWithLinks, so each SSID's links go before the SSID itself. A failure
     * on one SSID propagates and stops the loop, leaving the SSIDs already processed deleted.
     */
    @Override
    public void deleteDomainDependencies(String domain) throws CyberixException {
        for (StringPair ssid : checkDomainNameUsed(domain)) {
            deleteSsidWithLinks(ssid.getParamOne(), ssid.getParamTwo());
        }
    }

    /**
     * Resolves the SSID id, then sends a removal request through Northbound for each linked key,
     * choosing the handler by the key's form: IP first, then MAC, then domain. A key matching none
     * of the three is skipped. Each response passes through checkResponse before the next step,
     * and the SSID itself is removed last through RemoveSsidCommander.
     */
    public void deleteSsidWithLinks(String ssidName, String ssidDomain) throws CyberixException {
        // The current request's locale is used for the NO_SUCH_SSID message; getSsid throws when
        // the name and domain pair does not exist.
        CyberixPair<Integer, NbiSsid> ssid = getSsid(ssidName, ssidDomain, RequestInfo.getCurrent().getLocale());
        NbiSsid nbiSsid = ssid.getParamTwo();

        // Integer.MAX_VALUE as the limit makes getIpListBySsid append a limit no real table
        // reaches, so every link is visited.
        for (String key : getIpListBySsid(ssid.getParamOne(), Integer.MAX_VALUE)) {
            // A fresh request per key keeps the IP, MAC or NAS_DOMAIN value of one iteration from
            // carrying into the next.
            INbiRequest request = new NbiRequestImpl();
            request.setParam(INbiRequest.NbiRequestKey.NAME, nbiSsid.getName());
            request.setParam(INbiRequest.NbiRequestKey.DOMAIN, nbiSsid.getDomain());

            if (Convert.isIp(key)) {
                request.setParam(INbiRequest.NbiRequestKey.IP, key);
                checkResponse(Northbound.getInstance().handle("RemoveSSIDByIp", RemoveSsidByIpCommander.class, request,
                        true));
            } else if (Convert.isMac(key)) {
                request.setParam(INbiRequest.NbiRequestKey.MAC, key);
                checkResponse(Northbound.getInstance().handle("RemoveSSIDByMac", RemoveSsidByMacCommander.class, request,
                        true));
            } else if (DomainUtils.isDomain(key)) {
                request.setParam(INbiRequest.NbiRequestKey.NAS_DOMAIN, key);
                checkResponse(Northbound.getInstance().handle(RemoveSsidByDomainCommander.class, request, true));
            }
        }
        // The final request carries only name and domain. It runs after the loop, when the link
        // removals above have already been handled.
        INbiRequest request = new NbiRequestImpl();
        request.setParam(INbiRequest.NbiRequestKey.NAME, nbiSsid.getName());
        request.setParam(INbiRequest.NbiRequestKey.DOMAIN, nbiSsid.getDomain());
        checkResponse(Northbound.getInstance().handle(RemoveSsidCommander.class, request, true));
    }

    /**
     * Collects (name, domain) pairs of SSIDs whose domain_name satisfies
     * DomainUtils.getDomainClause for a one-element set holding the given domain. A plain
     * Statement is used because the clause arrives as SQL text. An SQLException becomes a
     * DBException named after the pool.
     */
    private List<StringPair> checkDomainNameUsed(String domain) throws CyberixException {
        final List<StringPair> ssidList = new ArrayList<>();

        // begin read block
        Connection connection = null;
        try {
            connection = wirelessPool.getConnection();
            try (Statement statement = connection.createStatement()) {

                // String.format fills only the table name and the clause; the column names are
                // concatenated before formatting, giving e.g. "SELECT name, domain_name FROM SSID
                // WHERE <clause>".
                String sql = String.format("SELECT " + SSID.name.name() + ", " + SSID.domain_name.name()
                                + " FROM %s WHERE %s", SSID_TABLE_NAME,
                        DomainUtils.getDomainClause(null, SSID.domain_name.name(),
                                Collections.singleton(domain)));
                try (ResultSet rs = statement.executeQuery(sql)) {
                    while (rs.next()) {
                        ssidList.add(new StringPair(rs.getString(SSID.name.name()),
                                rs.getString(SSID.domain_name.name())));
                    }
                }
            }
        } catch (SQLException e) {
            throw new DBException(wirelessPool.getName(), e);
        } finally {
            // Runs even when getConnection fails, in which case connection is still null when it
            // is handed back.
            wirelessPool.returnConnection(connection);
        } // end read block

        return ssidList;
    }

    @Override
    public List<String> isDomainNameUsed(String domain) throws CyberixException {
        List<String> result = new ArrayList<>();
        for (StringPair ssidPair : checkDomainNameUsed(domain)) {
            CyberixPair<Integer, NbiSsid> ssid =
                    getSsid(ssidPair.getParamOne(), ssidPair.getParamTwo(), RequestInfo.getCurrent().getLocale());
            String name = ssid.getParamTwo().getName();
            result.add("SSID '" + name + "'");

            for (String nas_ip : getIpListBySsid(ssid.getParamOne(), 10)) {
                result.add("SSID Link '" + nas_ip + "'");
            }
        }
        return result;
    }

    /**
     * Inserts the core SSID row and its parameter rows in one transaction and returns the new id.
     * Auto-commit is off before the insert, so a failure anywhere, including inside addSsidParams,
     * is undone by dbRollback before the exception leaves. The finally block closes the statement,
     * passes the connection to setAutoCommit and returns it to the pool, in that order.
     */
    public int addSsid(String name, String domain, String descr, int status, int security, int ssidtype,
                       Map<SSIDAttr, String> attrs)
            throws CyberixException {
        Connection conn = null;
        PreparedStatement prepStat = null;
        try {
            String sql = String.format(
                    "INSERT INTO %s (%s,%s,%s,%s,%s,%s,%s,%s) VALUES (?,?,?,?,?,?,?,?)",
                    SSID_TABLE_NAME, SSID.name, SSID.domain_name, SSID.descr, SSID.create_date, SSID.update_date,
                    SSID.status, SSID.security, SSID.ssidtype);
            conn = wirelessPool.getConnection();
            setSqlInfo(conn, sql);
            conn.setAutoCommit(false);
            prepStat = conn.prepareStatement(sql);
            prepStat.setString(1, name);
            prepStat.setString(2, domain);
            prepStat.setString(3, descr);
            // create_date and update_date come from two separate clock reads, so they can differ
            // by a millisecond.
            prepStat.setTimestamp(4, new Timestamp(System.currentTimeMillis()));
            prepStat.setTimestamp(5, new Timestamp(System.currentTimeMillis()));
            prepStat.setInt(6, status);
            prepStat.setInt(7, security);
            prepStat.setInt(8, ssidtype);

            int ic = prepStat.executeUpdate();
            Log.db.debug("insert SSID. ic = %d", ic);
            // getLastInsertId is called on the same connection that ran the insert, before the
            // commit.
            int id = getLastInsertId(conn);
            Log.db.debug("insert SSID. SSID id = %d", id);

            // An id of zero or less counts as failure. The exception is thrown inside the try, so
            // one of the catch branches rolls back the inserted row.
            if (id > 0) {
                addSsidParams(id, attrs, conn);
                conn.commit();
                return id;
            } else {
                throw new SystemErrorException("System error. Failed to get SSID id");
            }

        } catch (CyberixException ee) {
            if (conn != null) {
                dbRollback(conn);
            }
            throw ee;
        } catch (SQLException se) {
            Log.db.error("DB error", se);
            dbRollback(conn);

            throw new DBException(WIRELESS_DB, se, "Sql error: " + se.getMessage());
        } catch (Exception e) {
            Log.db.error("err", e);
            if (conn != null) {
                dbRollback(conn);
            }
            throw new SystemErrorException(e, "System error: " + e.getMessage());
        } finally {
            closeSql(prepStat);
            setAutoCommit(conn);
            wirelessPool.returnConnection(conn);
        }
    }

    /**
     * Batch-inserts one SSID_PARAMS row per map entry on the caller's connection. It neither
     * commits nor returns the connection, so the caller owns the transaction. A null or empty map
     * returns at once without touching the database.
     */
    public void addSsidParams(int ssidId, Map<SSIDAttr, String> attrs, Connection connection) throws CyberixException {
        if (attrs == null || attrs.isEmpty()) {
            return;
        }

        PreparedStatement statement = null;

        String sql = String.format("INSERT INTO %s (%s,%s,%s) VALUES (?,?,?)", SSID_PARAMS_TABLE_NAME,
                SSID_PARAMS.parent_id, SSID_PARAMS.param_name, SSID_PARAMS.param_value);
        try {
            setSqlInfo(connection, sql);
            statement = connection.prepareStatement(sql);
            // The SSID id is bound once as parameter 1 and stays bound for every batch entry; only
            // the name and value change per entry.
            statement.setInt(1, ssidId);

            for (Map.Entry<SSIDAttr, String> attr : attrs.entrySet()) {
                statement.setString(2, attr.getKey().getName());
                // Values pass through checkAndFixBooleanParam before they are stored. Keys are
                // stored under SSIDAttr.getName().
                statement.setString(3, checkAndFixBooleanParam(attr.getValue()));
                statement.addBatch();
            }
            statement.executeBatch();
        } catch (SQLException ex) {
            Log.l.error("Sql error", ex);

            throw new DBException(WIRELESS_DB, ex, "Sql error: " + ex.getMessage());
        } catch (Exception ex) {
            Log.db.error("System error", ex);

            throw new SystemErrorException(ex, "System error: " + ex.getMessage());
        } finally {
            closeSql(statement);
        }
    }

    /**
     * Same batch insert as addSsidParams, but keyed by raw string names, so rows whose names have
     * no SSIDAttr mapping can be written back. editSsid passes the attrAdded map here.
     */
    private void addSsidNewParams(int ssidId, Map<String, String> attrs, Connection connection) throws CyberixException {
        if (attrs == null || attrs.isEmpty()) {
            return;
        }

        PreparedStatement statement = null;

        String sql = String.format("INSERT INTO %s (%s,%s,%s) VALUES (?,?,?)", SSID_PARAMS_TABLE_NAME,
                SSID_PARAMS.parent_id, SSID_PARAMS.param_name, SSID_PARAMS.param_value);
        try {
            setSqlInfo(connection, sql);
            statement = connection.prepareStatement(sql);
            statement.setInt(1, ssidId);

            for (Map.Entry<String, String> attr : attrs.entrySet()) {
                statement.setString(2, attr.getKey());
                statement.setString(3, checkAndFixBooleanParam(attr.getValue()));
                statement.addBatch();
            }
            statement.executeBatch();
        } catch (SQLException ex) {
            Log.l.error("Sql error", ex);

            throw new DBException(WIRELESS_DB, ex, "Sql error: " + ex.getMessage());
        } catch (Exception ex) {
            Log.db.error("System error", ex);

            throw new SystemErrorException(ex, "System error: " + ex.getMessage());
        } finally {
            closeSql(statement);
        }
    }

    /**
     * Deletes all parameter rows of one SSID on the caller's connection without committing;
     * deleteSsid and editSsid call it inside their own transactions. The int id is formatted into
     * the SQL text, e.g. 7 gives "DELETE FROM SSID_PARAMS WHERE parent_id=7".
     */
    public void deleteSsidParams(int ssidId, Connection connection)
            throws CyberixException {
        Statement statement = null;

        String sql = String.format("DELETE FROM %s WHERE %s=%d", SSID_PARAMS_TABLE_NAME,
                SSID_PARAMS.parent_id, ssidId);
        try {
            setSqlInfo(connection, sql);
            statement = connection.createStatement();
            statement.executeUpdate(sql);
        } catch (SQLException ex) {
            Log.db.error("Sql Error", ex);

            throw new DBException(WIRELESS_DB, ex, "Sql error: " + ex.getMessage());
        } catch (Exception ex) {
            Log.db.error("System error", ex);

            throw new SystemErrorException(ex, "System error: " + ex.getMessage());
        } finally {
            closeSql(statement);
        }
    }

    /**
     * Returns true when a row with this name and domain exists. BINARY makes MySQL compare the
     * name byte for byte, so case matters. Unlike most methods here, it releases the connection by
     * closing it in try-with-resources rather than through returnConnection.
     */
    public boolean isSsidExists(String name, String domain) throws CyberixException {
        String sql =
                String.format("SELECT 1 FROM %s WHERE BINARY %s = ? AND %s = ?", SSID_TABLE_NAME, SSID.name, SSID.domain_name);
        try (Connection conn = wirelessPool.getConnection();
             PreparedStatement statement = conn.prepareStatement(sql)) {

            setSqlInfo(conn, sql);
            setParamsToStatement(statement, name, domain);
            try (ResultSet resultSet = statement.executeQuery()) {
                return resultSet.next();
            }
        } catch (CyberixException ee) {
            throw ee;
        } catch (SQLException se) {
            Log.db.error("DB error", se);
            throw new DBException(WIRELESS_DB, se, "Sql error: " + se.getMessage());
        } catch (Exception e) {
            Log.db.error("err", e);
            throw new SystemErrorException(e, "System error: " + e.getMessage());
        }
    }

    /**
     * Loads one SSID's parameters into a map keyed by SSIDAttr and returns it as Result.Ok. Names
     * that getByDbName does not know are skipped. An SSID with no parameter rows gives an empty
     * map, not an error. If one name appears twice, the last row read wins. Any failure becomes
     * Result.Err instead of a thrown exception; an SQLException here is wrapped in a plain project
     * exception, not a DBException.
     */
    public Result<Map<SSIDAttr, String>, CyberixException> getSsidParamsResult(int ssidId) {
        try (Connection connection = wirelessPool.getConnection();
             Statement statement = connection.createStatement();
             ResultSet resultSet = statement.executeQuery(SSID_PARAMS_SQL + ssidId)) {

            Map<SSIDAttr, String> result = new HashMap<>();

            while (resultSet.next()) {
                SSIDAttr attr = SSIDAttr.getByDbName(resultSet.getString(1));
                if (attr == null) {
                    continue;
                }
                result.put(attr, checkAndFixBooleanParam(resultSet.getString(2)));
            }

            return new Result.Ok<>(result);
        } catch (CyberixException ee) {
            return new Result.Err<>(ee);
        } catch (SQLException se) {
            return new Result.Err<>(new CyberixException(se));
        } catch (Exception e) {
            return new Result.Err<>(new SystemErrorException(e, "System error: " + e.getMessage()));
        }
    }

    /**
     * Throwing wrapper over getSsidParamsResult: it logs the error held in the Result and rethrows
     * that same exception, otherwise it returns the map.
     */
    public Map<SSIDAttr, String> getSsidParams(int ssidId) throws CyberixException {
        Result<Map<SSIDAttr, String>, CyberixException> ssidParamsResult = getSsidParamsResult(ssidId);
        if (ssidParamsResult.isErr()) {
            CyberixException err = ssidParamsResult.getErr();
            Log.db.error("err", err);
            throw err;
        }

        return ssidParamsResult.unwrap();
    }

    /**
     * Reads one SSID's parameters in two passes on one statement. The first query keeps names in
     * the fixed list, maps them through SSIDAttr and skips unknown ones; only this map is
     * returned. The second query reads every other name into the static attrAdded map as raw
     * strings, which editSsid will write back. Values are returned as stored, without
     * checkAndFixBooleanParam.
     */
    public Map<SSIDAttr, String> getSsidParamByName(int ssidId) throws CyberixException {
        Statement prepStat = null;
        ResultSet resultSet = null;
        Connection conn = null;
        try {
            String sql = String.format("SELECT %s, %s FROM %s WHERE %s = %d and %s IN ('radio', 'stationIsolation', 'vlanTrunk', 'vapLimitUp', 'vlanid', 'vapLimitDown', 'accountingWaitIp', 'qosMode', 'bwMaxUp', 'vlanPrio', 'bridgeLocation', 'macCAuthType', 'policyDown', 'apCaptivePortalAdminMode', 'apCaptivePortalVirtualPortalName', 'status', 'broadcastSsid', 'scheduler', 'wmfEnabled', 'checkMinimalSignal', 'policyUp', 'bandSteering', 'priority', 'bwMaxDown', 'hotspot20')",
                    SSID_PARAMS.param_name, SSID_PARAMS.param_value, SSID_PARAMS_TABLE_NAME, SSID_PARAMS.parent_id
                    , ssidId, SSID_PARAMS.param_name);
            Log.db.debug(sql);
            conn = wirelessPool.getConnection();
            setSqlInfo(conn, sql);
            prepStat = conn.createStatement();
            resultSet = prepStat.executeQuery(sql);
            Map<SSIDAttr, String> result = new HashMap<>();
            while (resultSet.next()) {
                SSIDAttr attr = SSIDAttr.getByDbName(resultSet.getString(1));
                if (attr == null) {
                    continue;
                }
                result.put(attr, resultSet.getString(2));
            }
            // The NOT IN list must match the IN list above exactly; otherwise a parameter could
            // land in both results or in neither.
            String paramAdded_sql = String.format("SELECT %s, %s FROM %s WHERE %s = %d and NOT %s IN ('radio', 'stationIsolation', 'vlanTrunk', 'vapLimitUp', 'vlanid', 'vapLimitDown', 'accountingWaitIp', 'qosMode', 'bwMaxUp', 'vlanPrio', 'bridgeLocation', 'macCAuthType', 'policyDown', 'apCaptivePortalAdminMode', 'apCaptivePortalVirtualPortalName', 'status', 'broadcastSsid', 'scheduler', 'wmfEnabled', 'checkMinimalSignal', 'policyUp', 'bandSteering', 'priority', 'bwMaxDown', 'hotspot20')",
                    SSID_PARAMS.param_name, SSID_PARAMS.param_value, SSID_PARAMS_TABLE_NAME, SSID_PARAMS.parent_id
                    , ssidId, SSID_PARAMS.param_name);
            // The first result set is closed before the statement runs the second query. The new
            // result set replaces it in resultSet, so the finally block closes the last one.
            resultSet.close();
            Log.db.debug(paramAdded_sql);
            resultSet = prepStat.executeQuery(paramAdded_sql);
            // Cleared before refilling, so after this call the map holds exactly this SSID's extra
            // parameters and nothing left from an earlier SSID.
            attrAdded.clear();
            while (resultSet.next()) {
                String attr = resultSet.getString(1);
                if (attr == null) {
                    continue;
                }
                attrAdded.put(attr, resultSet.getString(2));
            }
            return result;
        } catch (CyberixException ee) {
            throw ee;
        } catch (SQLException se) {
            Log.db.error("DB error", se);
            throw new DBException(WIRELESS_DB, se, "Sql error: " + se.getMessage());
        } catch (Exception e) {
            Log.db.error("err", e);
            throw new SystemErrorException(e, "System error: " + e.getMessage());
        } finally {
            closeSql(prepStat, resultSet);
            wirelessPool.returnConnection(conn);
        }
    }

    /**
     * Looks up one SSID by case-sensitive name and by domain, and returns its id together with an
     * NbiSsid holding the core fields plus the status, security and type attributes. A missing
     * SSID is returned, not thrown, as Err with NO_SUCH_SSID, its message localized with the given
     * locale and naming the SSID and domain. The stopwatch covers the whole lookup, and its time
     * is logged in finally on success and on error.
     */
    public Result<CyberixPair<Integer, NbiSsid>, CyberixException> getSsidResult(String ssidName, String ssidDomain,
                                                                             Locale locale) {
        String sql = String.format("SELECT %s,%s,%s,%s,%s,%s,%s FROM %s WHERE BINARY %s = ? AND %s = ?", SSID.id,
                SSID.create_date, SSID.update_date, SSID.descr, SSID.status, SSID.security, SSID.ssidtype, SSID_TABLE_NAME,
                SSID.name, SSID.domain_name);

        Log.db.debug("query: '%s'", sql);

        StopWatch watch = new StopWatch();
        watch.start();
        try (Connection conn = wirelessPool.getConnection();
             PreparedStatement prepStat = conn.prepareStatement(sql)) {

            setParamsToStatement(prepStat, ssidName, ssidDomain);

            try (ResultSet resultSet = prepStat.executeQuery()) {
                if (resultSet.next()) {
                    // Only the first row is used; the cursor already sits on it when
                    // getSsidFromResultSet reads the columns.
                    return getSsidFromResultSet(resultSet, sql, ssidName, ssidDomain);
                } else {
                    ErrorCode errorCode = ErrorCode.NO_SUCH_SSID;
                    return new Result.Err<>(
                            new CyberixException(errorCode, errorCode.getMsg(locale, ssidName, ssidDomain)));
                }
            }
        } catch (CyberixException ee) {
            return new Result.Err<>(ee);
        } catch (SQLException se) {
            Log.db.error("DB error, sql: " + sql, se);
            return new Result.Err<>(new DBException(WIRELESS_DB, se, "Sql error: " + se.getMessage()));
        } catch (Exception e) {
            Log.db.error("System error", e);
            return new Result.Err<>(new SystemErrorException(e, "System error: " + e.getMessage()));
        } finally {
            watch.stop();
            Log.db.debug("Finish in %s", watch.toString());
        }
    }

    /**
     * Builds the NbiSsid from the current row, taking name and domain from the arguments rather
     * than from the row. Status is turned from its stored code into its enum name, security from
     * its stored code into its API code, and the type is passed through as the stored number. An
     * unknown status or security code returns Err, so a bad row never yields a partial SSID.
     */
    private Result<CyberixPair<Integer, NbiSsid>, CyberixException> getSsidFromResultSet(ResultSet resultSet, String sql,
                                                                                     String ssidName, String ssidDomain) {
        try {
            NbiSsid ssid = new NbiSsid();
            ssid.setName(ssidName);
            ssid.setDomain(ssidDomain);
            ssid.setDescr(resultSet.getString(SSID.descr.name()));
            ssid.setCreateDate(resultSet.getTimestamp(SSID.create_date.name()));
            ssid.setUpdateDate(resultSet.getTimestamp(SSID.update_date.name()));

            List<NbiParameter> parameters = new ArrayList<>();

            int status = resultSet.getInt(SSID.status.name());
            SsidStatus statusT = SsidStatus.getByCode(status);
            if (statusT == null) {
                return new Result.Err<>(new CyberixException("Unknown status " + status));
            }
            NbiParameter statusP = new NbiParameter(SSIDAttr.Ssid_Status.name(), statusT.name());
            parameters.add(statusP);

            int security = resultSet.getInt(SSID.security.name());
            SecurityType securityT = SecurityType.getByDb(security);
            if (securityT == null) {
                return new Result.Err<>(new CyberixException("Unknown security type " + security));
            }
            // The value in the security column is looked up with getByDb, and the Security_Type
            // attribute carries getApi() of the result, so readers see the API number, not the
            // stored one.
            NbiParameter securityP =
                    new NbiParameter(SSIDAttr.Security_Type.name(), Integer.toString(securityT.getApi()));
            parameters.add(securityP);

            int ssidtype = resultSet.getInt(SSID.ssidtype.name());
            NbiParameter ssidtypeP = new NbiParameter(SSIDAttr.Ssid_Type.name(), Integer.toString(ssidtype));
            parameters.add(ssidtypeP);

            ssid.setAttr(parameters.toArray(new NbiParameter[parameters.size()]));

            return new Result.Ok<>(new CyberixPair<>(resultSet.getInt(SSID.id.name()), ssid));
        } catch (SQLException se) {
            Log.db.error("DB error, sql: " + sql, se);
            return new Result.Err<>(new DBException(WIRELESS_DB, se, "Sql error: " + se.getMessage()));
        }
    }

    /**
     * Throwing form of getSsidResult. Ok values are copied into a new pair, and Err values,
     * including NO_SUCH_SSID for a missing SSID, are thrown as they are.
     */
    @SuppressWarnings("Duplicates")
    @Deprecated
    public CyberixPair<Integer, NbiSsid> getSsid(String ssidName, String ssidDomain, Locale locale)
            throws CyberixException {
        Result<CyberixPair<Integer, NbiSsid>, CyberixException> ssidResult = getSsidResult(ssidName, ssidDomain, locale);
        if (ssidResult.isOk()) {
            return new CyberixPair<>(ssidResult.unwrap().getParamOne(), ssidResult.unwrap().getParamTwo());
        } else {
            throw ssidResult.getErr();
        }
    }

    /**
     * Runs "SELECT name, domain_name FROM SSID" followed by the caller's clause text. The clause
     * must carry its own WHERE keyword and one ? per element of params, bound in order. For
     * example, searchSsid("WHERE domain_name = ?", "d") returns every SSID in domain d, and an
     * empty clause selects every row.
     */
    public List<NbiNameDomain> searchSsid(String whereClause, Object... params) throws CyberixException {
        ResultSet resultSet = null;
        Connection conn = null;
        PreparedStatement prepStat = null;
        try {
            String sql = String.format("SELECT %s, %s FROM %s %s", SSID.name, SSID.domain_name,
                    SSID_TABLE_NAME, whereClause);
            Log.db.debug(sql);

            conn = wirelessPool.getConnection();
            setSqlInfo(conn, sql);
            prepStat = conn.prepareStatement(sql);
            setParamsToStatement(prepStat, params);
            resultSet = prepStat.executeQuery();

            List<NbiNameDomain> result = new ArrayList<>();
            while (resultSet.next()) {
                result.add(new NbiNameDomain(resultSet.getString(1), resultSet.getString(2)));
            }
            return result;
        } catch (CyberixException ee) {
            throw ee;
        } catch (SQLException se) {
            Log.db.error("DB error", se);
            throw new DBException(WIRELESS_DB, se, "Sql error: " + se.getMessage());
        } catch (Exception e) {
            Log.db.error("err", e);
            throw new SystemErrorException(e, "System error: " + e.getMessage());
        } finally {
            closeSql(prepStat, resultSet);
            wirelessPool.returnConnection(conn);
        }
    }

    /**
     * Without attribute filters, returns every SSID the role's domain clause allows. With filters,
     * it looks up the matching ids for each attribute and intersects them: attributes giving ids
     * [1, 2, 3] and [2, 3, 5] leave [2, 3], and only those rows, still limited by the domain
     * clause, are read. An empty intersection returns an empty list without running the final
     * query.
     */
    @SuppressWarnings("Duplicates")
    @Override
    public List<StringPair> getAllSsids(Map<SSIDAttr, String> attributes, UserDetails role) throws CyberixException {
        Statement prepStat = null;
        ResultSet resultSet = null;
        Connection conn = null;
        List<StringPair> result = new ArrayList<>();

        try {
            conn = wirelessPool.getConnection();

            String sql;
            if (attributes == null || attributes.isEmpty()) {
                sql = String.format("SELECT %s, %s FROM %s WHERE %s ", SSID.name, SSID.domain_name,
                        SSID_TABLE_NAME, DomainUtils.getDomainClause(null, SSID.domain_name.name(), role));
            } else {

                // null marks that no attribute has been processed yet, which is distinct from an
                // empty intersection.
                List<Integer> ssidIds = null;
                for (Map.Entry<SSIDAttr, String> attr : attributes.entrySet()) {
                    final List<Integer> ids = getSsidIdsByParam(attr.getKey(), attr.getValue(), conn);
                    if (ssidIds == null) {
                        // The first attribute's list becomes the starting set, and later lists
                        // only remove from it. getSsidIdsByParam returns a new ArrayList, so
                        // removing through its iterator is allowed.
                        ssidIds = ids;
                        continue;
                    }

                    // Once the set is empty, no later attribute can add ids back, so the remaining
                    // lookups are skipped.
                    if (ssidIds.isEmpty()) {
                        break;
                    }

                    Iterator<Integer> iterator = ssidIds.iterator();
                    while (iterator.hasNext()) {
                        Integer id = iterator.next();
                        if (!ids.contains(id)) {
                            iterator.remove();
                        }
                    }
                }

                if ((ssidIds == null) || (ssidIds.isEmpty())) {
                    return result;
                }

                // Convert.getSqlIn turns the remaining ids into the text inside IN (...). The ids
                // are integers read from the database, so the statement is built as plain text.
                sql = String.format("SELECT %s, %s FROM %s WHERE %s AND %s IN (%s)", SSID.name,
                        SSID.domain_name, SSID_TABLE_NAME,
                        DomainUtils.getDomainClause(null, SSID.domain_name.name(), role), SSID.id,
                        Convert.getSqlIn(ssidIds.toArray()));
            }

            Log.db.debug(sql);
            setSqlInfo(conn, sql);
            prepStat = conn.createStatement();
            resultSet = prepStat.executeQuery(sql);

            while (resultSet.next()) {
                result.add(new StringPair(resultSet.getString(1), resultSet.getString(2)));
            }
        } catch (CyberixException ee) {
            throw ee;
        } catch (SQLException se) {
            Log.db.error("DB error", se);
            throw new DBException(WIRELESS_DB, se, "Sql error: " + se.getMessage());
        } catch (Exception e) {
            Log.db.error("err", e);
            throw new SystemErrorException(e, "System error: " + e.getMessage());
        } finally {
            closeSql(prepStat, resultSet);
            wirelessPool.returnConnection(conn);
        }
        return result;
    }

    /**
     * Returns ids of SSIDs having the given attribute value, using the caller's connection without
     * returning it. Status, security type and SSID type are core SSID columns (scenario 2),
     * matched after turning the API value into the stored one. Every other attribute is matched as
     * a name/value pair in SSID_PARAMS (scenario 1), using the value exactly as given. Duplicate
     * parameter rows can yield the same id twice.
     */
    public List<Integer> getSsidIdsByParam(SSIDAttr attr, String value, Connection connection) throws CyberixException {
        ResultSet resultSet = null;
        List<Integer> result = new ArrayList<>();
        PreparedStatement prepStat = null;

        String dbNameAttr = null;
        if (attr.equals(SSIDAttr.Ssid_Status)) {
            dbNameAttr = SSID.status.name();
        } else if (attr.equals(SSIDAttr.Security_Type)) {
            dbNameAttr = SSID.security.name();
        } else if (attr.equals(SSIDAttr.Ssid_Type)) {
            dbNameAttr = SSID.ssidtype.name();
        }

        try {
            String sql;
            int scenario;

            if (dbNameAttr == null) {
                scenario = 1;

                sql = String.format("SELECT %s FROM %s WHERE %s = ? AND %s = ?", SSID_PARAMS.parent_id,
                        SSID_PARAMS_TABLE_NAME, SSID_PARAMS.param_name, SSID_PARAMS.param_value);
            } else {
                scenario = 2;

                sql = String.format("SELECT %s FROM %s WHERE %s = ?", SSID.id, SSID_TABLE_NAME, dbNameAttr);
            }

            Log.db.debug(sql);
            Log.db.debug("name: %s, value: %s", attr.getName(), value);

            setSqlInfo(connection, sql);
            prepStat = connection.prepareStatement(sql);

            if (scenario == 1) {
                setParamsToStatement(prepStat, attr.getName(), value);
            } else {
                Class<?> clas = attr.getClazz();

                Integer dbValue = null;
                // Status is compared with SsidStatus.getByName(value).getCode() and security with
                // SecurityType.getByName(value).getDb(). Both results are dereferenced directly,
                // so a lookup that yields null ends in the generic catch as a
                // SystemErrorException.
                if (attr == SSIDAttr.Ssid_Status) {
                    SsidStatus status = SsidStatus.getByName(value);
                    dbValue = status.getCode();
                } else if (clas != null && clas.isAssignableFrom(SecurityType.class)) {
                    SecurityType securityType = SecurityType.getByName(value);
                    dbValue = securityType.getDb();
                } else if (clas != null && clas.isAssignableFrom(SsidType.class)) {
                    // getByNameOrNumber accepts either a type's name or its number. Only this
                    // lookup is null-checked, and a miss is reported as
                    // INCORRECT_SSID_ATTRIBUTE_VALUE naming the value and the Ssid_Type attribute.
                    SsidType ssidType = SsidType.getByNameOrNumber(value);
                    if (ssidType != null) {
                        dbValue = ssidType.getNumber();
                    } else {
                        throw CyberixException.localized(ErrorCode.INCORRECT_SSID_ATTRIBUTE_VALUE,
                                value, SSIDAttr.Ssid_Type.name());
                    }
                }
                setParamsToStatement(prepStat, dbValue);
            }

            resultSet = prepStat.executeQuery();
            while (resultSet.next()) {
                result.add(resultSet.getInt(1));
            }
        } catch (CyberixException ee) {
            throw ee;
        } catch (SQLException se) {
            Log.db.error("DB error", se);
            throw new DBException(WIRELESS_DB, se, "Sql error: " + se.getMessage());
        } catch (Exception e) {
            Log.db.error("err", e);
            throw new SystemErrorException(e, "System error: " + e.getMessage());
        } finally {
            closeSql(prepStat, resultSet);
        }

        return result;
    }

    /**
     * Updates the core row and replaces all parameter rows in one transaction: the old parameters
     * are deleted, then the given attributes and the contents of attrAdded are inserted, and only
     * then is the work committed. Any parameter missing from both maps is lost. For this SSID's
     * extra parameters to survive, attrAdded must hold what getSsidParamByName left for the same
     * id. update_date is set to the current time, and create_date is left untouched.
     */
    public void editSsid(int id, String newDescr, Integer newStatus, int security, int ssidtype,
                         Map<SSIDAttr, String> attributes)
            throws CyberixException {
        Connection conn = null;
        PreparedStatement prepStat = null;
        try {
            String sql = String.format("UPDATE %s SET %s=?, %s=?, %s=?, %s=?, %s=? WHERE %s=%d",
                    SSID_TABLE_NAME, SSID.descr, SSID.update_date, SSID.status, SSID.security, SSID.ssidtype,
                    SSID.id, id);

            conn = wirelessPool.getConnection();
            setSqlInfo(conn, sql);
            conn.setAutoCommit(false);
            prepStat = conn.prepareStatement(sql);
            setParamsToStatement(prepStat, newDescr, new Date(), newStatus, security, ssidtype);

            int ic = prepStat.executeUpdate();
            Log.db.debug("update SSID. ic = %d", ic);

            // The delete runs before both inserts, so re-inserting the same names does not leave
            // duplicate rows.
            deleteSsidParams(id, conn);
            addSsidParams(id, attributes, conn);
            addSsidNewParams(id, attrAdded, conn);
            conn.commit();
        } catch (CyberixException ee) {
            if (conn != null) {
                dbRollback(conn);
            }
            throw ee;
        } catch (SQLException se) {
            Log.db.error("DB error", se);
            dbRollback(conn);

            throw new DBException(WIRELESS_DB, se, "Sql error: " + se.getMessage());
        } catch (Exception e) {
            Log.db.error("err", e);
            if (conn != null) {
                dbRollback(conn);
            }
            throw new SystemErrorException(e, "System error: " + e.getMessage());
        } finally {
            closeSql(prepStat, null);
            setAutoCommit(conn);
            wirelessPool.returnConnection(conn);
        }
    }

    /**
     * Refuses to delete an SSID that still has a link. At most 3 keys are fetched because only
     * emptiness is tested, and the error message is localized with the SSID name and domain.
     * Otherwise the parameters and then the core row are deleted in one transaction and committed
     * together; any failure rolls both back.
     */
    public void deleteSsid(int ssidId, NbiSsid ssid, Locale locale) throws CyberixException {
        Statement statement = null;
        Connection conn = null;

        List<String> linked = getIpListBySsid(ssidId, 3);
        if (linked != null && !linked.isEmpty()) {
            throw new CyberixException(ErrorCode.SSID_LINKED_DELETE_ERROR, new Object[]{ErrorCode.SSID_LINKED_DELETE_ERROR.getMsg(locale,
                    ssid.getName(), ssid.getDomain())});
        }

        try {
            String sql =
                    String.format("DELETE FROM %s WHERE %s = %d", SSID_TABLE_NAME, SSID.id, ssidId);

            conn = wirelessPool.getConnection();
            conn.setAutoCommit(false);

            deleteSsidParams(ssidId, conn);
            setSqlInfo(conn, sql);
            statement = conn.createStatement();
            statement.executeUpdate(sql);

            conn.commit();
        } catch (CyberixException ee) {
            if (conn != null) {
                dbRollback(conn);
            }
            throw ee;
        } catch (SQLException se) {
            Log.l.error("Sql error: " + se.getMessage(), se);
            dbRollback(conn);
            throw new DBException(WIRELESS_DB, se, "Sql error: " + se.getMessage());
        } catch (Exception e) {
            Log.db.error("err", e);
            if (conn != null) {
                dbRollback(conn);
            }
            throw new SystemErrorException(e, "System error: ", e.getMessage());
        } finally {
            closeSql(statement);
            setAutoCommit(conn);
            wirelessPool.returnConnection(conn);
        }
    }

    /**
     * Batch-inserts one SSID_LINK row per key for the given SSID and returns the generated link
     * ids as the driver reports them after the batch. The statement must be prepared with
     * RETURN_GENERATED_KEYS for getGeneratedKeys to return them.
     */
    public List<Integer> addSsidLink(int ssidId, List<String> nasIpList) throws CyberixException {
        Connection conn = null;
        PreparedStatement stat = null;
        ResultSet rs = null;
        try {
            conn = wirelessPool.getConnection();
            String sql = String.format("INSERT INTO %s (%s, %s) VALUES (?, ?)",
                    SSID_LINK_TABLE_NAME, SSID_LINK.nas_ip, SSID_LINK.ssid_id);
            setSqlInfo(conn, sql);
            stat = conn.prepareStatement(sql, Statement.RETURN_GENERATED_KEYS);
            for (String nasIp : nasIpList) {
                stat.setString(1, nasIp);
                stat.setInt(2, ssidId);
                stat.addBatch();
            }
            stat.executeBatch();
            rs = stat.getGeneratedKeys();
            List<Integer> generated = new ArrayList<>();
            while (rs.next()) {
                generated.add(rs.getInt(1));
            }

            return generated;
        } catch (CyberixException ee) {
            throw ee;
        } catch (SQLException se) {
            Log.db.error("DB error", se);
            throw new DBException(WIRELESS_DB, se, "DB error: ", se.getMessage());
        } catch (Exception e) {
            Log.db.error("err", e);
            throw new SystemErrorException(e, "System error : ", e.getMessage());
        } finally {
            closeSql(stat, rs);
            wirelessPool.returnConnection(conn);
        }
    }

    /**
     * Returns the link keys (nas_ip column) of one SSID, optionally capped. A limit of 10 appends
     * " LIMIT 10", while 0 or a negative limit appends nothing and returns every link. In this
     * class, callers pass Integer.MAX_VALUE for all links, 10 for a preview and 3 for an emptiness
     * check.
     */
    public List<String> getIpListBySsid(int ssidId, int limit) throws CyberixException {
        Connection conn = null;
        Statement stat = null;
        ResultSet rs = null;
        try {
            conn = wirelessPool.getConnection();
            StringBuilder sql = new StringBuilder(String.format("SELECT %s FROM %s WHERE %s = %d",
                    SSID_LINK.nas_ip, SSID_LINK_TABLE_NAME, SSID_LINK.ssid_id, ssidId));
            if (limit > 0) {
                sql.append(" LIMIT ").append(limit);
            }

            setSqlInfo(conn, sql.toString());
            stat = conn.createStatement();
            rs = stat.executeQuery(sql.toString());
            List<String> result = new ArrayList<>();
            while (rs.next()) {
                result.add(rs.getString(1));
            }

            return result;
        } catch (CyberixException ee) {
            throw ee;
        } catch (SQLException se) {
            Log.db.error("DB error", se);
            throw new DBException(WIRELESS_DB, se, "DB error: ", se.getMessage());
        } catch (Exception e) {
            Log.db.error("err", e);
            throw new SystemErrorException(e, "System error : ", e.getMessage());
        } finally {
            closeSql(stat, rs);
            wirelessPool.returnConnection(conn);
        }
    }

    /**
     * Returns the SSID_LINK ids of one SSID in the order the database returns them; an SSID
     * without links gives an empty list.
     */
    public List<Integer> getLinkIdsBySSID(int ssidId) throws CyberixException {
        Statement stat = null;
        ResultSet rs = null;
        Connection conn = null;
        try {
            conn = wirelessPool.getConnection();
            String sql = String.format("SELECT %s FROM %s WHERE %s = %d",
                    SSID_LINK.id, SSID_LINK_TABLE_NAME, SSID_LINK.ssid_id, ssidId);
            setSqlInfo(conn, sql);
            stat = conn.createStatement();
            rs = stat.executeQuery(sql);

            List<Integer> result = new ArrayList<>();
            while (rs.next()) {
                result.add(rs.getInt(1));
            }

            return result;
        } catch (CyberixException ee) {
            throw ee;
        } catch (SQLException se) {
            Log.db.error("DB error", se);
            throw new DBException(WIRELESS_DB, se, "DB error: ", se.getMessage());
        } catch (Exception e) {
            Log.db.error("err", e);
            throw new SystemErrorException(e, "System error : ", e.getMessage());
        } finally {
            closeSql(stat, rs);
            wirelessPool.returnConnection(conn);
        }
    }

    /**
     * Reverse lookup: returns the ids of SSIDs linked to exactly this key. The key is bound as a
     * parameter and compared for equality, so the same key stored in another text form does not
     * match.
     */
    public List<Integer> getSsidIdListByIp(String ip) throws CyberixException {
        Connection conn = null;
        ResultSet rs = null;
        PreparedStatement stat = null;
        try {
            conn = wirelessPool.getConnection();

            String sql = String.format("SELECT %s FROM %s WHERE %s = ?",
                    SSID_LINK.ssid_id, SSID_LINK_TABLE_NAME, SSID_LINK.nas_ip);

            Log.db.debug(sql);

            setSqlInfo(conn, sql);
            stat = conn.prepareStatement(sql);
            setParamsToStatement(stat, ip);
            rs = stat.executeQuery();

            List<Integer> result = new ArrayList<>();
            while (rs.next()) {
                result.add(rs.getInt(1));
            }

            return result;
        } catch (CyberixException ee) {
            throw ee;
        } catch (SQLException se) {
            Log.db.error("DB error", se);
            throw new DBException(WIRELESS_DB, se, "DB error: ", se.getMessage());
        } catch (Exception e) {
            Log.db.error("err", e);
            throw new SystemErrorException(e, "System error : ", e.getMessage());
        } finally {
            closeSql(stat, rs);
            wirelessPool.returnConnection(conn);
        }
    }

    /**
     * Returns true when a link row joins this SSID id to exactly this key string.
     */
    public boolean isSsidContainsIp(int ssidId, String ip) throws CyberixException {
        Connection conn = null;
        ResultSet rs = null;
        PreparedStatement stat = null;
        try {
            conn = wirelessPool.getConnection();
            String sql = String.format("SELECT 1 FROM %s WHERE %s=? AND %s=?",
                    SSID_LINK_TABLE_NAME, SSID_LINK.ssid_id, SSID_LINK.nas_ip);

            setSqlInfo(conn, sql);
            stat = conn.prepareStatement(sql);
            stat.setInt(1, ssidId);
            stat.setString(2, ip);
            rs = stat.executeQuery();

            return rs.next();
        } catch (CyberixException ee) {
            throw ee;
        } catch (SQLException se) {
            Log.db.error("DB error", se);
            throw new DBException(WIRELESS_DB, se, "DB error: ", se.getMessage());
        } catch (Exception e) {
            Log.db.error("err", e);
            throw new SystemErrorException(e, "System error : ", e.getMessage());
        } finally {
            closeSql(stat, rs);
            wirelessPool.returnConnection(conn);
        }
    }

    /**
     * Batch-deletes the link between one SSID and each given key; a key with no link row deletes
     * nothing. Both parameters are set for every entry because addBatch records the parameter set
     * current at that moment.
     */
    public void deleteSsidLink(int ssidId, List<String> ipList) throws CyberixException {
        Connection conn = null;
        PreparedStatement stat = null;
        try {
            conn = wirelessPool.getConnection();
            String sql = String.format("DELETE FROM %s WHERE %s=? AND %s = ?",
                    SSID_LINK_TABLE_NAME, SSID_LINK.ssid_id, SSID_LINK.nas_ip);
            setSqlInfo(conn, sql);

            stat = conn.prepareStatement(sql);
            for (String ip : ipList) {
                stat.setInt(1, ssidId);
                stat.setString(2, ip);
                stat.addBatch();
            }
            stat.executeBatch();
        } catch (CyberixException ee) {
            throw ee;
        } catch (SQLException se) {
            Log.db.error("DB error", se);
            throw new DBException(WIRELESS_DB, se, "DB error: ", se.getMessage());
        } catch (Exception e) {
            Log.db.error("err", e);
            throw new SystemErrorException(e, "System error: ", e);
        } finally {
            closeSql(stat);
            wirelessPool.returnConnection(conn);
        }
    }

    /**
     * Returns CP_INSTANCE names for a caller-supplied clause, which must include its own WHERE and
     * one ? per parameter, bound in order. An empty clause lists every instance.
     */
    public List<String> getCPInstance(String whereClause, Object... params) throws CyberixException {
        ResultSet rs = null;
        Connection conn = null;
        List<String> result = new ArrayList<>();
        PreparedStatement stat = null;
        try {
            conn = wirelessPool.getConnection();
            String sql = String.format("SELECT %s FROM %s %s",
                    CP_INSTANCE.name, CP_INSTANCE_TABLE_NAME, whereClause);

            setSqlInfo(conn, sql);

            stat = conn.prepareStatement(sql);
            setParamsToStatement(stat, params);
            rs = stat.executeQuery();

            while (rs.next()) {
                result.add(rs.getString(1));
            }
        } catch (CyberixException ee) {
            throw ee;
        } catch (SQLException se) {
            Log.db.error("DB error", se);
            throw new DBException(WIRELESS_DB, se, "DB error: ", se.getMessage());
        } catch (Exception e) {
            Log.db.error("err", e);
            throw new SystemErrorException(e, "System error : ", e.getMessage());
        } finally {
            closeSql(stat, rs);
            wirelessPool.returnConnection(conn);
        }
        return result;
    }

    /**
     * Throws NO_CPI_WITH_WEB_PORTAL, localized with the portal name, unless some
     * CP_INSTANCE_PARAMS row has apCaptivePortalVirtualPortalName equal to it. LIMIT 1 stops at
     * the first match because only existence is tested. The method returns normally when a row
     * exists.
     */
    public void checkWebPortalOnExists(String webPortal, Locale locale) throws CyberixException {
        ResultSet resultSet = null;
        Connection conn = null;
        PreparedStatement prepStat = null;
        try {
            conn = wirelessPool.getConnection();
            String sql = String.format("SELECT 1 FROM %s WHERE %s='%s' AND %s=? LIMIT 1", CP_INSTANCE_PARAMS_TABLE_NAME
                    , CP_INSTANCE_PARAMS.param_name, "apCaptivePortalVirtualPortalName"
                    , CP_INSTANCE_PARAMS.param_value);
            Log.db.debug(sql);


            setSqlInfo(conn, sql);
            prepStat = conn.prepareStatement(sql);
            prepStat.setString(1, webPortal);
            resultSet = prepStat.executeQuery();
            if (!resultSet.next()) {
                throw new CyberixException(ErrorCode.NO_CPI_WITH_WEB_PORTAL, ErrorCode.NO_CPI_WITH_WEB_PORTAL.getMsg(locale,
                        webPortal));
            }
        } catch (CyberixException ee) {
            throw ee;
        } catch (SQLException se) {
            Log.db.error("DB error", se);
            throw new DBException(WIRELESS_DB, se, "Sql error: " + se.getMessage());
        } catch (Exception e) {
            Log.db.error("err", e);
            throw new SystemErrorException(e, "System error: " + e.getMessage());
        } finally {
            closeSql(prepStat, resultSet);
            wirelessPool.returnConnection(conn);
        }
    }

    /**
     * Checks first that the portal exists, so an unknown portal raises an error rather than
     * returning an empty list. It then lists (name, domain) of CP_INSTANCE rows carrying that
     * portal name and passing the role's domain clause. The existence check borrows and returns
     * its own connection before this method takes one.
     */
    public List<StringPair> getCIPByWebPortal(UserDetails role, String webPortal, Locale locale)
            throws CyberixException {
        ResultSet resultSet = null;
        Connection conn = null;
        List<StringPair> result = new ArrayList<>();
        PreparedStatement prepStat = null;
        try {

            checkWebPortalOnExists(webPortal, locale);

            conn = wirelessPool.getConnection();
            String sql =
                    String.format("SELECT c.%s,c.%s FROM %s c LEFT JOIN %s p ON p.%s=c.%s WHERE %s AND p.%s='%s' AND p.%s=? ",
                            CP_INSTANCE.name, CP_INSTANCE.domain_name, CP_INSTANCE_TABLE_NAME,
                            CP_INSTANCE_PARAMS_TABLE_NAME, CP_INSTANCE_PARAMS.parent_id, CP_INSTANCE.id,
                            DomainUtils.getDomainClause(null, SSID.domain_name.name(), role),
                            CP_INSTANCE_PARAMS.param_name, "apCaptivePortalVirtualPortalName",
                            CP_INSTANCE_PARAMS.param_value);
            Log.db.debug(sql);


            setSqlInfo(conn, sql);
            prepStat = conn.prepareStatement(sql);

            prepStat.setString(1, webPortal);

            resultSet = prepStat.executeQuery();
            while (resultSet.next()) {
                result.add(new StringPair(resultSet.getString(1), resultSet.getString(2)));
            }
        } catch (CyberixException ee) {
            throw ee;
        } catch (SQLException se) {
            Log.db.error("DB error", se);
            throw new DBException(WIRELESS_DB, se, "Sql error: " + se.getMessage());
        } catch (Exception e) {
            Log.db.error("err", e);
            throw new SystemErrorException(e, "System error: " + e.getMessage());
        } finally {
            closeSql(prepStat, resultSet);
            wirelessPool.returnConnection(conn);
        }
        return result;
    }

    /**
     * Проверить наличие указанного CP.
     *
     * @param role role
     * @param webPortal captive portal instance
     * @return a list of SSIDs bound to CPI
     * @throws CyberixException in case of errors
     */
    public List<StringPair> checkWebPortalOnExists2(UserDetails role, String webPortal) throws CyberixException {
        ResultSet resultSet = null;
        Connection conn = null;
        List<StringPair> result = new ArrayList<>();
        PreparedStatement prepStat = null;
        try {
            conn = wirelessPool.getConnection();

            // getPortalSsidSql ends with its only bound parameter, and the role's domain clause,
            // qualified with alias s, follows " AND ", so the portal name stays parameter 1.
            StringBuilder sql = new StringBuilder(getPortalSsidSql);
            sql.append(" AND ");
            sql.append(DomainUtils.getDomainClause("s", SSID.domain_name.name(), role.getDomains(), false));


            Log.db.debug(sql);


            setSqlInfo(conn, sql.toString());
            prepStat = conn.prepareStatement(sql.toString());
            prepStat.setString(1, webPortal);
            resultSet = prepStat.executeQuery();
            // The first next() both tests for an empty result and positions the cursor on the
            // first row, so the loop starts with that row already current. No match throws
            // NO_CPI_WITH_WEB_PORTAL.
            boolean hasNext = resultSet.next();
            if (!hasNext) {
                throw CyberixException.localized(ErrorCode.NO_CPI_WITH_WEB_PORTAL, webPortal);
            }
            while (hasNext) {
                StringPair pair = new StringPair(resultSet.getString(1), resultSet.getString(2));
                result.add(pair);

                hasNext = resultSet.next();
            }
        } catch (CyberixException ee) {
            throw ee;
        } catch (SQLException se) {
            Log.db.error("DB error", se);
            throw new DBException(WIRELESS_DB, se, "Sql error: " + se.getMessage());
        } catch (Exception e) {
            Log.db.error("err", e);
            throw new SystemErrorException(e, "System error: " + e.getMessage());
        } finally {
            closeSql(prepStat, resultSet);
            wirelessPool.returnConnection(conn);
        }
        return result;
    }

    /**
     * Package-private variant that returns full NbiSsid objects, with name, domain and
     * description, for SSIDs using the portal within the role's domains. Unlike
     * checkWebPortalOnExists2, an empty result is returned as an empty list, not as an error.
     */
    List<NbiSsid> getAllSsidByPortalName(UserDetails role, String webPortal) throws CyberixException {
        ResultSet resultSet = null;
        Connection conn = null;
        List<NbiSsid> result = new ArrayList<>();
        PreparedStatement statement = null;

        try {
            conn = wirelessPool.getConnection();

            StringBuilder sql = new StringBuilder(getSsidByPortalNameSql);
            sql.append(" AND ");
            sql.append(DomainUtils.getDomainClause("s", SSID.domain_name.name(), role.getDomains(), false));

            Log.db.debug("Complete sql query: " + sql);

            setSqlInfo(conn, sql.toString());
            statement =
                    conn.prepareStatement(sql.toString());
            statement.setString(1, webPortal);

            resultSet = statement.executeQuery();
            while (resultSet.next()) {
                String name = resultSet.getString(1);
                String domain = resultSet.getString(2);
                String decsr = resultSet.getString(3);
                result.add(new NbiSsid(name, domain, decsr));
            }
        } catch (CyberixException ee) {
            throw ee;
        } catch (SQLException se) {
            Log.db.error("DB error", se);
            throw new DBException(WIRELESS_DB, se, "Sql error: " + se.getMessage());
        } catch (Exception e) {
            Log.db.error("err", e);
            throw new SystemErrorException(e, "System error: " + e.getMessage());
        } finally {
            closeSql(statement, resultSet);
            wirelessPool.returnConnection(conn);
        }

        return result;
    }

    /**
     * Narrows the SSIDs bound to the portal to those whose apCaptivePortalAdminMode parameter
     * equals "true". checkWebPortalOnExists2 runs before a connection is taken, so a portal with
     * no SSIDs throws without borrowing one here. The filter edits the list object in place, and
     * that same list is returned.
     */
    public List<StringPair> getSsidByWebPortal(UserDetails role, String webPortal)
            throws CyberixException {
        List<StringPair> ssidNameDomainList = null;
        Connection conn = null;

        ssidNameDomainList = checkWebPortalOnExists2(role, webPortal);

        try {
            conn = wirelessPool.getConnection();
            checkSSIDAttribute(conn, "apCaptivePortalAdminMode", "true", ssidNameDomainList);
        } catch (CyberixException ee) {
            throw ee;
        } catch (Exception e) {
            Log.db.error("err", e);
            throw new SystemErrorException(e, "System error: " + e.getMessage());
        } finally {
            wirelessPool.returnConnection(conn);
        }

        return ssidNameDomainList;
    }

    /**
     * Removes from ssidList, in place, each (name, domain) pair whose SSID lacks a parameter row
     * with the given name and value, running one query per pair on the caller's connection.
     * Parameters 1 and 2 are set once before the loop because a PreparedStatement keeps bound
     * values between executions; only 3 and 4 change per pair. Removal goes through the iterator
     * so the list can shrink during the walk.
     */
    private void checkSSIDAttribute(Connection connection, String paramName, String paramValue,
                                    List<StringPair> ssidList) throws CyberixException {
        PreparedStatement prepStat = null;
        try {
            String sql =
                    String.format("SELECT 1 FROM %s s LEFT JOIN %s p ON p.%s=s.%s WHERE p.%s=? AND p.%s=? AND s.%s=? AND s.%s=?",
                            SSID_TABLE_NAME, SSID_PARAMS_TABLE_NAME,
                            SSID_PARAMS.parent_id, SSID.id,
                            SSID_PARAMS.param_name, SSID_PARAMS.param_value, SSID.name, SSID.domain_name);
            Log.db.debug(sql);


            setSqlInfo(connection, sql);
            prepStat = connection.prepareStatement(sql);

            Iterator<StringPair> iterator = ssidList.iterator();

            prepStat.setString(1, paramName);
            prepStat.setString(2, paramValue);

            while (iterator.hasNext()) {
                StringPair pair = iterator.next();
                prepStat.setString(3, pair.getParamOne());
                prepStat.setString(4, pair.getParamTwo());

                try (ResultSet resultSet = prepStat.executeQuery()) {
                    if (!resultSet.next()) {
                        iterator.remove();
                    }
                }

            }
        } catch (SQLException se) {
            Log.db.error("DB error", se);
            throw new DBException(WIRELESS_DB, se, "Sql error: " + se.getMessage());
        } catch (Exception e) {
            Log.db.error("err", e);
            throw new SystemErrorException(e, "System error: " + e.getMessage());
        } finally {
            closeSql(prepStat);
        }
    }

    /**
     * Returns (name, domain) of each SSID linked to exactly this key, or an empty list when there
     * is none. result is left null only if executeQuery returns no result set.
     */
    public List<NbiNameDomain> getSsidLinkByKey(String nasKey) throws CyberixException {
        Connection conn = null;
        PreparedStatement stat = null;
        ResultSet resultSet = null;
        ArrayList<NbiNameDomain> result = null;
        try {
            conn = wirelessPool.getConnection();
            setSqlInfo(conn, SQL_LINK);
            stat = conn.prepareStatement(SQL_LINK);
            stat.setString(1, nasKey);
            resultSet = stat.executeQuery();
            if (resultSet != null) {
                result = new ArrayList<>();
                while (resultSet.next()) {
                    result.add(new NbiNameDomain(resultSet.getString(1), resultSet.getString(2)));
                }
            }
        } catch (CyberixException ee) {
            throw ee;
        } catch (SQLException se) {
            Log.db.error("DB error", se);
            throw new DBException(WIRELESS_DB, se, "DB error: ", se.getMessage());
        } catch (Exception e) {
            Log.db.error("err", e);
            throw new SystemErrorException(e, "System error: ", e.getMessage());
        } finally {
            closeSql(stat, resultSet);
            wirelessPool.returnConnection(conn);
        }
        return result;
    }

    /**
     * Returns the value of one named parameter of the SSID with this name and domain, or null when
     * the SSID or the parameter row is missing. If several rows match, the first one the database
     * returns wins.
     */
    public String getSsidParam(String name, String domain, String param) throws CyberixException {
        ResultSet resultSet = null;
        Connection conn = null;
        PreparedStatement prepStat = null;
        try {
            Log.db.debug(SSID_PARAM_SQL);

            conn = wirelessPool.getConnection();
            setSqlInfo(conn, SSID_PARAM_SQL);
            prepStat = conn.prepareStatement(SSID_PARAM_SQL);
            setParamsToStatement(prepStat, name, domain, param);
            resultSet = prepStat.executeQuery();

            if (!resultSet.next()) {
                return null;
            }
            return resultSet.getString(1);
        } catch (CyberixException ee) {
            throw ee;
        } catch (SQLException se) {
            Log.db.error("DB error", se);
            throw new DBException(WIRELESS_DB, se, "Sql error: " + se.getMessage());
        } catch (Exception e) {
            Log.db.error("err", e);
            throw new SystemErrorException(e, "System error: " + e.getMessage());
        } finally {
            closeSql(prepStat, resultSet);
            wirelessPool.returnConnection(conn);
        }
    }

    /**
     * Finds SSIDs linked to keys matching the regular expression that
     * DomainUtils.getDomainAndParentRegex builds from the full domain. Repeated (name, domain)
     * pairs are dropped with List.contains, which relies on NbiNameDomain.equals, so an SSID
     * linked to several matching keys appears once.
     */
    public List<NbiNameDomain> getSsidLinkByDomain(String fulldomain) throws CyberixException {
        Connection conn = null;
        PreparedStatement stat = null;
        ResultSet resultSet = null;
        ArrayList<NbiNameDomain> result = null;
        try {
            conn = wirelessPool.getConnection();
            setSqlInfo(conn, SQL_LINK_REGEX);
            stat = conn.prepareStatement(SQL_LINK_REGEX);
            String domainreg = DomainUtils.getDomainAndParentRegex(fulldomain);
            Log.db.debug("Domain regexp: %s", domainreg);
            stat.setString(1, domainreg);
            resultSet = stat.executeQuery();
            if (resultSet != null) {
                result = new ArrayList<>();
                while (resultSet.next()) {
                    NbiNameDomain obj = new NbiNameDomain(resultSet.getString(1), resultSet.getString(2));
                    if (!result.contains(obj)) {
                        result.add(obj);
                    }
                }
            }
        } catch (CyberixException ee) {
            throw ee;
        } catch (SQLException se) {
            Log.db.error("DB error", se);
            throw new DBException(WIRELESS_DB, se, "DB error: ", se.getMessage());
        } catch (Exception e) {
            Log.db.error("err", e);
            throw new SystemErrorException(e, "System error: ", e.getMessage());
        } finally {
            closeSql(stat, resultSet);
            wirelessPool.returnConnection(conn);
        }
        return result;
    }

    /**
     * Changes the name of the SSID identified by the NbiSsid's current name and domain. When no
     * row matches, nothing is updated and nothing is reported.
     */
    public void renameSSID(NbiSsid ssid, String newName) throws CyberixException {
        String sqlUpdate = "UPDATE SSID SET name=? WHERE name=? AND domain_name=?";
        try (Connection conn = wirelessPool.getConnection()) {
            try (PreparedStatement statement = conn.prepareStatement(sqlUpdate)) {
                statement.setString(1, newName);
                statement.setString(2, ssid.getName());
                statement.setString(3, ssid.getDomain());
                statement.executeUpdate();
            }
        } catch (CyberixException ee) {
            throw ee;
        } catch (SQLException se) {
            Log.db.error("DB error", se);
            throw new DBException(WIRELESS_DB, se, "DB error: ", se.getMessage());
        } catch (Exception e) {
            Log.db.error("err", e);
            throw new SystemErrorException(e, "System error: ", e.getMessage());
        }
    }

    /**
     * Loads parameters for many SSIDs with one prepared statement, re-executed for each SSID id.
     * The returned list has one map per input pair, in the same order, so index i belongs to
     * ssidList entry i. Unknown parameter names are skipped, and values are returned as stored.
     */
    public ArrayList<Map<SSIDAttr, String>> getSsidListParams(List<CyberixPair<Integer, NbiSsid>> ssidList)
            throws CyberixException {
        PreparedStatement prepStat = null;
        Connection conn = null;
        ArrayList<Map<SSIDAttr, String>> result = new ArrayList<>();
        try {
            String sql = String.format("SELECT %s, %s FROM %s WHERE %s = ?",
                    SSID_PARAMS.param_name, SSID_PARAMS.param_value, SSID_PARAMS_TABLE_NAME,
                    SSID_PARAMS.parent_id);

            Log.db.debug(sql);

            conn = wirelessPool.getConnection();
            setSqlInfo(conn, sql);
            prepStat = conn.prepareStatement(sql);

            for (CyberixPair<Integer, NbiSsid> ssid : ssidList) {
                setParamsToStatement(prepStat, ssid.getParamOne());

                try (ResultSet resultSet = prepStat.executeQuery()) {
                    Map<SSIDAttr, String> ssidAttrStringMap = new HashMap<>();
                    while (resultSet.next()) {
                        SSIDAttr attr = SSIDAttr.getByDbName(resultSet.getString(1));
                        if (attr == null) {
                            continue;
                        }
                        ssidAttrStringMap.put(attr, resultSet.getString(2));
                    }
                    result.add(ssidAttrStringMap);
                }
            }
        } catch (CyberixException ee) {
            throw ee;
        } catch (SQLException se) {
            Log.db.error("DB error", se);
            throw new DBException(WIRELESS_DB, se, "Sql error: " + se.getMessage());
        } catch (Exception e) {
            Log.db.error("err", e);
            throw new SystemErrorException(e, "System error: " + e.getMessage());
        } finally {
            closeSql(prepStat);
            wirelessPool.returnConnection(conn);
        }
        return result;
    }

    /**
     * Counts the SSIDs visible to the current request's user, optionally narrowed by a LIKE on the
     * name and by the nested-domain clause for ssidDomain. These are the same domain, name and
     * domain-nesting filters that getSsidList uses in its plain shape. The name is escaped by
     * CommonUtils.escapeLikeAndSql and bound as a parameter, while the nested-domain clause is
     * inserted as text.
     */
    public Integer getSizeSsidList(String ssidName, String ssidDomain)
            throws CyberixException {

        String sql = String.format("SELECT COUNT(*) FROM %s ", SSID_TABLE_NAME);
        UserDetails role = RequestInfo.getCurrent().getUserDetails();

        List<Object> paramList = new ArrayList<>();
        StringBuilder whereClause = new StringBuilder();

        whereClause.append(" WHERE  ");
        whereClause.append(DomainUtils.getDomainClause(null, "DOMAIN_NAME", role));

        if (ssidName != null) {
            whereClause.append(" AND ");
            whereClause.append(String.format("  %s like ? ", SSID.name));
            paramList.add(CommonUtils.escapeLikeAndSql(ssidName));
        }

        if (ssidDomain != null) {
            whereClause.append(" AND ");
            whereClause.append(DomainUtils.getNestedDomainClause(ssidDomain, null, SSID.domain_name.name(), false));
        }
        sql += whereClause.toString();

        Log.l.debug("query: '%s'", sql);

        Statement statement = null;
        ResultSet resultSet = null;
        Connection conn = null;
        Integer result = 0;

        StopWatch watch = new StopWatch();
        watch.start();
        try {
            conn = wirelessPool.getConnection();
            setSqlInfo(conn, sql);
            PreparedStatement prepStat = conn.prepareStatement(sql);
            statement = prepStat;
            setParamsToStatement(prepStat, paramList.toArray());
            resultSet = prepStat.executeQuery();

            // COUNT(*) yields a single row, and the loop keeps its value; result stays 0 if no row
            // is read.
            while (resultSet.next()) {
                result = resultSet.getInt(1);
            }

        } catch (CyberixException ee) {
            throw ee;
        } catch (SQLException se) {
            Log.db.error("DB error, sql: " + sql, se);
            throw new DBException(WIRELESS_DB, se, "Sql error: " + se.getMessage());
        } catch (Exception e) {
            Log.db.error("System error", e);
            throw new SystemErrorException(e, "System error: " + e.getMessage());
        } finally {
            watch.stop();
            Log.db.debug("Finish in %s", watch.toString());
            closeSql(statement, resultSet);
            wirelessPool.returnConnection(conn);
        }

        return result;
    }

    /**
     * Returns a page of SSIDs as (id, NbiSsid) pairs, built as in getSsidFromResultSet but
     * throwing on an unknown status or security code. The plain shape is SELECT s.* FROM SSID s
     * WHERE <domain> [AND name LIKE ?] [AND <nested domain>] followed by order and limit. The
     * attribute-sort shape LEFT JOINs each SSID to a subquery p of (id, param_name, param_value)
     * for the parameter named by orderBy and orders by that value, with IFNULL turning a missing
     * value into ''. isAttributeSort must not be null because it is unboxed outside the try.
     */
    @SuppressWarnings("Duplicates")
    public List<CyberixPair<Integer, NbiSsid>> getSsidList(String ssidName, String ssidDomain,
                                                         OrderLimitCause orderLimitCause, Boolean isAttributeSort)
            throws CyberixException {

        StringBuilder whereClause = new StringBuilder();
        List<Object> paramList = new ArrayList<>();
        UserDetails role = RequestInfo.getCurrent().getUserDetails();

        String sql = String.format("SELECT s.%s,s.%s,s.%s,s.%s,s.%s,s.%s,s.%s,s.%s,s.%s ", SSID.id,
                SSID.name, SSID.domain_name, SSID.create_date, SSID.update_date, SSID.descr, SSID.status,
                SSID.security, SSID.ssidtype);

        // The extra select columns exist only in the sort shape; the alias param_value is the name
        // the ORDER BY below refers to.
        if (isAttributeSort) {
            sql += String.format(",p.%s,IFNULL(p.%s,'' ) AS %s", SSID_PARAMS.param_name,
                    SSID_PARAMS.param_value, SSID_PARAMS.param_value);
        }
        sql += String.format(" FROM %s s ", SSID_TABLE_NAME);

        if (isAttributeSort) {
            // The subquery is left open here; its WHERE, the optional param_name filter and the
            // closing parenthesis are appended through whereClause below.
            sql += String.format(
                    " LEFT JOIN (SELECT a.%s,b.%s,b.%s  FROM %s a  LEFT JOIN %s b  ON ( a.%s = b.%s ) ",
                    SSID.id, SSID_PARAMS.param_name, SSID_PARAMS.param_value, SSID_TABLE_NAME,
                    SSID_PARAMS_TABLE_NAME, SSID.id, SSID_PARAMS.parent_id);
        }

        // In the sort shape, this first WHERE lands inside the subquery, where the unqualified
        // DOMAIN_NAME resolves to table a, since SSID_PARAMS has no such column.
        whereClause.append(" WHERE  ");
        whereClause.append(DomainUtils.getDomainClause(null, "DOMAIN_NAME", role));

        // Restricts the subquery to one parameter name, so each SSID joins only that parameter's
        // rows. An empty orderBy leaves every parameter in. orderLimitCause must be non-null here
        // whenever isAttributeSort is true.
        if ((isAttributeSort) && (!StringUtils.isEmpty(orderLimitCause.getOrderBy()))) {
            if (whereClause.length() > 0) {
                whereClause.append(" AND ");
            }
            whereClause.append(String.format(" b.%s = ? ", SSID_PARAMS.param_name));
            paramList.add(orderLimitCause.getOrderBy());
        }

        // whereClause already holds " WHERE " plus the domain clause, so the length test always
        // passes and the closing parenthesis depends only on isAttributeSort.
        if ((whereClause.length() > 0) && (isAttributeSort)) {
            whereClause.append(" ) ");
        }
        if (isAttributeSort) {
            // Alias p names the finished subquery; joining on s.id = p.id attaches the chosen
            // parameter's value to each SSID.
            whereClause.append(String.format("p ON ( s.%s = p.%s ) ", SSID.id, SSID.id));
            whereClause.append(" WHERE ").append(DomainUtils.getDomainClause(null, "DOMAIN_NAME", role));
        }
        // In the sort shape the earlier WHERE sits inside the subquery, so the outer query gets its
        // own WHERE with the domain clause above. In both shapes the name and domain filters extend
        // the outer WHERE with AND.
        if ((ssidName != null) || (ssidDomain != null)) {
            whereClause.append(" AND ");
        }
        // Both filters given produce " AND name like ? AND <nested clause>", only a name produces
        // " AND name like ?", and only a domain produces " AND <nested clause>". Only the name
        // adds a bound parameter, since the nested clause is inlined text.
        if (ssidName != null) {
            whereClause.append(String.format("  %s like ? ", SSID.name));
            if (ssidDomain != null) {
                whereClause.append(" AND ");
            }
            paramList.add(CommonUtils.escapeLikeAndSql(ssidName));
        }

        if (ssidDomain != null) {
            whereClause.append(DomainUtils.getNestedDomainClause(ssidDomain, null, SSID.domain_name.name(), false));
        }
        if (orderLimitCause != null) {
            // Without attribute sort, rows are ordered by orderBy and then id, or by id alone when
            // orderBy is empty; for example, orderBy "name" passes "name, id" to getSqlOrder, and
            // id breaks ties.
            if (isAttributeSort == false) {
                boolean sort = !StringUtils.isEmpty(orderLimitCause.getOrderBy());
                whereClause.append(orderLimitCause.getSqlOrder(sort ? orderLimitCause.getOrderBy() + ", id" : "id"));
                whereClause.append(" ").append(orderLimitCause.getSqlLimit());
            } else {
                // In the sort shape, the order is always param_value and then id; the orderBy name
                // has already been used to pick the parameter.
                whereClause.append(orderLimitCause.getSqlOrder(SSID_PARAMS.param_value.name() + ", id"));
                whereClause.append(" ").append(orderLimitCause.getSqlLimit());
            }
        }
        if (whereClause.length() > 0) {
            sql += whereClause.toString();
        }


        Log.l.debug("query: '%s'", sql);
        Log.l.debug("query params: '%s'", Arrays.toString(paramList.toArray()));


        ResultSet resultSet = null;
        Connection conn = null;
        PreparedStatement prepStat = null;
        List<CyberixPair<Integer, NbiSsid>> result = new ArrayList<>();
        NbiSsid ssid;

        StopWatch watch = new StopWatch();
        watch.start();
        try {
            conn = wirelessPool.getConnection();
            setSqlInfo(conn, sql);
            prepStat = conn.prepareStatement(sql);
            setParamsToStatement(prepStat, paramList.toArray());
            resultSet = prepStat.executeQuery();

            while (resultSet.next()) {
                ssid = new NbiSsid();
                // Columns are read by name, so in the sort shape the extra param columns are
                // ignored here.
                ssid.setName(resultSet.getString(SSID.name.name()));
                ssid.setDomain(resultSet.getString(SSID.domain_name.name()));
                ssid.setDescr(resultSet.getString(SSID.descr.name()));
                ssid.setCreateDate(resultSet.getTimestamp(SSID.create_date.name()));
                ssid.setUpdateDate(resultSet.getTimestamp(SSID.update_date.name()));

                List<NbiParameter> parameters = new ArrayList<>();
                int status = resultSet.getInt(SSID.status.name());
                SsidStatus statusT = SsidStatus.getByCode(status);
                if (statusT == null) {
                    // An unknown code aborts the whole page with an exception instead of skipping
                    // the row.
                    throw new CyberixException("Unknown status " + status);
                }
                NbiParameter locked = new NbiParameter(SSIDAttr.Ssid_Status.name(), statusT.name());
                parameters.add(locked);

                int security = resultSet.getInt(SSID.security.name());
                SecurityType securityT = SecurityType.getByDb(security);
                if (securityT == null) {
                    throw new CyberixException("Unknown security type " + security);
                }
                NbiParameter securityP =
                        new NbiParameter(SSIDAttr.Security_Type.name(), Integer.toString(securityT.getApi()));
                parameters.add(securityP);

                int ssidtype = resultSet.getInt(SSID.ssidtype.name());
                NbiParameter ssidtypeP = new NbiParameter(SSIDAttr.Ssid_Type.name(), Integer.toString(ssidtype));
                parameters.add(ssidtypeP);

                ssid.setAttr(parameters.toArray(new NbiParameter[parameters.size()]));
                result.add(new CyberixPair<>(resultSet.getInt(SSID.id.name()), ssid));
            }
        } catch (CyberixException ee) {
            throw ee;
        } catch (SQLException se) {
            Log.db.error("DB error, sql: " + sql, se);
            throw new DBException(WIRELESS_DB, se, "Sql error: " + se.getMessage());
        } catch (Exception e) {
            Log.db.error("System error", e);
            throw new SystemErrorException(e, "System error: " + e.getMessage());
        } finally {
            watch.stop();
            Log.db.debug("Finish in %s", watch.toString());
            closeSql(prepStat, resultSet);
            wirelessPool.returnConnection(conn);
        }
        return result;
    }

    /**
     * Returns every link key of one SSID, with the id bound as a parameter; these are the same
     * rows that getIpListBySsid(ssidId, 0) returns.
     */
    public List<String> getNasIpBySSID(int ssidId) throws CyberixException {
        String sql = String.format("SELECT %s FROM %s WHERE %s=?", SSID_LINK.nas_ip, SSID_LINK_TABLE_NAME,
                SSID_LINK.ssid_id);

        PreparedStatement stat = null;
        ResultSet rs = null;
        Connection conn = null;
        try {
            conn = wirelessPool.getConnection();
            stat = conn.prepareStatement(sql);
            setParamsToStatement(stat, ssidId);
            rs = stat.executeQuery();

            List<String> result = new ArrayList<>();
            while (rs.next()) {
                result.add(rs.getString(1));
            }

            return result;
        } catch (CyberixException ee) {
            throw ee;
        } catch (SQLException se) {
            Log.db.error("DB error", se);
            throw new DBException(WIRELESS_DB, se, "DB error: ", se.getMessage());
        } catch (Exception e) {
            Log.db.error("err", e);
            throw new SystemErrorException(e, "System error : ", e.getMessage());
        } finally {
            closeSql(stat, rs);
            wirelessPool.returnConnection(conn);
        }
    }

    /**
     * Returns the distinct domains of SSIDs whose "security" parameter fits the client type.
     * hotspot accepts plainText or wpaPersonal, and any other type, null included, accepts
     * wpaEnterprise. The domain filter comes from the current request's user. The names are
     * inserted as text, so hotspot gives (p.param_value='plainText' or
     * p.param_value='wpaPersonal').
     */
    public Collection<String> getSsidDomain(StatisticCons.ClientType type) throws CyberixException {
        String domainFilter = DomainUtils.getDomainClause("s", SSID.domain_name.name(),
                RequestInfo.getCurrent().getUserDetails().getDomains(), false);
        String typeFilter;
        if (StatisticCons.ClientType.hotspot.equals(type)) {
            typeFilter = String.format(hotspot_filter, SecurityType.plainText.name(),
                    SecurityType.wpaPersonal.name());
        } else {
            typeFilter = String.format(enterprise_filter, SecurityType.wpaEnterprise.name());
        }

        // Because the WHERE tests p.param_value, SSIDs without a "security" parameter row drop out
        // despite the LEFT JOIN.
        String sql = String.format(ssid_domain_sql, typeFilter, domainFilter);

        Connection conn = null;
        Statement statement = null;
        ResultSet resultSet = null;

        StopWatch watch = new StopWatch();
        watch.start();
        try {
            conn = wirelessPool.getConnection();

            setSqlInfo(conn, sql);
            statement = conn.createStatement();
            resultSet = statement.executeQuery(sql);
            final ArrayList<String> domains = new ArrayList<>();
            while (resultSet.next()) {
                domains.add(resultSet.getString(1));
            }

            return domains;
        } catch (CyberixException ee) {
            throw ee;
        } catch (SQLException se) {
            Log.db.error("DB error, sql: " + sql, se);
            throw new DBException(WIRELESS_DB, se, se.getMessage());
        } catch (Exception e) {
            Log.db.error("System error", e);
            throw new SystemErrorException(e, e.getMessage());
        } finally {
            watch.stop();
            Log.db.debug("Finish in %s", watch.toString());
            closeSql(statement, resultSet);
            wirelessPool.returnConnection(conn);
        }
    }

    /**
     * Rewrites one parameter value across all SSIDs: each row named paramName whose current value
     * equals portalName gets paramValue. For example, ("old", "apCaptivePortalVirtualPortalName",
     * "new") moves every SSID from portal old to portal new. A blank name or new value is logged
     * and ignored without querying. The connection is borrowed before that check, so the early
     * return hands it back itself.
     */
    void updateSsidParam(String portalName, String paramName, String paramValue) throws CyberixException {
        Connection connection = wirelessPool.getConnection();
        PreparedStatement statement = null;
        String sql =
                String.format("UPDATE %s SET %s=? WHERE %s=? and %s=?",
                        SSID_PARAMS_TABLE_NAME,
                        SSID_PARAMS.param_value,
                        SSID_PARAMS.param_name,
                        SSID_PARAMS.param_value);
        if (StringUtils.isBlank(paramName) || StringUtils.isBlank(paramValue)) {
            Log.l.error("Unable to execute sql query, paramName or paramValue is empty");
            wirelessPool.returnConnection(connection);
            return;

        }
        try {
            setSqlInfo(connection, sql);
            statement = connection.prepareStatement(sql);
            statement.setString(1, checkAndFixBooleanParam(paramValue));
            statement.setString(2, paramName);
            statement.setString(3, portalName);
            statement.executeUpdate();
        } catch (SQLException ex) {
            Log.l.error("Sql error", ex);

            throw new DBException(WIRELESS_DB, ex, "Sql error: " + ex.getMessage());
        } catch (Exception ex) {
            Log.db.error("System error", ex);

            throw new SystemErrorException(ex, "System error: " + ex.getMessage());
        } finally {
            closeSql(statement);
            wirelessPool.returnConnection(connection);
        }
    }

    /**
     * Lists the links of one SSID, optionally filtered by nasKey, and reports each failure inside
     * the returned response instead of throwing. A MAC prefix adds a LIKE on the
     * CommonUtils.dbFormatMac form followed by '%'. A domain adds an equality test, and a domain
     * starting with a dot also matches subdomains: ".corp.lan" binds "corp.lan" and "%." plus the
     * escaped key, so corp.lan and a.corp.lan both match. A null key adds nothing, and any other
     * value returns INCORRECT_NAS_KEY_VALUE without touching the database.
     */
    public NbiSsidLinkListResponse getSsidLinkListBySSID(String ssidName, String ssidDomain, String nasKey) {
        StringBuilder nasKeyCause = new StringBuilder();
        boolean isNasMac = false;
        boolean isNasDomain = false;
        boolean isDomainNested = false;
        if (Convert.isMacPrefix(nasKey)) {
            isNasMac = true;
            nasKeyCause.append(" AND l.nas_ip LIKE ? ESCAPE '").append(ESCAPE_SYMBOL).append("'");
        } else if (Convert.isDomainWithNested(nasKey)) {
            isNasDomain = true;
            nasKeyCause.append(" AND (l.nas_ip = ?");
            isDomainNested = nasKey.startsWith(".");
            if (isDomainNested) {
                nasKeyCause.append(" OR l.nas_ip LIKE ?");
                // The dot is stripped so the equality test binds the bare domain, while the LIKE
                // pattern adds its own "%." prefix.
                nasKey = nasKey.substring(1);
            }
            nasKeyCause.append(")");
        } else if (nasKey != null) {
            return new NbiSsidLinkListResponse(NbiResponse.localized(ErrorCode.INCORRECT_NAS_KEY_VALUE, nasKey));
        }

        try (Connection conn = wirelessPool.getConnection();
             PreparedStatement ps = conn.prepareStatement(SQL_SSID_LINK_LIST_QUERY + nasKeyCause.toString())) {

            List<NbiSsidLink> linkList = new ArrayList<>();
            ps.setString(1, ssidName);
            ps.setString(2, ssidDomain);

            // Parameter 3 is the first one after name and domain in both branches; the MAC and
            // domain cases exclude each other, so it is set once.
            if (isNasMac) {
                ps.setString(3, CommonUtils.dbFormatMac(nasKey) + "%");
            }
            if (isNasDomain) {
                ps.setString(3, nasKey);
                if (isDomainNested) {
                    ps.setString(4, "%." + CommonUtils.escapeLike(nasKey, ESCAPE_SYMBOL));
                }
            }

            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    NbiSsidLink link = new NbiSsidLink(rs.getInt(1),
                            rs.getString(2), rs.getString(3), rs.getString(4));
                    linkList.add(link);
                }
            }

            return new NbiSsidLinkListResponse(linkList);
        } catch (SQLException se) {
            Log.l.error("Sql error", se);

            return new NbiSsidLinkListResponse(ErrorCode.WRONG_DB, se.getMessage());
        } catch (Exception ex) {
            Log.db.error("System error", ex);

            return new NbiSsidLinkListResponse(ErrorCode.SYSTEM_ERROR, ex.getMessage());
        }
    }

    /**
     * Removes all per-link override rows of one link; success is returned even when no row
     * existed.
     */
    public NbiResponse deleteSsidLinkExtended(int linkId) {
        try (Connection conn = wirelessPool.getConnection();
             PreparedStatement ps = conn.prepareStatement(SQL_DELETE_SSID_EXTENDED)) {

            ps.setInt(1, linkId);
            ps.executeUpdate();

            return new NbiResponse();
        } catch (SQLException se) {
            Log.l.error("Sql error", se);

            return new NbiResponse(ErrorCode.WRONG_DB, se.getMessage());
        } catch (Exception ex) {
            Log.db.error("System error", ex);

            return new NbiResponse(ErrorCode.SYSTEM_ERROR, ex.getMessage());
        }
    }

    /**
     * Replaces one link's overrides with the entries of newAttrs whose value differs from the
     * SSID's own parameter value. It checks that the link exists (otherwise SSID_LINK_NOT_FOUND)
     * and reads its ssid_id, deletes the old overrides, reads the SSID defaults for the named
     * parameters only, and batch-inserts the differing entries. Example: default A='10' and a
     * request with A='10' and B='x', where B has no default, stores only B. A null value in
     * newAttrs ends in the SYSTEM_ERROR response.
     */
    public NbiResponse editSsidLinkExtended(int linkId, Map<SSIDAttr, String> newAttrs) {
        // Builds the IN list from quoted names: attributes named a and b give ('a', 'b'). An empty
        // map gives (''), which matches no named parameter, yet the delete below still clears the
        // link's overrides.
        final String paramNameCause = newAttrs.keySet().stream()
                .map(SSIDAttr::getName)
                .collect(Collectors.joining("', '", "('", "')"));

        try (Connection conn = wirelessPool.getConnection();
             PreparedStatement existStat = conn.prepareStatement(SQL_CHECK_SSID_LINK_EXIST);
             PreparedStatement deleteStat = conn.prepareStatement(SQL_DELETE_SSID_EXTENDED);
             PreparedStatement insertPrepStat = conn.prepareStatement(SQL_SSID_EXTENDED_INSERT);
             PreparedStatement selectParamsPrepStat =
                     conn.prepareStatement(SQL_SELECT_DEFAULT_SSID_PARAMS + paramNameCause)) {

            final int ssidId;
            existStat.setInt(1, linkId);
            try (ResultSet rs = existStat.executeQuery()) {
                if (rs.next()) {
                    ssidId = rs.getInt(1);
                } else {
                    return NbiResponse.localized(ErrorCode.SSID_LINK_NOT_FOUND, linkId);
                }
            }

            deleteStat.setInt(1, linkId);
            deleteStat.executeUpdate();

            final Map<String, String> defaultParams = new HashMap<>();
            selectParamsPrepStat.setInt(1, ssidId);
            try (ResultSet rs = selectParamsPrepStat.executeQuery()) {
                while (rs.next()) {
                    defaultParams.put(rs.getString(1), rs.getString(2));
                }
            }

            boolean hasNewValues = false;
            for (SSIDAttr attr : newAttrs.keySet()) {
                final String defaultValue = defaultParams.get(attr.getName());
                final String newValue = newAttrs.get(attr);
                // equals is called on the request value, so a missing default (null) always counts
                // as different.
                if (!newValue.equals(defaultValue)) {
                    insertPrepStat.setInt(1, linkId);
                    insertPrepStat.setString(2, attr.getName());
                    insertPrepStat.setString(3, newValue);
                    insertPrepStat.addBatch();
                    hasNewValues = true;
                }
            }
            // executeBatch is skipped when nothing differs, which leaves the link with no
            // overrides after the delete.
            if (hasNewValues) {
                insertPrepStat.executeBatch();
            }

            return new NbiResponse();
        } catch (SQLException se) {
            Log.l.error("Sql error", se);

            return new NbiResponse(ErrorCode.WRONG_DB, se.getMessage());
        } catch (Exception ex) {
            Log.db.error("System error", ex);

            return new NbiResponse(ErrorCode.SYSTEM_ERROR, ex.getMessage());
        }
    }

    /**
     * Resolves a link id to an NbiSsid with name and domain (description left empty) plus the
     * link's nas_ip key. An unknown link id gives Err with SSID_NOT_FOUND_BY_LINK_ID, and database
     * failures give Err responses rather than exceptions.
     */
    public Result<CyberixPair<NbiSsid, String>, NbiResponse> getSsidAndNasKeyByLinkId(int linkId) {
        try (Connection conn = wirelessPool.getConnection();
             PreparedStatement ps = conn.prepareStatement(SQL_SSID_DOMAIN_KEY_BY_LINK_ID)) {

            ps.setInt(1, linkId);
            try (ResultSet rs = ps.executeQuery()) {
                if (rs.next()) {
                    return new Result.Ok<>(new CyberixPair<>(
                                    new NbiSsid(rs.getString(1), rs.getString(2), ""),
                                    rs.getString(3)
                            )
                    );
                } else {
                    return new Result.Err<>(NbiResponse.localized(ErrorCode.SSID_NOT_FOUND_BY_LINK_ID));
                }
            }
        } catch (SQLException ex) {
            Log.l.error("Sql error", ex);

            return new Result.Err<>(new NbiResponse(ErrorCode.WRONG_DB, ex.getMessage()));
        } catch (Exception ex) {
            Log.db.error("System error", ex);

            return new Result.Err<>(new NbiResponse(ErrorCode.SYSTEM_ERROR, ex.getMessage()));
        }
    }

    /**
     * Collects one link's override rows into a map keyed by SSIDAttr.getByDbName of each stored
     * name. A link without overrides, or an unknown link id, gives an empty Ok map.
     */
    public Result<Map<SSIDAttr, String>, NbiResponse> getSsidLinkExtendedAttributes(int linkId) {
        Map<SSIDAttr, String> attrs = new HashMap<>();
        try (Connection conn = wirelessPool.getConnection();
             PreparedStatement ps = conn.prepareStatement(SQL_SSID_EXTENDED_QUERY)) {

            ps.setInt(1, linkId);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    attrs.put(SSIDAttr.getByDbName(rs.getString(1)), rs.getString(2));
                }
            }

            return new Result.Ok<>(attrs);
        } catch (SQLException ex) {
            Log.l.error("Sql error", ex);

            return new Result.Err<>(new NbiResponse(ErrorCode.WRONG_DB, ex.getMessage()));
        } catch (Exception ex) {
            Log.db.error("System error", ex);

            return new Result.Err<>(new NbiResponse(ErrorCode.SYSTEM_ERROR, ex.getMessage()));
        }
    }

    /**
     * Returns the domain of the SSID that owns the link, or Err with SSID_NOT_FOUND_BY_LINK_ID
     * when the link id has no row.
     */
    public Result<String, NbiResponse> getSsidDomainByLinkId(int linkId) {
        try (Connection conn = wirelessPool.getConnection();
             PreparedStatement ps = conn.prepareStatement(SQL_SSID_DOMAIN_BY_LINK_ID)) {

            ps.setInt(1, linkId);
            try (ResultSet rs = ps.executeQuery()) {
                if (rs.next()) {
                    return new Result.Ok<>(rs.getString(1));
                } else {
                    return new Result.Err<>(NbiResponse.localized(ErrorCode.SSID_NOT_FOUND_BY_LINK_ID));
                }
            }
        } catch (SQLException ex) {
            Log.l.error("Sql error", ex);

            return new Result.Err<>(new NbiResponse(ErrorCode.WRONG_DB, ex.getMessage()));
        } catch (Exception ex) {
            Log.db.error("System error", ex);

            return new Result.Err<>(new NbiResponse(ErrorCode.SYSTEM_ERROR, ex.getMessage()));
        }
    }

    /**
     * Reads a link and its overrides with two statements on one connection. An unknown link id
     * still returns a response, built with a null link, and its override rows are read but not
     * attached. Rows with a null name or value are skipped. A stored name that getByDbName cannot
     * resolve fails at name() and lands in the SYSTEM_ERROR branch.
     */
    public NbiSsidLinkExtendedResponse getSsidLinkExtended(int linkId) {
        try (Connection conn = wirelessPool.getConnection();
             PreparedStatement linkPrepStat = conn.prepareStatement(SQL_SSID_LINK_QUERY);
             PreparedStatement paramsPrepStat = conn.prepareStatement(SQL_SSID_EXTENDED_QUERY)) {

            NbiSsidLinkExtended link = null;
            List<NbiParameter> extendedParams = new ArrayList<>();

            linkPrepStat.setInt(1, linkId);
            try (ResultSet rs = linkPrepStat.executeQuery()) {
                if (rs.next()) {
                    link = new NbiSsidLinkExtended(rs.getInt(1), rs.getString(2), rs.getString(3),
                            rs.getString(4));
                }
            }

            paramsPrepStat.setInt(1, linkId);
            try (ResultSet rs = paramsPrepStat.executeQuery()) {
                while (rs.next()) {
                    String param_name = rs.getString(1);
                    String param_value = rs.getString(2);
                    if (param_name != null && param_value != null) {
                        extendedParams.add(new NbiParameter(SSIDAttr.getByDbName(param_name).name(),
                                param_value));
                    }
                }
            }

            if (link != null) {
                link.setExtendedParams(extendedParams);
            }

            return new NbiSsidLinkExtendedResponse(link);
        } catch (SQLException ex) {
            Log.l.error("Sql error", ex);

            return new NbiSsidLinkExtendedResponse(ErrorCode.WRONG_DB, ex.getMessage());
        } catch (Exception ex) {
            Log.db.error("System error", ex);

            return new NbiSsidLinkExtendedResponse(ErrorCode.SYSTEM_ERROR, ex.getMessage());
        }
    }

    /**
     * Column names of the SSID table. The constants are formatted into SQL through %s and read
     * back with name(), so each constant's spelling must match its column exactly.
     */
    public enum SSID {
        id, name, descr, domain_name, create_date, update_date, status, security, ssidtype
    }

    /**
     * Column names of SSID_PARAMS, where parent_id holds the owning SSID.id.
     */
    public enum SSID_PARAMS {
        id, parent_id, param_name, param_value
    }

    /**
     * Column names of SSID_LINK. nas_ip holds the link key, which can be an IP, MAC or domain
     * string, as deleteSsidWithLinks distinguishes.
     */
    public enum SSID_LINK {
        id, nas_ip, ssid_id, create_date, last_check_date
    }

    /**
     * Column names of SSID_EXTENDED, the per-link overrides keyed by link_id. The queries above
     * spell these columns literally rather than through the constants.
     */
    public enum SSID_EXTENDED {
        id, link_id, param_name, param_value
    }

    public enum CP_INSTANCE {
        id, name, descr, domain_name, create_date
    }

    /**
     * Column names of CP_INSTANCE_PARAMS; parent_id holds CP_INSTANCE.id, as joined in
     * getCIPByWebPortal.
     */
    public enum CP_INSTANCE_PARAMS {
        id, parent_id, param_name, param_value
    }

    /**
     * Returns one page of (nas_ip, SSID name) pairs for SSIDs whose status parameter is 'up' and
     * whose core status is 0, in link id order. skip 20 and count 10 bind to "limit 20, 10" and
     * return the 21st through 30th rows. Because the WHERE tests both p and s columns, the right
     * joins keep only links whose SSID has that parameter row.
     */
    public List<NbiParameter> getUpSsidLinks(int skip, int count) throws CyberixException {
        ArrayList<NbiParameter> result = new ArrayList<>();
        try (Connection conn = wirelessPool.getConnection();
             PreparedStatement stat = conn.prepareStatement(SQL_UPSSID_LINK_REGEX)) {

            setSqlInfo(conn, SQL_UPSSID_LINK_REGEX);
            stat.setInt(1, skip);
            stat.setInt(2, count);

            try (ResultSet resultSet = stat.executeQuery()) {
                while (resultSet.next()) {
                    NbiParameter obj = new NbiParameter(resultSet.getString(1), resultSet.getString(2));

                    result.add(obj);
                }
            }

            return result;
        } catch (CyberixException ee) {
            throw ee;
        } catch (SQLException se) {
            Log.db.error("DB error", se);
            throw new DBException(WIRELESS_DB, se);
        } catch (Exception e) {
            Log.db.error("err", e);
            throw new SystemErrorException(e, "System error: ", e.getMessage());
        }
    }


    @Override
    public NbiNameDomainTotalResponse getSsids(int skip, int count, Properties params, UserDetails role) {
        // TODO: реализовать
        return new NbiNameDomainTotalResponse(NbiResponse.localized(ErrorCode.NOT_IMPLEMENTED));
    }

    @Override
    public NbiNameDomainTotalResponse getTotal(Properties params, UserDetails role) {
        // TODO: реализовать
        return new NbiNameDomainTotalResponse(NbiResponse.localized(ErrorCode.NOT_IMPLEMENTED));
    }
}
