/*
 * Reads and edits a tree of EMS objects stored in two tables: a tree table whose rows point to
 * their parent through pid, and a property table of name/value rows attached to objects by pid.
 * Domains live on NODE rows as Domain properties, and most lookups either climb pid links toward
 * the top to find the nearest non-empty domain or walk down through child rows. Methods without a
 * Connection parameter get one from emsPool and give it back in finally or through
 * try-with-resources; methods that take a Connection let several helper queries share the caller's
 * connection. Node creation turns auto-commit off before its inserts and commits once the tree row
 * and its Domain property are both written. SQL failures are logged and rethrown as DBException,
 * and other unexpected failures as SystemErrorException.
 */
package org.cyberix.radius.nbi.storage;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.time.StopWatch;
import org.cyberix.radius.nbi.auth.UserDetails;
import org.cyberix.radius.nbi.commander.domain.DomainAwareStorage;
import org.cyberix.radius.nbi.commander.ems.RemoveTreeObjectsCmd;
import org.cyberix.radius.nbi.db.ConnectionPool;
import org.cyberix.radius.nbi.exception.DBException;
import org.cyberix.radius.nbi.exception.CyberixException;
import org.cyberix.radius.nbi.exception.SystemErrorException;
import org.cyberix.radius.nbi.logger.Log;
import org.cyberix.radius.nbi.object.CyberixPair;
import org.cyberix.radius.nbi.object.ErrorCode;
import org.cyberix.radius.nbi.object.TreeElement;
import org.cyberix.radius.nbi.object.domain.DomainR;
import org.cyberix.radius.nbi.object.ems.AccessParamEnum;
import org.cyberix.radius.nbi.object.ems.EmsObjType;
import org.cyberix.radius.nbi.object.ott.EsrOtt;
import org.cyberix.radius.nbi.object.request.INbiRequest;
import org.cyberix.radius.nbi.object.request.NbiKeyArray;
import org.cyberix.radius.nbi.object.request.NbiRequestImpl;
import org.cyberix.radius.nbi.object.response.NbiNas;
import org.cyberix.radius.nbi.object.response.NbiResponse;
import org.cyberix.radius.nbi.object.response.apList.NbiNodeObject;
import org.cyberix.radius.nbi.object.response.apList.NbiTreeObj;
import org.cyberix.radius.nbi.object.statistics.NasDomainStatistics;
import org.cyberix.radius.nbi.service.Northbound;
import org.cyberix.radius.nbi.tools.CommonUtils;
import org.cyberix.radius.nbi.tools.DomainUtils;
import org.cyberix.radius.nbi.tools.RequestInfo;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Component;

@Component
@Lazy
public class EmsTreeStorage extends CyberixStorage implements DomainAwareStorage {
    /**
     * Table names are concatenated straight into the SQL text below, so they must match the schema
     * names exactly.
     */
    public static final String CYBERIX_OBJ_PROP_TABLE = "CYBERIX_OBJ_PROP";
    public static final String CYBERIX_MAIN_TREE_TABLE = "CYBERIX_MAIN_TREE";
    public static final String WEP_TYPE = "WEP";
    public static final String WOP_TYPE = "WOP";
    /**
     * etype value of node rows; getNodeTree embeds it as a literal, and editNode and deleteNode
     * pass it to getId to limit the lookup to nodes.
     */
    public static final String NODE_TYPE = "NODE";
    public static final String IP_TYPE = "STR_IP_ADDR";

    /**
     * Property ename under which a node's domain is stored; used both to find a node by domain and
     * to list what uses a domain.
     */
    public static final String DOMAIN_PROP = "Domain";
    /**
     * Property ename holding a device address; fillEmsNameFromTree joins on it.
     */
    public static final String IP_ADDRESS_PROP = "IpAddress";

    /**
     * Finds objects that have a given property value; the query has no ordering or limit, so
     * callers that read a single row get whichever row the database returns first.
     */
    private static final String SEARCH_PID_BY_PARAM = "select pid from " + CYBERIX_OBJ_PROP_TABLE + " where ename=? and evalue=?";

    /**
     * Adds a tree row under a parent pid; the id is generated by the database and read back
     * through generated keys in addNewNode.
     */
    private static final String INSERT_NODE = "insert " + CYBERIX_MAIN_TREE_TABLE +
            " (pid, etype, ename) values (?, ?, ?)";
    /**
     * Every property row written with this statement is marked visible (evisible=1), and its id is
     * left to the database.
     */
    private static final String INSERT_NODE_PROP = "insert " + CYBERIX_OBJ_PROP_TABLE +
            " (pid, ename, elabel, etype, evalue, evisible) values (?, ?, ?, ?, ?, 1)";

    private static final String SELECT_NODE_BY_PROP = "select pid from " + CYBERIX_OBJ_PROP_TABLE + " where ename=? and evalue=?";

    /**
     * Parent id of one tree row, used for each step of the climb in getDomainOfNode.
     */
    private static final String PARENT_SQL = String.format("select %s from %s where %s=? limit 1",
            CYBERIX_MAIN_TREE.pid, CYBERIX_MAIN_TREE_TABLE, CYBERIX_MAIN_TREE.id);
    /**
     * Reads parent id and type together, so getDomainByTreeObjId can decide whether to look for a
     * Domain property before stepping up.
     */
    private static final String PID_TYPE_BY_ID = String.format("SELECT %s, %s from %s where %s=?",
            CYBERIX_MAIN_TREE.pid, CYBERIX_MAIN_TREE.etype, CYBERIX_MAIN_TREE_TABLE, CYBERIX_MAIN_TREE.id);
    /**
     * Only a non-NULL, non-empty value counts as a domain, so a node stored with an empty Domain
     * property falls through to its parent in getDomainOfNode.
     */
    private static final String DOMAIN_SQL = String.format("select %s from %s where %s=? and %s=? and (%s is not NULL and %s<>'') limit 1",
            CYBERIX_OBJ_PROP.evalue, CYBERIX_OBJ_PROP_TABLE, CYBERIX_OBJ_PROP.pid, CYBERIX_OBJ_PROP.ename,
            CYBERIX_OBJ_PROP.evalue, CYBERIX_OBJ_PROP.evalue);
    /**
     * Maps one property value back to the object that carries it, as the first step of
     * getDomainOfObject.
     */
    private static final String OBJ_SQL = String.format("select %s from %s where %s=? and %s=? limit 1",
            CYBERIX_OBJ_PROP.pid, CYBERIX_OBJ_PROP_TABLE, CYBERIX_OBJ_PROP.ename, CYBERIX_OBJ_PROP.evalue);
    private static final String PROP_SQL = String.format("select %s from %s where %s=? and %s=? limit 1",
            CYBERIX_OBJ_PROP.evalue, CYBERIX_OBJ_PROP_TABLE, CYBERIX_OBJ_PROP.pid, CYBERIX_OBJ_PROP.ename);
    /**
     * Property value by name and object id; parameters come in name-then-id order, the reverse of
     * PROP_SQL.
     */
    private static final String PROP_BY_PID = String.format("SELECT %s from %s where %s=? and %s=?",
            CYBERIX_OBJ_PROP.evalue, CYBERIX_OBJ_PROP_TABLE, CYBERIX_OBJ_PROP.ename, CYBERIX_OBJ_PROP.pid);

    /**
     * Direct children of one tree row only; deeper levels are reached by getObjListForNode calling
     * itself.
     */
    private static final String NODE_LIST = String.format("select %s, %s, %s from %s where %s=?",
            CYBERIX_MAIN_TREE.id, CYBERIX_MAIN_TREE.etype, CYBERIX_MAIN_TREE.esubtype, CYBERIX_MAIN_TREE_TABLE, CYBERIX_MAIN_TREE.pid);
    private static final String EDIT_NODE_NAME = String.format("update %s SET %s=? WHERE %s=?",
            CYBERIX_MAIN_TREE_TABLE, CYBERIX_OBJ_PROP.ename, CYBERIX_OBJ_PROP.id);
    /**
     * Rows are matched by name and restricted to NODE type.
     */
    private static final String DELETE_NODE = "delete from CYBERIX_MAIN_TREE where etype = 'NODE' and ename = ?";

    /**
     * etype is matched with LIKE, so binding '%' matches any type; getId relies on this when no
     * type is given.
     */
    private static final String ID_BY_NAME_SQL = String.format("select %s from %s where %s=? and %s like ? limit 1",
            CYBERIX_MAIN_TREE.id, CYBERIX_MAIN_TREE_TABLE, CYBERIX_MAIN_TREE.ename, CYBERIX_MAIN_TREE.etype);
    /**
     * Name and parent id of one row, the single step used by the climb in isDomainNameUsed.
     */
    private static final String SELECT_OBJ_NAME = "select ename, pid from " + CYBERIX_MAIN_TREE_TABLE + " where id=?";

    /**
     * Both joins carry filters in WHERE, so only ESR children that have OttMode equal to
     * ServiceProvider and a non-NULL IpAddress come back, each with its subtype and address.
     */
    private static final String ESR_OTT_SQL = "SELECT t.id, t.esubtype, i.evalue FROM CYBERIX_MAIN_TREE AS t " +
            "LEFT JOIN CYBERIX_OBJ_PROP AS m ON t.id=m.pid AND m.ename='OttMode' " +
            "LEFT JOIN CYBERIX_OBJ_PROP AS i ON t.id=i.pid AND i.ename='IpAddress' " +
            "WHERE t.pid = ? AND t.etype='ESR' AND m.evalue='ServiceProvider' AND i.evalue IS NOT NULL";

    /**
     * Read once per ESR so that getEsrOttAtNode can leave out devices marked out of service.
     */
    private static final String OUT_OF_SERVICE_SQL = "SELECT evalue FROM CYBERIX_OBJ_PROP WHERE pid=? AND ename='OutOfService' ";

    /**
     * Looks up ESR rows by IpAddress alone, with no OttMode or OutOfService condition.
     */
    private static final String ESR_OTT_IP_SQL = "SELECT t.id, t.esubtype FROM CYBERIX_MAIN_TREE AS t " +
            "LEFT JOIN CYBERIX_OBJ_PROP AS i ON t.id=i.pid AND i.ename='IpAddress' " +
            "WHERE t.etype='ESR' AND i.evalue = ?";

    /**
     * Connection pool for the EMS database; each public method without a Connection parameter
     * takes one from it and gives it back before returning.
     */
    private final ConnectionPool emsPool;

    @Autowired
    public EmsTreeStorage(@Qualifier("emsPool") ConnectionPool emsPool) {
        this.emsPool = emsPool;
    }

    @Override
    public void deleteDomainDependencies(String domain) throws CyberixException {
        // The domain is passed as the single key of the removal request.
        final NbiKeyArray nbiKeyArray = new NbiKeyArray();
        nbiKeyArray.setKey(new String[]{domain});

        final INbiRequest request = new NbiRequestImpl();
        request.setParam(INbiRequest.NbiRequestKey.KEYS, nbiKeyArray);

        // The removal is delegated to RemoveTreeObjectsCmd through the Northbound dispatcher; the
        // command's response is not returned but only passed to the inherited checkResponse.
        checkResponse(Northbound.getInstance().handle(RemoveTreeObjectsCmd.class, request, true));
    }

    @Override
    public List<String> isDomainNameUsed(String domain) throws CyberixException {
        final ConnectionPool cp = emsPool;
        Connection con = null;
        final List<String> nodeList = new ArrayList<>();
        try {
            con = cp.getConnection();
            try (final Statement statement = con.createStatement()) {
                // The domain condition comes from DomainUtils.getDomainClause and is formatted
                // into the SQL text rather than bound, which is why a plain Statement is used
                // here.
                String objPropSql = String.format("SELECT DISTINCT(pid) FROM %s WHERE %s = '%s' AND %s",
                        CYBERIX_OBJ_PROP_TABLE, CYBERIX_OBJ_PROP.ename, DOMAIN_PROP,
                        DomainUtils.getDomainClause(null, CYBERIX_OBJ_PROP.evalue.name(), Collections.singleton(domain)));
                try (final ResultSet rs = statement.executeQuery(objPropSql)) {
                    while (rs.next()) {
                        final StringBuilder devName = new StringBuilder();
                        int pid = rs.getInt(1);
                        // walk up to the tree root, building a dotted path of node names
                        for (;;) {
                            // Each step calls getObjNameAndPid, which takes its own pooled
                            // connection, so a path of depth d costs d extra connection checkouts
                            // while con is still held.
                            final CyberixPair<String, Integer> pair = getObjNameAndPid(pid);
                            // The loop stops before prepending the name of the row whose pid is 0
                            // or less, so the top-level ancestor's name never appears in the path.
                            // Example: X(id 1, pid 0) > A(id 5, pid 1) > B(id 9, pid 5), starting
                            // at 9, gives B, then A.B, then stops at X and records A.B.
                            if (pair.getParamTwo() <= 0) {
                                // skip paths lying below an already collected node
                                boolean subpath = false;
                                final String path = devName.toString();
                                for (final String s : nodeList) {
                                    // The '.' check keeps A from hiding AB.C. Only paths already
                                    // in nodeList are compared, so a deeper path found before its
                                    // ancestor stays in the list.
                                    if (path.startsWith(s) && path.length() > s.length() && path.charAt(s.length()) == '.') {
                                        subpath = true;
                                        break;
                                    }
                                }
                                if (!subpath) {
                                    nodeList.add(path);
                                }
                                break;
                            }
                            // Names are prepended, so the finished path reads from the top
                            // downward.
                            devName.insert(0, pair.getParamOne() + (devName.length() > 0 ? "." : ""));
                            pid = pair.getParamTwo();
                        }
                    }
                }
            }
        } catch (final SQLException e) {
            throw new DBException(cp.getName(), e);
        } finally {
            // Runs even if getConnection failed, in which case con is still null.
            cp.returnConnection(con);
        }

        final List<String> result = new ArrayList<>();
        // Each collected path becomes one human-readable message entry.
        for (final String s : nodeList) {
            result.add("EMS Node '" + s + "'");
        }
        return result;
    }

    /**
     * Builds the NODE hierarchy as a tree of NasDomainStatistics, starting from an element created
     * with id 1 and adding, depth first, every NODE row whose pid equals an element's tree id.
     * Only ids are filled in here; fillDomains can add domains to the elements afterwards.
     */
    public TreeElement<NasDomainStatistics> getNodeTree() throws CyberixException {
        Connection conn = null;
        PreparedStatement statement = null;
        // One prepared statement, with the parent id as its only parameter, is reused at every
        // level of the recursion.
        final String sql = String.format("SELECT %s FROM %s WHERE %s='%s' AND %s=?",
                CYBERIX_MAIN_TREE.id, CYBERIX_MAIN_TREE_TABLE,
                CYBERIX_MAIN_TREE.etype, NODE_TYPE, CYBERIX_MAIN_TREE.pid);
        Log.db.debug("query: '%s'", sql);
        final StopWatch watch = new StopWatch();
        watch.start();
        try {
            conn = emsPool.getConnection();
            statement = conn.prepareStatement(sql);
            // Returns from inside try; the finally block still stops the watch and releases the
            // statement and connection.
            return fillNode(statement, new NasDomainStatistics(1));
        } catch (final SQLException se) {
            Log.db.error("Failed to get data from " + CYBERIX_OBJ_PROP_TABLE + " table", se);
            throw new DBException("cyberix_ems", se, "Failed to get data from " + CYBERIX_OBJ_PROP_TABLE + " table");
        } catch (final Exception ex) {
            Log.l.error("System error while read data from " + CYBERIX_OBJ_PROP_TABLE, ex);
            throw new SystemErrorException(ex, "System error while read data from " + CYBERIX_OBJ_PROP_TABLE);
        } finally {
            watch.stop();
            Log.db.debug("Finish in %s", watch.toString());
            closeSql(statement);
            emsPool.returnConnection(conn);
        }
    }

    /**
     * Loads the children of parent and recurses into each one. Child ids are copied into
     * leafOffices and the result set is closed before recursing, because executing the shared
     * statement again for a child would invalidate rows that were still being read. A parent with
     * no NODE children becomes a leaf.
     */
    private TreeElement<NasDomainStatistics> fillNode(final PreparedStatement statement, final NasDomainStatistics parent) throws SQLException {
        final TreeElement<NasDomainStatistics> element = new TreeElement<>(parent);
        final List<NasDomainStatistics> leafOffices = new ArrayList<>();
        // The parameter is rebound on every call because the statement is shared across recursion
        // levels.
        statement.setInt(1, parent.getEmsTreeId());
        try(final ResultSet resultSet = statement.executeQuery()) {
            while(resultSet.next()) {
                final Integer id = resultSet.getInt(1);
                final NasDomainStatistics currentOffice = new NasDomainStatistics(id);
                leafOffices.add(currentOffice);
            }
        }
        for(final NasDomainStatistics office : leafOffices) {
            element.addLeaf(fillNode(statement, office));
        }
        return element;
    }

    /**
     * Sets each element's domain from its Domain property rows, running one query per element with
     * a single prepared statement. Elements that have no Domain row get null.
     */
    public void fillDomains(final Collection<NasDomainStatistics> nodes) throws CyberixException {
        Connection conn = null;
        PreparedStatement statement = null;
        final String sql = String.format("SELECT %s,%s FROM %s WHERE %s=? AND %s='%s'",
                CYBERIX_OBJ_PROP.evalue, CYBERIX_OBJ_PROP.etype, CYBERIX_OBJ_PROP_TABLE,
                CYBERIX_OBJ_PROP.pid, CYBERIX_OBJ_PROP.ename, DOMAIN_PROP);
        Log.db.debug("query: '%s'", sql);
        final StopWatch watch = new StopWatch();
        watch.start();
        try {
            conn = emsPool.getConnection();
            statement = conn.prepareStatement(sql);
            for(final NasDomainStatistics office : nodes) {
                statement.setInt(1, office.getEmsTreeId());
                try (final ResultSet resultSet = statement.executeQuery()) {
                    String domain = null;
                    // Rows are read in order until one has etype DOMAIN; that row's value is kept
                    // and later rows are ignored. Without such a row, the last row's value wins.
                    // Example: (a, STRING), (b, DOMAIN), (c, DOMAIN) gives b, and (a, X), (b, Y)
                    // also gives b.
                    boolean wasDomainType = false;
                    while (resultSet.next()) {
                        if (!wasDomainType) {
                            final String type = resultSet.getString(2);
                            if (type.equals("DOMAIN")) {
                                wasDomainType = true;
                            }
                            domain = resultSet.getString(1);
                            if (resultSet.wasNull()) {
                                domain = null;
                            }
                        }
                    }
                    // Set even when null, so a domain already on the element is overwritten.
                    office.setDomain(domain);
                }
            }
        } catch (final SQLException se) {
            Log.db.error("Failed to get data from " + CYBERIX_OBJ_PROP_TABLE + " table", se);
            throw new DBException("cyberix_ems", se, "Failed to get data from " + CYBERIX_OBJ_PROP_TABLE + " table");
        } catch (final Exception ex) {
            Log.l.error("System error while read data from " + CYBERIX_OBJ_PROP_TABLE, ex);
            throw new SystemErrorException(ex, "System error while read data from " + CYBERIX_OBJ_PROP_TABLE);
        } finally {
            watch.stop();
            Log.db.debug("Finish in %s", watch.toString());
            closeSql(statement);
            emsPool.returnConnection(conn);
        }
    }

    /**
     * For each NAS, finds tree objects whose IpAddress property equals the NAS IP and copies the
     * tree row's name into emsName. If several objects share the IP, the last row returned wins;
     * with no match, emsName is left unchanged.
     */
    public void fillEmsNameFromTree(final List<NbiNas> nasList) throws CyberixException {
        Connection conn = null;
        PreparedStatement statement = null;
        // The WHERE conditions on b make the LEFT JOIN behave like an inner join, so only tree
        // rows with a matching IpAddress property come back.
        final String sql = String.format("SELECT a.%s FROM %s a LEFT JOIN %s b ON a.%s=b.%s WHERE b.%s='%s' AND b.%s = ?",
                CYBERIX_MAIN_TREE.ename, CYBERIX_MAIN_TREE_TABLE, CYBERIX_OBJ_PROP_TABLE,
                CYBERIX_MAIN_TREE.id, CYBERIX_OBJ_PROP.pid,
                CYBERIX_OBJ_PROP.ename, IP_ADDRESS_PROP, CYBERIX_OBJ_PROP.evalue);
        final StopWatch watch = new StopWatch();
        watch.start();
        try {
            conn = emsPool.getConnection();
            statement = conn.prepareStatement(sql);
            for (final NbiNas nas : nasList) {
                statement.setString(1, nas.getIp());
                try (final ResultSet resultSet = statement.executeQuery()) {
                    while (resultSet.next()) {
                        final String name = resultSet.getString(1);
                        nas.setEmsName(name);
                    }
                }
            }
        } catch (final SQLException se) {
            Log.db.error("Failed to get data from " + CYBERIX_OBJ_PROP_TABLE + " table", se);
            throw new DBException("cyberix_ems", se, "Failed to get data from " + CYBERIX_MAIN_TREE_TABLE + " table");
        } catch (final Exception ex) {
            Log.l.error("System error while read data from " + CYBERIX_OBJ_PROP_TABLE, ex);
            throw new SystemErrorException(ex, "System error while read data from " + CYBERIX_MAIN_TREE_TABLE);
        } finally {
            watch.stop();
            Log.db.debug("Finish in %s", watch.toString());
            closeSql(statement);
            emsPool.returnConnection(conn);
        }
    }

    /**
     * Returns the id of an object whose Domain property equals domain, or -1 when there is none;
     * with several matches, the first row returned is used. Works on the caller's connection and
     * leaves it open.
     */
    private int getNodeByDomain(final Connection conn, final String domain) throws CyberixException {
        final StopWatch watch = new StopWatch();
        watch.start();
        setSqlInfo(conn, SEARCH_PID_BY_PARAM);
        try (final PreparedStatement ps = conn.prepareStatement(SEARCH_PID_BY_PARAM)) {
            ps.setString(1, DOMAIN_PROP);
            ps.setString(2, domain);
            try (final ResultSet rs = ps.executeQuery()) {
                if (rs.next()) {
                    return rs.getInt(1);
                }
            }
            return -1;
        } catch (SQLException se) {
            Log.db.error("SQL error while search node by domain", se);
            throw new DBException("cyberix_ems", se, "SQL error while search node by domain");
        } catch (Exception ex) {
            Log.l.error("System error while search node by domain", ex);
            throw new SystemErrorException(ex, "System error while search node by domain");
        } finally {
            watch.stop();
            Log.db.debug(() -> "Finish in " + watch.toString());
        }
    }

    /**
     * Creates one NODE row under the node that owns parentNodeDomain, or at the top level (pid 0)
     * when that domain is empty, and gives the new row a Domain property. Fails if newNodeDomain
     * is already used by some object or if the parent domain is not found.
     */
    private int addNewNode(Connection conn, AutoSetAutoCommit autoCommit, AutoRollback autoRollback,
                           final String parentNodeDomain, final String newNodeName,
                           final String newNodeDomain) throws CyberixException, SQLException {
        // Uniqueness is checked only for a non-empty domain, so any number of nodes can be created
        // without a domain.
        if (StringUtils.isNotEmpty(newNodeDomain)) {
            try (final PreparedStatement ps = conn.prepareStatement(SEARCH_PID_BY_PARAM)) {
                ps.setString(1, DOMAIN_PROP);
                ps.setString(2, newNodeDomain);
                try (final ResultSet rs = ps.executeQuery()) {
                    if (rs.next()) {
                        throw CyberixException.localized(ErrorCode.NODE_WITH_DOMAIN_ALREADY_EXISTS, newNodeDomain);
                    }
                }
            }
        }
        int parentNode;
        if (StringUtils.isEmpty(parentNodeDomain)) {
            parentNode = 0;
        } else {
            parentNode = getNodeByDomain(conn, parentNodeDomain);
        }
        // Only the -1 from getNodeByDomain reaches this check; the top-level value 0 passes.
        if (parentNode < 0) {
            throw CyberixException.localized(ErrorCode.NODE_BY_DOMAIN_NOT_FOUND, parentNodeDomain);
        }
        int node = 0;
        // Auto-commit is switched off only after the read-only checks, so the tree row and the
        // property row below are written in one transaction that ends at autoRollback.commit().
        autoCommit.setAutoCommit(false);
        try (final PreparedStatement ps = conn.prepareStatement(INSERT_NODE, Statement.RETURN_GENERATED_KEYS)) {
            ps.setInt(1, parentNode);
            ps.setString(2, EmsObjType.NODE.name());
            ps.setString(3, newNodeName);
            ps.executeUpdate();
            try (final ResultSet rs = ps.getGeneratedKeys()) {
                if (rs.next()) {
                    node = rs.getInt(1);
                }
            }
        }
        // A missing generated key leaves node at 0, and that is rejected before any property row
        // can refer to it.
        if(node <= 0) {
            throw CyberixException.localized(ErrorCode.SYSTEM_ERROR, "No new node ID found");
        }
        try (final PreparedStatement ps = conn.prepareStatement(INSERT_NODE_PROP)) {
            ps.setInt(1, node);
            ps.setString(2, AccessParamEnum.Domain.name());
            ps.setString(3, AccessParamEnum.Domain.getName());
            ps.setString(4, AccessParamEnum.Domain.getType().name());
            // A null domain is stored as an empty string, so every node created here has a Domain
            // row; DOMAIN_SQL and getObjListForNode treat that empty value as no domain.
            ps.setString(5, newNodeDomain != null ? newNodeDomain : "");
            ps.executeUpdate();
        }
        autoRollback.commit();
        return node;
    }

    /**
     * Creates, in map order, a node for every domain level in domainList that has no node yet,
     * naming each node after its own segment. Returns the id of the last node created, or -1 when
     * every level already existed. Example with all.lan.node2 from getNameParentDomains: node2 at
     * the top level, then lan under node2, then all under lan.
     */
    public int createNodeForNewDomain(Connection conn, AutoSetAutoCommit autoCommit, AutoRollback autoRollback,
                                       Map<String, String> domainList) throws CyberixException, SQLException {
        int index = -1;

        for (Map.Entry<String, String> domainName : domainList.entrySet()) {
            // The parent domain is the full name minus its leading segment and dot. Example: key
            // lan.node2 with value lan gives .node2, then node2; key node2 with value node2 gives
            // an empty string, which addNewNode treats as the top level.
            String parentDomainName = domainName.getKey().substring(domainName.getValue().length());
            if (parentDomainName.startsWith(".")) {
                parentDomainName = parentDomainName.replaceFirst("\\.", "");
            }

            if (getNodeByDomain(conn, domainName.getKey()) < 0) {
                // The segment may already be in use as a node name, so getFreeNodeName adds a
                // numeric suffix when needed.
                String currentName = getFreeNodeName(domainName.getValue(), conn);
                // addNewNode calls autoRollback.commit() after each node, not once for the whole
                // chain.
                index = addNewNode(conn, autoCommit, autoRollback, parentDomainName, currentName, domainName.getKey());
            }
        }

        return index;
    }

    /**
     * Разделяет переданное полное имя домена на несколько имён вложенных доменов вида all.lan.node2 набор
     * [node2, lan.node2, all.lan.node2]
     * @param fullName - полное имя домена
     * @return набор с полными именами доменов
     * @throws CyberixException
     */
    public Map<String, String> getNameParentDomains(String fullName) throws CyberixException {
        // LinkedHashMap keeps insertion order, top level first, which createNodeForNewDomain needs
        // so that each parent is created before its children.
        Map<String, String> domains = new LinkedHashMap<>();

        if (StringUtils.isBlank(fullName)) {
            throw CyberixException.localized(ErrorCode.INCORRECT_DOMAIN, fullName);
        }

        // Segments are reversed so that index 0 is the rightmost, top-level segment. Example:
        // all.lan.node2 becomes [node2, lan, all].
        String[] subDomains = fullName.split("\\.");
        ArrayUtils.reverse(subDomains);

        for (int i = 0; i < subDomains.length; i++) {
            String name;
            if (i == 0) {
                name = subDomains[i];
            } else {
                StringBuilder parentDomainName = new StringBuilder();
                // Joins segments i down to 0 with dots, which restores the original left-to-right
                // order. Example: i=1 gives lan.node2, and i=2 gives all.lan.node2.
                for (int j = i; j >= 0; j--) {
                    parentDomainName.append(subDomains[j]);
                    if (j > 0) {
                        parentDomainName.append(".");
                    }
                }
                name = parentDomainName.toString();
            }

            // The key is the full domain of this level and the value is its own segment:
            // node2→node2, lan.node2→lan, all.lan.node2→all.
            domains.put(name, subDomains[i]);
        }

        return domains;
    }

    /**
     * Creates either a single node under an existing parent domain or, with isCreateDomain, a
     * chain of nodes for every missing level of newNodeDomain. The connection and both transaction
     * helpers are try-with-resources, so they are closed in reverse order however the method
     * exits.
     */
    public int createNode(final String parentNodeDomain, final String newNodeName,
                           final String newNodeDomain, boolean isCreateDomain) throws CyberixException {
        final StopWatch watch = new StopWatch();
        watch.start();
        try (Connection conn = emsPool.getConnection();
             final AutoSetAutoCommit autoCommit = new AutoSetAutoCommit(conn);
             final AutoRollback autoRollback = new AutoRollback(conn)) {

            if (isCreateDomain) {
                Map<String, String> domainList = getNameParentDomains(newNodeDomain);
                int nodeIndex = createNodeForNewDomain(conn, autoCommit, autoRollback, domainList);
                // -1 means every level already had a node, and that case is reported as the domain
                // already existing.
                if (nodeIndex >= 0) {
                    return nodeIndex;
                } else {
                    throw CyberixException.localized(ErrorCode.NODE_WITH_DOMAIN_ALREADY_EXISTS, newNodeDomain);
                }
            } else {
                // Only this path checks the caller's name; in the domain path, names come from the
                // domain segments through getFreeNodeName.
                validateNewNodeName(newNodeName, conn);
                return addNewNode(conn, autoCommit, autoRollback, parentNodeDomain, newNodeName, newNodeDomain);
            }
        } catch (CyberixException ee) {
            throw ee;
        } catch (SQLException se) {
            Log.db.error("SQL error while creation node", se);
            throw new DBException("cyberix_ems", se, "SQL error while creation node");
        } catch (Exception ex) {
            Log.l.error("System error while creation node", ex);
            throw new SystemErrorException(ex, "System error while creation node");
        } finally {
            watch.stop();
            Log.db.debug("Finish in %s", watch.toString());
        }
    }

    /**
     * Returns, for each value in order, the id of one object that has that property value. Values
     * with no match are only logged, so the result can be shorter than values and positions do not
     * line up. A null or empty collection returns an empty list without touching the database.
     */
    public Collection<Integer> getNodeByProp(final String prop, final Collection<String> values) throws CyberixException {
        final ArrayList<Integer> nodes = new ArrayList<>();
        if (values == null || values.isEmpty()) {
            return nodes;
        }
        Connection conn = null;
        PreparedStatement statement = null;
        final StopWatch watch = new StopWatch();
        watch.start();
        try {
            conn = emsPool.getConnection();
            setSqlInfo(conn, SELECT_NODE_BY_PROP);
            statement = conn.prepareStatement(SELECT_NODE_BY_PROP);
            for(final String value : values) {
                // Both parameters are rebound on each pass because the prepared statement is
                // reused for every value.
                statement.setString(1, prop);
                statement.setString(2, value);
                final ResultSet rs = statement.executeQuery();
                try {
                    if (rs.next()) {
                        nodes.add(rs.getInt(1));
                    } else {
                        Log.db.debug("No object found by %s '%s'", prop, value);
                    }
                } finally {
                    rs.close();
                }
            }
        } catch (SQLException se) {
            Log.db.error("SQL error while select node", se);
            throw new DBException("cyberix_ems", se, "SQL error while select node");
        } catch (Exception ex) {
            Log.l.error("System error while select node", ex);
            throw new SystemErrorException(ex, "System error while select node");
        } finally {
            watch.stop();
            Log.db.debug("Finish in %s", watch.toString());
            closeSql(statement);
            emsPool.returnConnection(conn);
        }
        return nodes;
    }

    /**
     * Returns the pid of childNode using the caller's connection. A missing row throws
     * PARENT_OBJECT_NOT_FOUND, while a top-level row returns its stored pid, which is 0 for rows
     * created by addNewNode.
     */
    public int getParent(final int childNode, final Connection conn) throws CyberixException {
        ResultSet rs = null;
        PreparedStatement statement = null;
        try {
            setSqlInfo(conn, PARENT_SQL);
            statement = conn.prepareStatement(PARENT_SQL);
            statement.setInt(1, childNode);
            rs = statement.executeQuery();
            if(!rs.next()) {
                throw CyberixException.localized(ErrorCode.PARENT_OBJECT_NOT_FOUND, childNode);
            }
            return rs.getInt(1);
        } catch (SQLException se) {
            Log.db.error("SQL error while get parent node", se);
            throw new DBException("cyberix_ems", se, "SQL error while get parent node");
        } catch (CyberixException ee) {
            throw ee;
        } catch (Exception ex) {
            Log.l.error("System error while get parent node", ex);
            throw new SystemErrorException(ex, "System error while get parent node");
        } finally {
            closeSql(statement, rs);
        }
    }

    /**
     * Returns the node's own non-empty Domain value or, with recursive set, the nearest one found
     * by climbing parents one getParent call at a time. Without recursive, a node lacking a domain
     * throws NODE_DOMAIN_NOT_FOUND; with it, the climb ends only when a domain is found or
     * getParent throws.
     */
    public String getDomainOfNode(final int node, final boolean recursive, final Connection conn) throws CyberixException {
        ResultSet rs = null;
        PreparedStatement statement = null;
        try {
            setSqlInfo(conn, DOMAIN_SQL);
            statement = conn.prepareStatement(DOMAIN_SQL);
            statement.setInt(1, node);
            statement.setString(2, AccessParamEnum.Domain.name());
            rs = statement.executeQuery();
            if(rs.next()) {
                return rs.getString(1);
            }
            if(!recursive) {
                throw CyberixException.localized(ErrorCode.NODE_DOMAIN_NOT_FOUND, node);
            }
            // Recursion depth equals the distance to the nearest ancestor that has a domain.
            return getDomainOfNode(getParent(node, conn), true, conn);
        } catch (SQLException se) {
            Log.db.error("SQL error while creation node", se);
            throw new DBException("cyberix_ems", se, "SQL error while delete node");
        } catch (CyberixException ee) {
            throw ee;
        } catch (Exception ex) {
            Log.l.error("System error while delete node", ex);
            throw new SystemErrorException(ex, "System error while delete node");
        } finally {
            closeSql(statement, rs);
        }
    }

    /**
     * Finds one object whose property prop equals value and returns the domain of that object or
     * of its nearest ancestor; if no such object exists, TREE_OBJECT_NOT_FOUND is thrown.
     */
    public String getDomainOfObject(final String prop, final String value) throws CyberixException {
        Connection conn = null;
        ResultSet rs = null;
        PreparedStatement statement = null;
        try {
            conn = emsPool.getConnection();
            setSqlInfo(conn, OBJ_SQL);
            statement = conn.prepareStatement(OBJ_SQL);
            statement.setString(1, prop);
            statement.setString(2, value);
            rs = statement.executeQuery();
            if(rs.next()) {
                return getDomainOfNode(rs.getInt(1), true, conn);
            }
            throw CyberixException.localized(ErrorCode.TREE_OBJECT_NOT_FOUND, prop, value);
        } catch (SQLException se) {
            Log.db.error("SQL error while creation node", se);
            throw new DBException("cyberix_ems", se, "SQL error while delete node");
        } catch (CyberixException ee) {
            throw ee;
        } catch (Exception ex) {
            Log.l.error("System error while delete node", ex);
            throw new SystemErrorException(ex, "System error while delete node");
        } finally {
            closeSql(statement, rs);
            emsPool.returnConnection(conn);
        }
    }

    /**
     * Returns the objects under the node whose Domain equals parentNodeDomain, as built by
     * getObjListForNode, or an empty list when no object has that domain.
     */
    public Collection<NbiTreeObj> getTreeObjectList(final String parentNodeDomain) throws CyberixException {
        Connection conn = null;
        PreparedStatement statement = null;
        ResultSet rs = null;
        final StopWatch watch = new StopWatch();
        watch.start();
        try {
            conn = emsPool.getConnection();
            setSqlInfo(conn, SEARCH_PID_BY_PARAM);
            statement = conn.prepareStatement(SEARCH_PID_BY_PARAM);
            statement.setString(1, AccessParamEnum.Domain.name());
            statement.setString(2, parentNodeDomain);
            rs = statement.executeQuery();
            if(rs.next()) {
                final int node = rs.getInt(1);
                // The lookup statement is closed before the recursive listing opens more
                // statements on the same connection; the second close in finally acts on objects
                // that are already closed, which JDBC defines as having no effect.
                closeSql(statement, rs);
                return getObjListForNode(node, parentNodeDomain, conn);
            }
            return new ArrayList<>();
        } catch (SQLException se) {
            Log.db.error("SQL error while creation node", se);
            throw new DBException("cyberix_ems", se, "SQL error while creation node");
        } catch (CyberixException ee) {
            throw ee;
        } catch (Exception ex) {
            Log.l.error("System error while creation node", ex);
            throw new SystemErrorException(ex, "System error while creation node");
        } finally {
            watch.stop();
            Log.db.debug("Finish in %s", watch.toString());
            closeSql(statement, rs);
            emsPool.returnConnection(conn);
        }
    }

    /**
     * Returns the value of one property of a tree object, or null when the row is absent. A stored
     * NULL also comes back as null, so callers cannot tell the two cases apart.
     */
    public String getObjectProp(final int pid, final String prop, final Connection conn) throws CyberixException {
        PreparedStatement statement = null;
        ResultSet rs = null;
        try {
            setSqlInfo(conn, PROP_SQL);
            statement = conn.prepareStatement(PROP_SQL);
            statement.setInt(1, pid);
            statement.setString(2, prop);
            rs = statement.executeQuery();
            if(!rs.next()) {
                return null;
            }
            return rs.getString(1);
        } catch (SQLException se) {
            Log.db.error("SQL error while creation node", se);
            throw new DBException("cyberix_ems", se, "SQL error while delete node");
        } catch (Exception ex) {
            Log.l.error("System error while delete node", ex);
            throw new SystemErrorException(ex, "System error while delete node");
        } finally {
            closeSql(statement, rs);
        }
    }

    /**
     * Lists the children of pid. A NODE child with a non-empty Domain is returned as one entry and
     * not descended into, while a NODE child with no domain is replaced by its own flattened child
     * list. Any other object gets parentDomain plus its IpAddress and MacAddress values, each read
     * with a separate query.
     */
    public Collection<NbiTreeObj> getObjListForNode(final int pid, final String parentDomain, final Connection conn) throws CyberixException {
        PreparedStatement statement = null;
        ResultSet rs = null;
        final ArrayList<NbiTreeObj> list = new ArrayList<>();
        try {
            setSqlInfo(conn, NODE_LIST);
            statement = conn.prepareStatement(NODE_LIST);
            statement.setInt(1, pid);
            rs = statement.executeQuery();
            while(rs.next()) {
                final int id = rs.getInt(1);
                final String type = rs.getString(2);
                final String stype = rs.getString(3);
                final NbiTreeObj obj = new NbiTreeObj(type, stype, id);
                if("NODE".equals(type)) {
                    final String domain = getObjectProp(id, AccessParamEnum.Domain.name(), conn);
                    if(domain != null && !domain.isEmpty()) {
                        obj.setDomain(domain);
                        list.add(obj);
                    } else {
                        // The same parentDomain string is passed down unchanged through every
                        // level of domain-less nodes.
                        list.addAll(getObjListForNode(id, parentDomain, conn));
                    }
                } else {
                    obj.setDomain(parentDomain);
                    obj.setIp(getObjectProp(id, AccessParamEnum.IpAddress.name(), conn));
                    obj.setMac(getObjectProp(id, AccessParamEnum.MacAddress.name(), conn));
                    list.add(obj);
                }
            }
        } catch (SQLException se) {
            Log.db.error("SQL error while select object list", se);
            throw new DBException("cyberix_ems", se, "SQL error while select object list");
        } catch (CyberixException ee) {
            throw ee;
        } catch (Exception ex) {
            Log.l.error("System error while select object list", ex);
            throw new SystemErrorException(ex, "System error while select object list");
        } finally {
            closeSql(statement, rs);
        }
        return list;
    }

    /**
     * Renames the NODE called name after checking that the current user's role may act on its
     * domain and that newNodeName is valid and not used by any object. Localized failures are
     * returned as an error NbiResponse instead of being thrown, and a failed domain check returns
     * the checker's own response.
     */
    public NbiResponse editNode(final String name, final String newNodeName) throws CyberixException {
        PreparedStatement statement = null;
        Connection conn = null;
        final StopWatch watch = new StopWatch();
        watch.start();
        try {
            final UserDetails role = RequestInfo.getCurrent().getUserDetails();
            conn = emsPool.getConnection();
            // The lookup limits etype to NODE; the domain is then taken from the node itself or
            // from its nearest ancestor.
            final int id = getId(name, NODE_TYPE, conn);
            final String domain = getDomainOfNode(id, true, conn);
            final DomainR check = DomainUtils.checkDomainR(domain, role, false, true);
            if(check.getResponse().getCode() != ErrorCode.SUCCESS.getCode()) {
                return check.getResponse();
            }
            validateNewNodeName(newNodeName, conn);
            setSqlInfo(conn, EDIT_NODE_NAME);
            try {
                statement = conn.prepareStatement(EDIT_NODE_NAME);
                statement.setString(1, newNodeName);
                // The update targets the row by id, so only the node resolved above is renamed.
                statement.setInt(2, id);
                statement.executeUpdate();
            } finally {
                closeSql(statement);
            }
        } catch (CyberixException ee) {
            return new NbiResponse(ee);
        } catch (SQLException se) {
            Log.db.error("SQL error while edition node", se);
            throw new DBException("cyberix_ems", se, "SQL error while edition node");
        } catch (Exception ex) {
            Log.l.error("System error while creation node", ex);
            throw new SystemErrorException(ex, "System error while edition node");
        } finally {
            watch.stop();
            Log.db.debug("Finish in %s", watch.toString());
            if(conn != null) {
                // Called on every path where a connection was obtained, before the connection goes
                // back to the pool.
                setAutoCommit(conn);
                emsPool.returnConnection(conn);
            }
        }
        return new NbiResponse();
    }

    /**
     * Removes NODE rows named name once the user's role passes the check for the node's domain.
     * The connection is closed by try-with-resources instead of being passed to returnConnection.
     */
    public NbiResponse deleteNode(final String name, final String newNodeName) throws CyberixException {
        try (Connection conn = emsPool.getConnection()) {
            final UserDetails role = RequestInfo.getCurrent().getUserDetails();
            final int id = getId(name, NODE_TYPE, conn);
            final String domain = getDomainOfNode(id, true, conn);
            final DomainR check = DomainUtils.checkDomainR(domain, role, false, true);
            if(check.getResponse().getCode() != ErrorCode.SUCCESS.getCode()) {
                return check.getResponse();
            }
            try (PreparedStatement ps = conn.prepareStatement(DELETE_NODE)) {
                // Rows are matched by name and type, not by the id that was checked above.
                ps.setString(1, name);
                ps.executeUpdate();
            }
        } catch (CyberixException ee) {
            return new NbiResponse(ee);
        } catch (SQLException se) {
            Log.db.error("SQL error while edition node", se);
            throw new DBException("cyberix_ems", se, "SQL error while edition node");
        } catch (Exception ex) {
            Log.l.error("System error while creation node", ex);
            throw new SystemErrorException(ex, "System error while edition node");
        }
        return new NbiResponse();
    }

    /**
     * Returns the id of one tree row with this name and, when type is given, this etype; a null
     * type matches any etype. No match throws TREE_OBJECT_NOT_FOUND.
     */
    public int getId(final String name, final String type, final Connection conn) throws CyberixException {
        ResultSet rs = null;
        PreparedStatement statement = null;
        try {
            setSqlInfo(conn, ID_BY_NAME_SQL);
            statement = conn.prepareStatement(ID_BY_NAME_SQL);
            statement.setString(1, name);
            // A null type binds '%', which LIKE matches against every etype; a given type goes
            // through CommonUtils.escapeLike first.
            statement.setString(2, type == null ? "%" : CommonUtils.escapeLike(type));
            rs = statement.executeQuery();
            if(rs.next()) {
                return rs.getInt(1);
            }
            throw CyberixException.localized(ErrorCode.TREE_OBJECT_NOT_FOUND, "name", name);
        } catch (SQLException se) {
            Log.db.error("SQL error while get node id", se);
            throw new DBException("cyberix_ems", se, "SQL error while get node id");
        } catch (CyberixException ee) {
            throw ee;
        } catch (Exception ex) {
            Log.l.error("System error while get node id", ex);
            throw new SystemErrorException(ex, "System error while get node id");
        } finally {
            closeSql(statement, rs);
        }
    }

    /**
     * Rejects names with forbidden characters, then rejects names already used by a tree row of
     * any type. Existence is tested by calling getId with a null type and treating its exception
     * as absence.
     */
    private void validateNewNodeName(final String newNodeName, final Connection conn) throws CyberixException {
        if(!validateNodeTreeObjName(newNodeName)) {
            throw CyberixException.localized(ErrorCode.NODE_NAME_INCORRECT, "name", newNodeName);
        }
        boolean exist = true;
        try {
            getId(newNodeName, null, conn);
        } catch(CyberixException ee) {
            exist = false;
        }
        if(exist) {
            throw CyberixException.localized(ErrorCode.OBJECT_WITH_NAME_ALREADY_EXISTS, newNodeName);
        }
    }

    /**
     * Returns newNodeName if it is free, otherwise the first free name of the form newNodeName_1,
     * newNodeName_2 and so on. Example: with node2 and node2_1 taken, the result is node2_2.
     */
    private String getFreeNodeName(String newNodeName, Connection conn) throws CyberixException {
        if(!validateNodeTreeObjName(newNodeName)) {
            throw CyberixException.localized(ErrorCode.NODE_NAME_INCORRECT, "name", newNodeName);
        }
        // append "_N" suffixes until an unused name is found
        int index = 0;
        while (true) {
            try {
                String name = index == 0 ? newNodeName : newNodeName + "_" + index;
                validateNewNodeName(name, conn);
                // Length is checked only after a candidate is found free, so a free name longer
                // than 64 characters ends the search with NODE_NAME_INCORRECT instead of trying
                // further suffixes.
                if (name.length() > 64) {
                    break;
                }
                return name;
            } catch (CyberixException e) {
                index++;
            }
        }
        throw CyberixException.localized(ErrorCode.NODE_NAME_INCORRECT, "name", newNodeName);
    }

    /**
     * Rejects backslash, percent, double quote, single quote and backtick; any other character,
     * including '.' and spaces, is allowed.
     */
    private boolean validateNodeTreeObjName(final String str) {
        return !str.contains("\\") && !str.contains("%") && !str.contains("\"") && !str.contains("'") && !str.contains("`");
    }

    /**
     * Returns the name and parent id of one tree row using a separately borrowed connection; a
     * missing id throws TREE_OBJECT_NOT_FOUND. isDomainNameUsed calls it once per step of its
     * climb.
     */
    public CyberixPair<String, Integer> getObjNameAndPid(final int id) throws CyberixException {
        Connection conn = null;
        ResultSet rs = null;
        PreparedStatement statement = null;
        try {
            conn = emsPool.getConnection();
            setSqlInfo(conn, SELECT_OBJ_NAME);
            statement = conn.prepareStatement(SELECT_OBJ_NAME);
            statement.setInt(1, id);
            rs = statement.executeQuery();
            if(!rs.next()) {
                throw CyberixException.localized(ErrorCode.TREE_OBJECT_NOT_FOUND, "id", id);
            }
            return new CyberixPair<>(rs.getString(1), rs.getInt(2));
        } catch (SQLException se) {
            Log.db.error("SQL error while get node name", se);
            throw new DBException("cyberix_ems", se, "SQL error while get node name");
        } catch (CyberixException ee) {
            throw ee;
        } catch (Exception ex) {
            Log.l.error("System error while get node name", ex);
            throw new SystemErrorException(ex, "System error while get node name");
        } finally {
            closeSql(statement, rs);
            emsPool.returnConnection(conn);
        }
    }


    /**
     * Collects ESR objects directly under pid that run in ServiceProvider mode and have an IP,
     * keeping only those whose OutOfService property exists and reads as false. An ESR with no
     * OutOfService row is left out.
     */
    private ArrayList<EsrOtt> getEsrOttAtNode(Connection conn, int pid) throws CyberixException {

        StopWatch watch = new StopWatch();
        watch.start();
        try (PreparedStatement statement = createStatementWithParameter(conn, ESR_OTT_SQL, pid);
             ResultSet rs = statement.executeQuery()) {
            final ArrayList<EsrOtt> list = new ArrayList<>();
            while(rs.next()) {
                EsrOtt esr = new EsrOtt(rs.getInt(1), rs.getString(2), rs.getString(3));
                // A second statement is opened for each ESR while the outer result set is still
                // being read on the same connection.
                try (PreparedStatement pstat = createStatementWithParameter(conn, OUT_OF_SERVICE_SQL, esr.getId());
                     ResultSet outOfServiceResult = pstat.executeQuery();){
                    // getBoolean returns false for SQL NULL, so an OutOfService row with a NULL
                    // value counts as in service.
                    if(outOfServiceResult.next() && !outOfServiceResult.getBoolean(1)) {
                        list.add(esr);
                    }
                } catch (SQLException se) {
                    Log.db.error("SQL error while search node by domain. OutOfService checking", se);
                    throw new DBException("cyberix_ems", se, "SQL error while search node by domain. OutOfService checking");
                }
            }
            return list;
        } catch (SQLException se) {
            Log.db.error("SQL error while search node by domain", se);
            throw new DBException("cyberix_ems", se, "SQL error while search node by domain");
        } catch (Exception ex) {
            Log.l.error("System error while search node by domain", ex);
            throw new SystemErrorException(ex, "System error while search node by domain");
        } finally {
            watch.stop();
            Log.db.debug("Finish in %s", watch.toString());
        }
    }

    /**
     * Prepares statementSql and binds param as its first parameter; the caller owns the statement
     * and must close it, which the try-with-resources blocks above do.
     */
    private PreparedStatement createStatementWithParameter(Connection conn, String statementSql, int param) throws SQLException {
        PreparedStatement statement = conn.prepareStatement(statementSql);
        statement.setInt(1, param);
        return statement;
    }

    /**
     * Returns the first ESR whose IpAddress property equals ip, built with the given ip, or null
     * when there is none. Unlike getEsrOttAtDomain, OttMode and OutOfService are not checked.
     */
    public EsrOtt getEsrOtt(final String ip) throws CyberixException {
        Connection conn = null;
        PreparedStatement statement = null;
        ResultSet rs = null;
        final StopWatch watch = new StopWatch();
        watch.start();
        try {
            conn = emsPool.getConnection();
            setSqlInfo(conn, ESR_OTT_IP_SQL);
            statement = conn.prepareStatement(ESR_OTT_IP_SQL);
            statement.setString(1, ip);
            rs = statement.executeQuery();
            if(!rs.next()) {
                return null;
            }
            return new EsrOtt(rs.getInt(1), rs.getString(2), ip);
        } catch (SQLException se) {
            Log.db.error("SQL error while search node by domain", se);
            throw new DBException("cyberix_ems", se, "SQL error while search node by domain");
        } catch (Exception ex) {
            Log.l.error("System error while search node by domain", ex);
            throw new SystemErrorException(ex, "System error while search node by domain");
        } finally {
            watch.stop();
            Log.db.debug("Finish in %s", watch.toString());
            closeSql(statement, rs);
            emsPool.returnConnection(conn);
        }

    }


    /**
     * Finds the node that owns domain and returns the in-service ServiceProvider ESRs directly
     * under it.
     */
    public ArrayList<EsrOtt> getEsrOttAtDomain(final String domain) throws CyberixException {
        Connection conn = null;
        final StopWatch watch = new StopWatch();
        watch.start();
        try {
            conn = emsPool.getConnection();
            int pid = getNodeByDomain(conn, domain);
            // Both -1 (no node) and 0 count as not found, so a domain can never resolve to the
            // top-level parent id.
            if(pid <= 0) {
                throw CyberixException.localized(ErrorCode.NODE_BY_DOMAIN_NOT_FOUND, domain);
            }

            return getEsrOttAtNode(conn, pid);


        } catch (final CyberixException ee) {
            throw ee;
        } catch (final Exception ex) {
            Log.l.error("System error while creation node", ex);
            throw new SystemErrorException(ex, "System error while creation node");
        } finally {
            watch.stop();
            Log.db.debug("Finish in %s", watch.toString());
            emsPool.returnConnection(conn);
        }
    }




    /**
     * Returns the first object whose Domain property equals domain, labelled NODE_TYPE without
     * reading its etype, or null when there is none. Any exception, localized or not, is wrapped
     * as SystemErrorException.
     */
    public NbiNodeObject getNodeByDomainName(final String domain) throws CyberixException{
        try (Connection conn = emsPool.getConnection()) {
            try (PreparedStatement statement = conn.prepareStatement(SEARCH_PID_BY_PARAM)) {
                statement.setString(1, AccessParamEnum.Domain.name());
                statement.setString(2, domain);
                try (ResultSet rs = statement.executeQuery()) {
                    if (rs.next()) {
                        int id = rs.getInt(1);
                        return new NbiNodeObject(id, NODE_TYPE, domain);
                    }
                    return null;
                }
            }
        } catch (Exception ex) {

            throw new SystemErrorException(ex, "Unknown system error");

        }
    }

    /**
     * Returns all ids that match either a tree-table column (findInCyberixMainTree) or a property
     * name/value pair, in the order the database returns them; an empty list means no match.
     */
    public List<Integer> getObjectIdsByParam(final String paramName, final String paramValue, boolean findInCyberixMainTree)
            throws CyberixException {
        List<Integer> result = new ArrayList<>();
        try (Connection connection = emsPool.getConnection()) {
            if (findInCyberixMainTree) {
                // The column name is checked against the CYBERIX_MAIN_TREE constants before it is
                // formatted into SQL, and only the value is bound. Example: ' ETYPE ' resolves to
                // etype.
                final CYBERIX_MAIN_TREE column = findMainTreeColumn(paramName);
                if (column == null) {
                    // This localized error is not caught by the SQLException handler below, so it
                    // reaches the caller as thrown.
                    throw CyberixException.localized(ErrorCode.SYSTEM_ERROR,
                            "Unknown " + CYBERIX_MAIN_TREE_TABLE + " column: " + paramName);
                }
                String sqlSearch = String.format("SELECT %s from %s where %s=?", CYBERIX_MAIN_TREE.id, CYBERIX_MAIN_TREE_TABLE,
                        column.name());
                setSqlInfo(connection, sqlSearch);
                try (PreparedStatement ps = connection.prepareStatement(sqlSearch)) {
                    ps.setString(1, paramValue);
                    try (ResultSet rs = ps.executeQuery()) {
                        while (rs.next()) {
                            result.add(rs.getInt(1));
                        }
                    }
                }
            } else {
                try (PreparedStatement ps = connection.prepareStatement(SEARCH_PID_BY_PARAM)) {
                    setSqlInfo(connection, SEARCH_PID_BY_PARAM);
                    ps.setString(1, paramName);
                    ps.setString(2, paramValue);
                    try (ResultSet rs = ps.executeQuery()) {
                        while (rs.next()) {
                            result.add(rs.getInt(1));
                        }
                    }
                }
            }
        } catch (SQLException ex) {
            Log.db.error("Failed to get data from " + (findInCyberixMainTree ? CYBERIX_MAIN_TREE_TABLE : CYBERIX_OBJ_PROP_TABLE) +
                    " table; paramName=" + paramName + ", paramValue=" + paramValue, ex);
            throw new DBException(emsPool.getName(), ex, "Failed to get data from " + (findInCyberixMainTree ? CYBERIX_MAIN_TREE_TABLE : CYBERIX_OBJ_PROP_TABLE) +
                    " table; paramName=" + paramName + ", paramValue=" + paramValue);
        }
        return result;
    }

    /**
     * Matching trims the input and ignores case; a null or unknown name gives null.
     */
    private static CYBERIX_MAIN_TREE findMainTreeColumn(final String name) {
        if (name == null) {
            return null;
        }
        for (final CYBERIX_MAIN_TREE column : CYBERIX_MAIN_TREE.values()) {
            if (column.name().equalsIgnoreCase(name.trim())) {
                return column;
            }
        }
        return null;
    }

    /**
     * Climbs from object id toward the top and returns the first non-empty Domain value held by a
     * NODE on the way, starting with the object itself. Returns null if the climb reaches pid 0 or
     * a missing row without finding one. Example: ESR 42 (pid 7) under NODE 7 (pid 0, Domain lan)
     * gives lan on the second pass.
     */
    public String getDomainByTreeObjId(Integer id) throws CyberixException {
        // pid starts equal to id, so an id of 0 skips the loop and returns null.
        int pid = id;
        String type = "";
        String domain = "";
        try(Connection connection = emsPool.getConnection();
            PreparedStatement statementMainTree = connection.prepareStatement(PID_TYPE_BY_ID);
            PreparedStatement statementDomain = connection.prepareStatement(PROP_BY_PID)) {
            // climb towards the root until a node with a non-empty domain is found
            while (pid != 0) {
                // id holds the row being visited and moves to its parent at the end of each pass;
                // pid only decides when the loop ends.
                statementMainTree.setInt(1, id);
                try (ResultSet rs = statementMainTree.executeQuery()) {
                    if (rs.next()) {
                        pid = rs.getInt(1);
                        type = rs.getString(2);
                    } else break;
                }
                // Only NODE rows are asked for a Domain; rows of other types just pass the climb
                // upward.
                if (EmsObjType.NODE.toString().equals(type)) {
                    statementDomain.setString(1, AccessParamEnum.Domain.name());
                    statementDomain.setInt(2, id);
                    try (ResultSet rs = statementDomain.executeQuery()) {
                        // domain is not reset between passes, but a non-empty value would already
                        // have returned, so any value carried over is null or empty.
                        if (rs.next()) domain = rs.getString(1);
                    }
                }
                if (domain != null && !domain.isEmpty())
                    return domain;
                id = pid;
            }
        } catch (SQLException ex) {
            Log.db.error("Failed to get data while get domain by tree object id; id=" + id + ", pid=" + pid, ex);
            throw new DBException(emsPool.getName(), ex, "Failed to get data while get domain by tree object id");
        }
        return null;
    }

    /**
     * Column names of the tree table. name() is formatted into SQL, so the constants must match
     * the real column names, and findMainTreeColumn accepts only these.
     */
    public enum CYBERIX_MAIN_TREE {
        id,
        pid,
        etype,
        ename,
        esubtype,
        eversion,
    }

    /**
     * Column names of the property table, used the same way when building SQL strings.
     */
    public enum CYBERIX_OBJ_PROP {
        id,
        pid,
        ename,
        elabel,
        etype,
        evalue,
        edescr,
        evisible,
    }
}
