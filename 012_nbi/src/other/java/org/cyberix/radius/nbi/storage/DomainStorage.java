/*
 * Stores and queries the domain tree held in DOMAINS and DOMAIN_PARAMS, and the role bindings held
 * in PARAMS, over connections from emsPool. Each domain points at its parent through parentId, and
 * the root has parentId 0. Subtree queries count a row as a descendant when its fullName ends in
 * '.' plus the ancestor's fullName. Loaded domains get their parameters attached, and a missing or
 * unrecognised domain_type is taken from the nearest ancestor with a non-blank one, or else
 * 'both'. Trees are built by recursing one level per query, and each write to a domain and its
 * parameters shares one transaction.
 */
package org.cyberix.radius.nbi.storage;

import com.google.common.collect.Sets;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.cyberix.radius.nbi.auth.UserDetails;
import org.cyberix.radius.nbi.commander.domain.DomainAwareStorage;
import org.cyberix.radius.nbi.db.ConnectionPool;
import org.cyberix.radius.nbi.db.dsl.DSL;
import org.cyberix.radius.nbi.exception.DBException;
import org.cyberix.radius.nbi.exception.CyberixException;
import org.cyberix.radius.nbi.exception.SystemErrorException;
import org.cyberix.radius.nbi.logger.Log;
import org.cyberix.radius.nbi.object.Domain;
import org.cyberix.radius.nbi.object.DomainProperty;
import org.cyberix.radius.nbi.object.DomainType;
import org.cyberix.radius.nbi.object.ErrorCode;
import org.cyberix.radius.nbi.object.TreeElement;
import org.cyberix.radius.nbi.object.domain.DomainWithEntityProfile;
import org.cyberix.radius.nbi.object.response.NbiDomainFlat;
import org.cyberix.radius.nbi.object.response.NbiResponse;
import org.cyberix.radius.nbi.object.response.domains.NbiDomain2;
import org.cyberix.radius.nbi.service.http.NbiHttpSender;
import org.cyberix.radius.nbi.tools.CommonUtils;
import org.cyberix.radius.nbi.tools.DomainUtils;
import org.cyberix.radius.nbi.tools.RequestInfo;
import org.cyberix.radius.nbi.tools.queryBuilder.PreparedValueConsumer;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Component;

@Component
@Lazy
public class DomainStorage extends CyberixStorage implements DomainAwareStorage {

    /**
     * getDomainsHash answers with this when CHANGE_COUNTERS holds no DOMAINS row.
     */
    public static final int NO_DB_HASH = -1;
    public static final int NO_REQUEST_HASH = -2;
    private static final String PARAMS_TABLE = "PARAMS";
    private static final String DOMAINS_TABLE = "DOMAINS";
    private static final String DOMAIN_PARAMS_TABLE = "DOMAIN_PARAMS";
    private static final String CYBERIX_USERS_TABLE = "CYBERIX_USERS_TABLE";
    private static final String ROLES_TABLE = "ROLES_TABLE";
    /**
     * Reads the counter stored for DOMAINS in CHANGE_COUNTERS. getDomainsHash exposes it as the
     * domains hash.
     */
    private static final String CHANGED_SQL = "select counter from CHANGE_COUNTERS where table_name='DOMAINS'";
    /**
     * Public methods take a connection for each call and close it. Private helpers receive the
     * caller's connection, so they run inside its transaction.
     */
    private final ConnectionPool emsPool;
    /**
     * Only deleteDomainDependencies uses it, to request the removal of roles left with no domain
     * binding.
     */
    @Autowired
    protected NbiHttpSender httpSender;
    /**
     * Lazily cached root domain name. It stays null after a failed load, so the next
     * getRootDomainName call tries again.
     */
    private String root;

    @Autowired
    public DomainStorage(@Qualifier("emsPool") ConnectionPool emsPool) {
        this.emsPool = emsPool;
    }

    @Override
    public void deleteDomainDependencies(final String domain) throws CyberixException {
        try (final Connection conn = emsPool.getConnection()) {
            conn.setAutoCommit(false);
            try (final PreparedStatement deleteStat = conn.prepareStatement(
                    "DELETE FROM " + PARAMS_TABLE + " WHERE " + PARAMS.param1.name() + " LIKE ?");
                 final PreparedStatement insertStat = conn.prepareStatement("INSERT INTO " + PARAMS_TABLE + " ("
                         + PARAMS.param1.name() + ", " + PARAMS.param2.name() + ", " + PARAMS.value.name()
                         + ") VALUES (?, ?, ?)")
            ) {
                // Maps each role that has a binding matching the domain to all values stored under
                // that role's param1, whatever their param2.
                final Map<String, Set<String>> entry = checkDomainNameUsed(domain, conn);

                // Example for 'a.r': bindings {'a.r', 'y.a.r', 'c.r'} shrink to {'c.r'}, and
                // {'a.r'} alone shrinks to nothing. Requiring '.' before the name stops 'ca.r'
                // from matching.
                entry.forEach((roleName, domains) -> domains.removeIf(d -> (d.equals(domain) || d.endsWith("." + domain))));
                final List<String> rolesToClear = entry.keySet().stream()
                        .filter(f -> !entry.get(f).isEmpty())
                        .collect(Collectors.toList());
                // The batched deletes run before the inserts, so each kept role's rows are cleared
                // and then written afresh. escapeLike is applied because the role name becomes
                // part of a LIKE pattern.
                for (final String role : rolesToClear) {
                    setParamsToStatement(deleteStat, "Role:" + CommonUtils.escapeLike(role));
                    deleteStat.addBatch();
                }
                deleteStat.executeBatch();

                // Keys restart at domain_for_role_0 for each role and follow the hash set's
                // iteration order, so a remaining binding may get a different index than it had
                // before.
                for (final String role : rolesToClear) {
                    int index = 0;
                    for (final String domainForRole : entry.get(role)) {
                        setParamsToStatement(insertStat, "Role:" + role, "domain_for_role_" + index, domainForRole);
                        insertStat.addBatch();
                        index++;
                    }

                }
                insertStat.executeBatch();

                // Because the commit comes before the HTTP call, a failed request does not undo
                // the binding changes.
                conn.commit();

                final String[] rolesToDelete = entry.keySet().stream()
                        .filter(f -> entry.get(f).isEmpty())
                        .toArray(String[]::new);
                if (rolesToDelete.length > 0) {
                    // Every emptied role is sent in one request, as the array under roleName.
                    final Map<String, String[]> params = new HashMap<String, String[]>() {
                        {
                            put("roleName", rolesToDelete);
                        }
                    };
                    httpSender.sendPost("removeRoleWithUsers", params);
                }

            } catch (final SQLException sqlError) {
                // Undoes the batched deletes and inserts, then lets the outer catch turn the error
                // into a DBException.
                dbRollback(conn);
                throw sqlError;
            } finally {
                setAutoCommit(conn);
            }
        } catch (final SQLException e) {
            throw new DBException(emsPool.getName(), e);
        }
    }

    @Override
    public List<String> isDomainNameUsed(final String domain) throws CyberixException {
        final List<String> result = new ArrayList<>();
        try (final Connection conn = emsPool.getConnection()) {
            for (final Map.Entry<String, Set<String>> entry : checkDomainNameUsed(domain, conn).entrySet()) {
                final String role = entry.getKey();
                final Set<String> domains = entry.getValue();
                // Uses the same subtree test as deleteDomainDependencies; here only the outcome
                // for each role is reported.
                domains.removeIf(d -> (d.equals(domain) || d.endsWith("." + domain)));
                if (domains.isEmpty()) {
                    findRoleUsers(role, conn).forEach(user -> result.add("EMS user '" + user + "'"));
                    result.add("EMS Role '" + role + "'");
                } else {
                    result.add("All bindings to the '" + domain + "' and its subdomains will be deleted for the EMS Role '" + role + "'");
                }
            }
        } catch (final SQLException e) {
            throw new DBException(emsPool.getName(), e);
        }
        return result;
    }

    /**
     * Builds the role-to-bindings map in two passes on the caller's connection. The first pass
     * finds the roles with a domain_for_role_ row whose value satisfies
     * DomainUtils.getDomainClause for this domain. The second collects every value stored under
     * each such role. SQLExceptions become a DBException named after emsPool.
     */
    private Map<String, Set<String>> checkDomainNameUsed(final String domain, final Connection connection) throws CyberixException {
        final Map<String, Set<String>> result = new HashMap<>();
        try (final Statement statement = connection.createStatement()) {
            final String domainClause = DomainUtils.getDomainClause(null, PARAMS.value.name(),
                    Collections.singleton(domain));
            // The escaped underscores make '_' literal in LIKE, so only param2 keys beginning with
            // 'domain_for_role_' are considered.
            final String sql = new StringBuilder().append("SELECT ")
                    .append(PARAMS.param1.name())
                    .append(" FROM ")
                    .append(PARAMS_TABLE)
                    .append(" WHERE ")
                    .append(PARAMS.param2.name())
                    .append(" LIKE 'domain\\_for\\_role\\_%' AND ")
                    .append(domainClause)
                    .toString();
            try (final ResultSet rs = statement.executeQuery(sql)) {
                while (rs.next()) {
                    String roleName = rs.getString(1);
                    // param1 is 'Role:' plus the name, and replace removes every 'Role:'
                    // occurrence. A role found through several bindings collapses into one key.
                    roleName = roleName.replace("Role:", "");
                    result.put(roleName, Sets.newHashSet());
                }
            }
        } catch (final SQLException e) {
            throw new DBException(emsPool.getName(), e);
        }

        try (final PreparedStatement statement = connection.prepareStatement(new StringBuilder().append("SELECT ")
                .append(PARAMS.value.name())
                .append(" FROM ")
                .append(PARAMS_TABLE)
                .append(" WHERE ")
                .append(PARAMS.param1.name())
                .append(" LIKE ?")
                .toString())) {
            for (final Map.Entry<String, Set<String>> entry : result.entrySet()) {
                // escapeLike is used because the lookup is a LIKE against 'Role:' plus the name.
                statement.setString(1, "Role:" + CommonUtils.escapeLike(entry.getKey()));
                try (final ResultSet rs = statement.executeQuery()) {
                    while (rs.next()) {
                        entry.getValue().add(rs.getString(1));
                    }
                }
            }
        } catch (final SQLException e) {
            throw new DBException(emsPool.getName(), e);
        }
        return result;
    }

    /**
     * Returns the distinct user names whose upolicy references the ROLES_TABLE row with this
     * role_name. An unknown role yields an empty set.
     */
    private Set<String> findRoleUsers(String role, Connection connection) throws CyberixException {
        Set<String> result = Sets.newHashSet();
        String userSql = "SELECT u.uname from " + CYBERIX_USERS_TABLE +
                " u left join " + ROLES_TABLE + " r on u.upolicy = r.id where r.role_name=?";
        try (PreparedStatement statement = connection.prepareStatement(userSql)) {
            statement.setString(1, role);
            try (ResultSet urs = statement.executeQuery()) {
                while (urs.next()) {
                    result.add(urs.getString(1));
                }
            }
        } catch (SQLException e) {
            throw new DBException(emsPool.getName(), e);
        }
        return result;
    }

    /**
     * Looks up a child of parentId by exact name, loading its parameters with type inheritance. A
     * blank name fails with INCORRECT_DOMAIN before any connection is taken.
     */
    public Domain checkDomainByParentID(final String domainName, int parentId) throws CyberixException {
        if (StringUtils.isBlank(domainName)) {
            throw new CyberixException(ErrorCode.INCORRECT_DOMAIN, ErrorCode.INCORRECT_DOMAIN.getMsg(RequestInfo.getCurrent().getLocale()));
        }
        // Every failure, including DBException and other CyberixExceptions, is rethrown as
        // SystemErrorException. An unknown name gives null.
        try (final Connection connection = emsPool.getConnection()) {
            return findDomain(domainName, parentId, connection);
        } catch (final Exception ex) {
            throw new SystemErrorException(ex, "Unknown system error");
        }
    }

    @Deprecated
    public Domain checkDomainByPathMD5(String domainPath) throws CyberixException {
        if (StringUtils.isBlank(domainPath)) {
            throw new CyberixException(ErrorCode.INCORRECT_DOMAIN, ErrorCode.INCORRECT_DOMAIN.getMsg(RequestInfo.getCurrent().getLocale()));
        }
        try (final Connection connection = emsPool.getConnection()) {
            return findDomainByPathMD5(domainPath, connection, true, true);
        } catch (final Exception ex) {
            throw new SystemErrorException(ex, "Unknown system error");
        }
    }

    /**
     * Finds a domain by exact fullName, with its parameters and type inheritance. Blank input
     * fails with INCORRECT_DOMAIN. Any other failure becomes SystemErrorException, and no match
     * returns null.
     */
    public Domain checkDomain(String domainPath) throws CyberixException {
        if (StringUtils.isBlank(domainPath)) {
            throw new CyberixException(ErrorCode.INCORRECT_DOMAIN, ErrorCode.INCORRECT_DOMAIN.getMsg(RequestInfo.getCurrent().getLocale()));
        }
        try (final Connection connection = emsPool.getConnection()) {
            return findDomainByFullName(domainPath, connection, true, true);
        } catch (final Exception ex) {
            throw new SystemErrorException(ex, "Unknown system error");
        }
    }

    /**
     * Returns the child of parentId named exactly domainName, or null. BINARY compares bytes, so
     * names that differ only in case are distinct. The result has no fullName, and its parameters
     * are loaded with inheritance.
     */
    private Domain findDomain(final String domainName, final int parentId, final Connection connection) throws CyberixException {
        final String sql = String.format("SELECT %s,%s,%s FROM %s WHERE BINARY %s=? and %s=?",
                DOMAINS.id, DOMAINS.name, DOMAINS.descr, DOMAINS_TABLE, DOMAINS.name, DOMAINS.parentId);
        try (final PreparedStatement statement = connection.prepareStatement(sql);) {
            statement.setString(1, domainName);
            statement.setInt(2, parentId);
            try (final ResultSet rs = statement.executeQuery();) {
                if (rs.next()) {
                    Domain domain = new Domain(rs.getString(2), rs.getString(3), rs.getInt(1), parentId);
                    fillDomainParams(domain, connection, true);
                    return domain;
                }
            }
        } catch (final SQLException ex) {
            Log.l.error("SQL error", ex);
            throw new DBException("cyberix_ems", ex, "SQL error: ", ex.getMessage());
        }
        return null;
    }

    /**
     * Sets the domain's parameters to the rows stored for its id, with the last row winning for a
     * repeated name. When isParamsInherit is set and the stored domain_type is missing or not a
     * DomainType, the nearest ancestor's non-blank value, or else 'both', takes its place.
     * SQLException becomes DBException, and other failures, including one from the ancestor
     * search, become SystemErrorException.
     */
    private void fillDomainParams(final Domain domain, final Connection connection, final boolean isParamsInherit) throws CyberixException {
        final String sql = String.format("SELECT %s,%s FROM %s WHERE %s=?",
                DOMAIN_PARAMS.param_name, DOMAIN_PARAMS.param_value, DOMAIN_PARAMS_TABLE, DOMAIN_PARAMS.domain_id);
        try (final PreparedStatement statement = connection.prepareStatement(sql);) {
            statement.setInt(1, domain.getId());
            try (final ResultSet rs = statement.executeQuery();) {
                Map<String, String> params = new HashMap<>();
                while (rs.next()) {
                    params.put(rs.getString(1), rs.getString(2));
                }
                if (isParamsInherit) {
                    if (DomainType.getByName(params.get(DomainProperty.domain_type.name())) == null) {

                        // Placeholder carrying the parent's id as both id and parent id, so
                        // getDomainParam starts at the parent rather than at this domain's own,
                        // already rejected, value.
                        final Domain parent = new Domain(domain.getName(), null, domain.getParentId(), domain.getParentId());
                        final String parentType = getDomainParam(parent, DomainProperty.domain_type.name(), true);

                        params.put(DomainProperty.domain_type.name(), parentType != null ? parentType : DomainType.both.name());
                    }
                }
                domain.setParams(params);
            }
        } catch (final SQLException ex) {
            Log.l.error("SQL error", ex);
            throw new DBException("cyberix_ems", ex, "SQL error: ", ex.getMessage());
        } catch (final Exception ex) {
            throw new SystemErrorException(ex, "Unknown system error");
        }
    }

    /**
     * On CyberixException, the error is logged and the cached value, possibly null, is returned.
     */
    public String getRootDomainName() {
        try {
            if (StringUtils.isEmpty(this.root)) {
                this.root = getRootDomain().getName();
            }
        } catch (final CyberixException e) {
            Log.l.error("Error: ", e);
        }
        return this.root;
    }

    /**
     * Loads the domain with parentId 0, plus its parameters with inheritance, and leaves fullName
     * unset. Returns null if no row has parentId 0. If several do, the first row read is used.
     */
    public Domain getRootDomain() throws CyberixException {
        final String sql = String.format("SELECT %s,%s,%s FROM %s WHERE %s=?",
                DOMAINS.id, DOMAINS.name, DOMAINS.descr, DOMAINS_TABLE, DOMAINS.parentId
        );
        try (final Connection connection = emsPool.getConnection();
             final PreparedStatement statement = connection.prepareStatement(sql)) {
            statement.setInt(1, 0);
            try (final ResultSet rs = statement.executeQuery()) {
                if (rs.next()) {
                    Domain domain = new Domain(rs.getString(2), rs.getString(3), rs.getInt(1), 0);
                    fillDomainParams(domain, connection, true);
                    return domain;
                }
            }
        } catch (final SQLException ex) {
            Log.l.error("SQL error", ex);
            throw new DBException("cyberix_ems", ex, "SQL error: ", ex.getMessage());
        } catch (final Exception ex) {
            throw new SystemErrorException(ex, "Unknown system error");
        }
        return null;
    }

    /**
     * Builds the domain's whole subtree by recursing through getSubDomains, with one query per
     * domain plus the parameter loading. The given domain becomes the top element as passed,
     * without its parameters being reloaded. CyberixException passes through unchanged, and
     * anything else becomes SystemErrorException.
     */
    public TreeElement<Domain> getDomainAsTree(final Domain domain) throws CyberixException {
        try (final Connection connection = emsPool.getConnection()) {
            final TreeElement<Domain> result = new TreeElement<>(domain);
            result.setLeafs(getSubDomains(connection, domain.getId()));
            return result;
        } catch (final CyberixException ex) {
            throw ex;
        } catch (final Exception ex) {
            throw new SystemErrorException(ex, "Unknown system error");
        }
    }

    @Deprecated
    public List<NbiDomain2> getFullDomains(final Domain domain, final String parent) throws CyberixException {
        final TreeElement<Domain> rootElement = getDomainAsTree(domain);
        return DomainUtils.getFullDomains(rootElement, parent);
    }

    /**
     * Collects every domain under the given roots, roots included, and fills in missing types.
     * Paging fetches 1000 rows per query until a page comes back empty; 2,500 rows need pages at
     * 0, 1000 and 2000, plus an empty one at 3000.
     */
    public List<NbiDomain2> getEnrichedDomains(final Collection<String> roots) throws CyberixException {
        final LinkedList<NbiDomain2> raw = new LinkedList<>();

        final int count = 1000;
        for (int skip = 0; ; skip += count) {
            final List<NbiDomain2> part = getFullDomains(roots, skip, count);
            if (part.isEmpty()) {
                break;
            }
            raw.addAll(part);
        }
        // Keyed by full name in first-seen order. A later row with the same name replaces the
        // value but keeps the earlier position. The values are the same objects held in raw.
        final LinkedHashMap<String, NbiDomain2> map = raw.stream().collect(LinkedHashMap::new, (m, e) -> m.put(e.getDomain(), e), HashMap::putAll);
        // An untyped domain with no parent name gets 'both'. Otherwise it takes its parent's type,
        // or 'both' when the parent was not loaded or is still untyped, since Optional.map treats
        // a null type as empty. A parent that comes earlier in the map has already been filled, so
        // types carry down in that order.
        for (final NbiDomain2 e : map.values()) {
            if (e.getType() == null) {
                final String parent = DomainUtils.getParentDomain(e.getDomain());
                if (parent == null) {
                    e.setType(DomainType.both.name());
                    continue;
                }
                final String parentType = Optional.ofNullable(map.get(parent)).map(NbiDomain2::getType).orElse(DomainType.both.name());
                e.setType(parentType);
            }
        }
        // raw is returned, so repeated rows stay, and every type set above is visible in it.
        return raw;
    }

    /**
     * Returns one page of the domains under any root: full name, description and domain_type (null
     * when unset), ordered by id and cut with LIMIT skip, count. roots must not be empty, since
     * its conditions form the whole WHERE clause.
     */
    public List<NbiDomain2> getFullDomains(final Collection<String> roots, final int skip, final int count) throws CyberixException {
        final StringBuilder sb = new StringBuilder(FULL_DOMAINS_WHAT);
        final List<String> wheres = new LinkedList<>();
        final List<PreparedValueConsumer> prepared = new LinkedList<>();
        for (final String root : roots) {
            wheres.add(FULL_DOMAINS_WHERE);
            // Consumers are queued in placeholder order: two per root, then skip and count.
            // Example roots ['b.r', 'c.r']: 1 is 'b.r', 2 is '%.' plus the escaped 'b.r', 3 is
            // 'c.r', 4 is '%.' plus the escaped 'c.r', 5 is skip and 6 is count.
            prepared.add((i, ps) -> ps.setString(i, root));
            prepared.add((i, ps) -> ps.setString(i, "%." + CommonUtils.escapeLike(root)));
        }
        sb.append(wheres.stream().collect(Collectors.joining(" OR ", "WHERE ", " ")));
        sb.append(FULL_DOMAINS_TAIL);
        prepared.add((i, ps) -> ps.setInt(i, skip));
        prepared.add((i, ps) -> ps.setInt(i, count));
        try (final Connection connection = emsPool.getConnection();
             final PreparedStatement ps = connection.prepareStatement(sb.toString())) {
            // JDBC placeholders start at 1, hence i + 1.
            for (int i = 0; i < prepared.size(); i++) {
                prepared.get(i).apply(i + 1, ps);
            }
            try (final ResultSet set = ps.executeQuery()) {
                final ArrayList<NbiDomain2> list = new ArrayList<>();
                while (set.next()) {
                    final NbiDomain2 item = new NbiDomain2(set.getString(1), set.getString(2), set.getString(3));
                    list.add(item);
                }
                return list;
            }
        } catch (final SQLException ex) {
            Log.l.error("SQL error", ex);
            throw new DBException("cyberix_ems", ex, "SQL error: ", ex.getMessage());
        }
    }

    /**
     * Builds the subtree under parentId recursively. Each child row becomes a Domain with
     * inherited parameters, and its own children are fetched before the next sibling, so the tree
     * is built depth-first. The parent id is formatted into the SQL with %d. Sibling order is
     * whatever order the query returns, since there is no ORDER BY.
     */
    private List<TreeElement<Domain>> getSubDomains(final Connection connection, final Integer parentId) throws CyberixException {
        final List<TreeElement<Domain>> result = new ArrayList<>();
        try (final Statement statement = connection.createStatement();) {
            final String sql = String.format("SELECT %s,%s,%s FROM %s WHERE %s=%d",
                    DOMAINS.name, DOMAINS.descr, DOMAINS.id, DOMAINS_TABLE, DOMAINS.parentId, parentId);
            try (final ResultSet rs = statement.executeQuery(sql);) {
                while (rs.next()) {
                    Domain domain = new Domain(rs.getString(DOMAINS.name.name()), rs.getString(DOMAINS.descr.name()),
                            rs.getInt(DOMAINS.id.name()), parentId);
                    // With inheritance on, fillDomainParams may open another pooled connection to
                    // search the ancestors.
                    fillDomainParams(domain, connection, true);
                    final List<TreeElement<Domain>> sons = getSubDomains(connection, domain.getId());
                    final TreeElement<Domain> element = new TreeElement<>(domain, sons);
                    result.add(element);
                }
            }
        } catch (final SQLException ex) {
            Log.l.error("SQL error", ex);
            throw new DBException("cyberix_ems", ex, "SQL error: ", ex.getMessage());
        } catch (final Exception ex) {
            Log.l.error("Unknown system error", ex);
            throw new SystemErrorException(ex, "Unknown system error");
        }
        return result;
    }

    /**
     * With neither parentId nor path, returns only the root, and a non-empty path takes precedence
     * over parentId. Otherwise the domain is located, access to it is checked, and its direct
     * children are returned. SQLException becomes WRONG_DB, CyberixException is logged and
     * rethrown, and anything else is wrapped.
     */
    public List<NbiDomainFlat> getDomainsFlat(final Integer parentId, final String path, final UserDetails role) throws CyberixException {
        try (final Connection connection = emsPool.getConnection()) {
            if (parentId == null && StringUtils.isEmpty(path)) {
                final NbiDomainFlat domainFlat = getRootDomainFlat();
                checkAccessRights(domainFlat.getName(), role);
                return Collections.singletonList(domainFlat);
            } else {
                final Domain domain;
                if (StringUtils.isEmpty(path)) {
                    domain = getDomainById(connection, parentId);
                } else {
                    domain = getDomainByPath(connection, path);
                }
                checkAccessRights(domain.getFullName(), role);
                return getSubDomainsFlat(connection, domain);
            }
        } catch (final SQLException ex) {
            Log.db.error(ex);
            throw new CyberixException(ErrorCode.WRONG_DB);
        } catch (final CyberixException exception) {
            Log.db.error(exception);
            throw exception;
        } catch (final Exception e) {
            throw new CyberixException(e);
        }
    }

    /**
     * Superusers skip the check. Everyone else goes through DomainUtils.checkDomainR, and any
     * response code other than SUCCESS is rethrown as a CyberixException carrying that code and
     * the response detail.
     */
    private void checkAccessRights(final String fullName, final UserDetails role) throws CyberixException {
        if (role.isSuperuser()) {
            return;
        }
        final NbiResponse response = DomainUtils.checkDomainR(fullName, role, false, true).getResponse();
        if (ErrorCode.SUCCESS.getCode() != response.getCode()) {
            throw new CyberixException(ErrorCode.getByCode(response.getCode()), response.getDetail());
        }
    }

    /**
     * Root entry for the flat view, always typed 'both' whatever is stored, with any failure
     * wrapped in CyberixException. getRootDomain takes its own connection; the one opened here
     * serves only the children check.
     */
    public NbiDomainFlat getRootDomainFlat() throws CyberixException {
        try (final Connection connection = emsPool.getConnection()) {
            final Domain domain = getRootDomain();
            final boolean children = domainHasChildren(connection, domain);
            final NbiDomainFlat domainFlat = new NbiDomainFlat();
            domainFlat.setChildren(children);
            domainFlat.setId(domain.getId());
            domainFlat.setName(domain.getName());
            domainFlat.setType(DomainType.both.name());
            return domainFlat;
        } catch (final Exception e) {
            throw new CyberixException(e);
        }
    }

    /**
     * LIMIT 1 turns the child query into an existence test. The id is formatted into the SQL text,
     * and an SQLException becomes CyberixException.
     */
    private boolean domainHasChildren(final Connection connection, final Domain domain) throws CyberixException {
        try (final Statement statement = connection.createStatement()) {
            final String sql = String.format("SELECT 1 FROM %s WHERE %s = %s LIMIT 1",
                    DOMAINS_TABLE,
                    DOMAINS.parentId,
                    domain.getId());
            try (final ResultSet set = statement.executeQuery(sql)) {
                if (set.next()) {
                    return true;
                }
            }
        } catch (final SQLException e) {
            throw new CyberixException(e);
        }
        return false;
    }


    /**
     * Resolves a dotted path from the top down. The first segment is matched among domains whose
     * parentId equals the root's parent id, which getRootDomain sets to 0. Each later segment is
     * matched among the previous match's children. Example 'r.x.y': (0,'r') gives 1, (1,'x') gives
     * 5 and (5,'y') gives 9, so domain 9 with parent 5 is returned. A missing segment fails with
     * DOMAIN_NOT_EXISTS.
     */
    private Domain getDomainByPath(final Connection connection, final String path) throws CyberixException, SQLException {
        final String sql = String.format("SELECT %s, %s, %s, %s, %s FROM %s WHERE %s=? AND %s=?",
                DOMAINS.id, DOMAINS.parentId, DOMAINS.name, DOMAINS.descr, DOMAINS.fullName, DOMAINS_TABLE, DOMAINS.parentId, DOMAINS.name);

        try (final PreparedStatement statement = connection.prepareStatement(sql)) {
            int parentId = 0;
            int id = getRootDomain().getParentId();
            final String[] parts = path.split("\\.");
            String name = parts[0];
            String descr = null;
            String fullName = null;
            for (int i = 0; i < parts.length; i++) {
                name = parts[i];
                statement.setInt(1, id);
                statement.setString(2, name);
                try (final ResultSet set = statement.executeQuery()) {
                    if (set.next()) {
                        id = set.getInt(DOMAINS.id.name());
                        parentId = set.getInt(DOMAINS.parentId.name());
                        descr = set.getString(DOMAINS.descr.name());
                        fullName = set.getString(DOMAINS.fullName.name());
                    } else {
                        throw new CyberixException(ErrorCode.DOMAIN_NOT_EXISTS);
                    }
                }
            }
            return new Domain(id, parentId, name, descr, fullName);
        }
    }

    /**
     * Loads a domain by id, including its fullName. No row throws DOMAIN_NOT_EXISTS, so the result
     * is never null.
     */
    private Domain getDomainById(final Connection connection, final Integer id) throws CyberixException, SQLException {
        Domain domain = null;
        try (final Statement statement = connection.createStatement()) {
            final String sql = String.format("SELECT %s, %s, %s, %s, %s FROM %s WHERE %s=%d",
                    DOMAINS.name, DOMAINS.descr, DOMAINS.id, DOMAINS.parentId, DOMAINS.fullName, DOMAINS_TABLE, DOMAINS.id, id);
            try (final ResultSet set = statement.executeQuery(sql)) {
                if (set.next()) {
                    domain = new Domain(set.getInt(DOMAINS.id.name()),
                            set.getInt(DOMAINS.parentId.name()),
                            set.getString(DOMAINS.name.name()),
                            set.getString(DOMAINS.descr.name()),
                            set.getString(DOMAINS.fullName.name()));
                } else {
                    throw new CyberixException(ErrorCode.DOMAIN_NOT_EXISTS);
                }
            }
        }
        return domain;
    }

    /**
     * Lists the direct children of parent, ordered by id, each with a type and a has-children
     * flag. A null parent fails with a bare CyberixException.
     */
    private List<NbiDomainFlat> getSubDomainsFlat(final Connection connection, final Domain parent) throws SQLException, CyberixException {
        if (parent == null) {
            throw new CyberixException();
        }
        try (final Statement statement = connection.createStatement();
             final PreparedStatement hasChildrenStatement = connection.prepareStatement(
                     String.format("SELECT 1 FROM %s WHERE parentId = ? limit 1", DOMAINS_TABLE))
        ) {
            final String sql = String.format("SELECT %s, %s FROM %s WHERE %s = %s ORDER BY %s",
                    DOMAINS.name, DOMAINS.id, DOMAINS_TABLE, DOMAINS.parentId, parent.getId(), DOMAINS.id);
            try (final ResultSet resultSet = statement.executeQuery(sql)) {
                final List<NbiDomainFlat> domains = new ArrayList<>();
                while (resultSet.next()) {
                    final String name = resultSet.getString(1);
                    final int id = resultSet.getInt(2);
                    final Domain domain = new Domain(name, null, id, parent.getId());
                    // The type comes from getDomainParam with inheritance: the child's own
                    // non-blank domain_type, else the nearest ancestor's, else 'both'. It is not
                    // checked against DomainType, and each call borrows a separate pooled
                    // connection.
                    final String parentType = getDomainParam(domain, DomainProperty.domain_type.name(), true);
                    final String type = parentType != null ? parentType : DomainType.both.name();

                    // The prepared child check is reused for every id.
                    hasChildrenStatement.setInt(1, id);
                    final ResultSet set = hasChildrenStatement.executeQuery();
                    boolean children = false;
                    if (set.next()) {
                        children = true;
                    }
                    final NbiDomainFlat simpleDomain = new NbiDomainFlat(id, name, type, children);
                    domains.add(simpleDomain);
                }
                return domains;
            }
        }
    }

    /**
     * Returns the first non-blank value of paramName on the domain or, with searchInherited, on
     * its ancestors, and null when none is found. The climb reads each parent id from DOMAINS and
     * stops at parent id 0 or null. Example: 7, then 3, then 1 (whose parent is 0), with nothing
     * stored, checks 7, 3 and 1 and then returns null.
     */
    public String getDomainParam(final Domain domain, final String paramName, final boolean searchInherited) throws CyberixException {
        String result = null;
        final String domainParentIdQuery = new StringBuilder()
                .append("SELECT ").append(DOMAINS.parentId.name())
                .append(" FROM ").append(DOMAINS_TABLE)
                .append(" WHERE ").append(DOMAINS.id.name()).append("=?")
                .toString();
        final String parameterQuery = new StringBuilder()
                .append("SELECT ").append(DOMAIN_PARAMS.param_value.name())
                .append(" FROM ").append(DOMAIN_PARAMS_TABLE)
                .append(" WHERE ").append(DOMAIN_PARAMS.domain_id.name()).append("=? AND ")
                .append(DOMAIN_PARAMS.param_name.name()).append("=?")
                .toString();
        try (final Connection connection = emsPool.getConnection();
             final PreparedStatement paramStatement = connection.prepareStatement(parameterQuery);
             final PreparedStatement domainStatement = connection.prepareStatement(domainParentIdQuery)
        ) {
            paramStatement.setString(2, paramName);
            Integer domainId = domain.getId();
            Integer parentId = domain.getParentId();
            do {
                paramStatement.setInt(1, domainId);
                try (final ResultSet paramRs = paramStatement.executeQuery()) {
                    if (paramRs.next()) {
                        final String res = paramRs.getString(1);
                        // A blank stored value counts as unset, and the climb continues.
                        if (StringUtils.isNotBlank(res)) {
                            result = res;
                            break;
                        }
                    }
                }
                if (searchInherited) {
                    if (parentId != null && parentId != 0) {
                        domainId = parentId;
                        domainStatement.setInt(1, domainId);
                        try (final ResultSet parentRs = domainStatement.executeQuery()) {
                            if (parentRs.next()) {
                                parentId = parentRs.getInt(1);
                            } else {
                                // A parent missing from DOMAINS is logged and treated as the top:
                                // its id is still checked once, and then the loop stops.
                                Log.db.warn("Parent of domain with id %d not found", domainId);
                                parentId = 0;
                            }
                        }
                    } else {
                        break;
                    }
                } else {
                    break;
                }
            } while (true);
        } catch (final SQLException e) {
            throw new DBException("ems", e);
        }
        return result;
    }

    /**
     * Returns the domain's own stored parameters from the caller's connection, without
     * inheritance. The map is empty when there are none.
     */
    public Map<String, String> getDomainParams(final int domainId, final Connection connection) throws DBException {
        final Map<String, String> result = new HashMap<>();
        final String sql = DSL
                .select()
                .from(DOMAIN_PARAMS_TABLE)
                .where(DSL.dbEquals(DOMAIN_PARAMS.domain_id.name(), String.valueOf(domainId)))
                .sql();
        try (final PreparedStatement statement = connection.prepareStatement(sql);
             final ResultSet resultSet = statement.executeQuery();
        ) {
            while (resultSet.next()) {
                final String paramName = resultSet.getString(DOMAIN_PARAMS.param_name.name());
                final String paramValue = resultSet.getString(DOMAIN_PARAMS.param_value.name());
                result.put(paramName, paramValue);
            }
            return result;
        } catch (final SQLException ex) {
            Log.l.error("SQL error", ex);
            throw new DBException("cyberix_ems", ex, "SQL error: ", ex.getMessage());
        }
    }

    /**
     * Deletes every parameter row of the domain and inserts one row per map entry, on the caller's
     * connection and without committing, so the caller's transaction decides the outcome. A null
     * map leaves no parameters.
     */
    private void saveDomainParams(final Domain domain, final Connection connection) throws CyberixException {
        final int domainId = domain.getId();
        final String deletionSql = DSL
                .delete()
                .from(DOMAIN_PARAMS_TABLE)
                .where(DSL.dbEquals(DOMAIN_PARAMS.domain_id.name(), String.valueOf(domainId)))
                .sql();
        final String insertionSql = DSL
                .insertInto(DOMAIN_PARAMS_TABLE,
                        DOMAIN_PARAMS.domain_id.name(),
                        DOMAIN_PARAMS.param_name.name(),
                        DOMAIN_PARAMS.param_value.name()
                )
                .sql();
        try (final PreparedStatement deletionStatement = connection.prepareStatement(deletionSql);
             final PreparedStatement insertionStatement = connection.prepareStatement(insertionSql);
        ) {
            deletionStatement.executeUpdate();
            final Map<String, String> params = domain.getParams();
            if (params != null) {
                // Only the name and value change between rows; the id is bound once.
                insertionStatement.setInt(1, domainId);
                for (final Map.Entry<String, String> param : params.entrySet()) {
                    insertionStatement.setString(2, param.getKey());
                    insertionStatement.setString(3, param.getValue());
                    insertionStatement.executeUpdate();
                }
            }
        } catch (final SQLException ex) {
            Log.l.error("SQL error", ex);
            throw new DBException("cyberix_ems", ex, "SQL error: ", ex.getMessage());
        } catch (final Exception ex) {
            throw new SystemErrorException(ex, "Unknown system error");
        }

    }

    /**
     * Deletes the domain and all its descendants, such as 'a.b.r' for 'b.r', and returns the
     * number of rows deleted. Role bindings in PARAMS are not touched here.
     */
    public int deleteDomain(final String domain) throws CyberixException {
        try (final Connection connection = emsPool.getConnection()) {
            try (final PreparedStatement ps = connection.prepareStatement("DELETE FROM DOMAINS WHERE fullName = ? "
                    + "OR fullName LIKE CONCAT('%.', ?)")) {
                ps.setString(1, domain);
                ps.setString(2, CommonUtils.escapeLike(domain));
                return ps.executeUpdate();
            }
        } catch (final SQLException ex) {
            Log.l.error("SQL error", ex);
            throw new DBException(emsPool.getName(), ex);
        }
    }

    /**
     * Inserts a domain under parentDomain (parentId 0 when null) and saves its params in the same
     * transaction. fullName is stored as given. Returns the new domain with its generated id and
     * no fullName, or null after a rollback when no key is returned.
     */
    public Domain addDomain(final Domain parentDomain, final String name, final String descr,
                            final Map<String, String> params, final String fullName) throws CyberixException {
        try (final Connection connection = emsPool.getConnection()) {
            // Only the children of the given parent are checked for the same exact name. A null
            // parent skips the check.
            if (parentDomain != null && findDomain(name, parentDomain.getId(), connection) != null) {
                throw CyberixException.localized(ErrorCode.DOMAIN_ALREADY_EXISTS, name);
            }
            final int parentId = (parentDomain != null) ? parentDomain.getId() : 0;
            // The database applies md5 to fullName, which therefore fills both placeholder 4 and
            // placeholder 5.
            final String sql = String.format("INSERT INTO %s (%s,%s,%s,%s,%s) VALUES (?,?,?,?,md5(?))",
                    DOMAINS_TABLE, DOMAINS.parentId, DOMAINS.name, DOMAINS.descr, DOMAINS.fullName, DOMAINS.pathMD5);
            connection.setAutoCommit(false);
            try (final PreparedStatement statement = connection.prepareStatement(sql, Statement.RETURN_GENERATED_KEYS)) {
                statement.setInt(1, parentId);
                statement.setString(2, name);
                if (descr == null) {
                    statement.setNull(3, Types.VARCHAR);
                } else {
                    statement.setString(3, descr);
                }
                statement.setString(4, fullName);
                statement.setString(5, fullName);
                statement.executeUpdate();
                try (final ResultSet rs = statement.getGeneratedKeys()) {
                    if (rs.next()) {
                        final int id = rs.getInt(1);
                        final Domain result = new Domain(name, descr, id, parentId);
                        result.setParams(params);
                        saveDomainParams(result, connection);
                        connection.commit();
                        return result;
                    }
                }
                // No generated key came back: the insert is rolled back and null is returned
                // below.
                dbRollback(connection);
            } catch (final SQLException | CyberixException e) {
                dbRollback(connection);
                throw e;
            } finally {
                setAutoCommit(connection);
            }
        } catch (final SQLException ex) {
            Log.l.error("SQL error", ex);
            throw new DBException("cyberix_ems", ex, "SQL error: ", ex.getMessage());
        }
        return null;
    }

    /**
     * Updates the description and parameters of the domain with this name under parentDomain
     * (parentId 0 when null). First, for each profile id, an ancestor of fullName holding it
     * aborts the call, and descendants holding it lose it. Auto-commit is off, and a failure in
     * the update block rolls back.
     */
    public void editDomain(final Domain parentDomain, final String name, final String fullName, final String descr,
                           final Map<String, String> params, final List<Integer> profileIds) throws CyberixException {
        final Integer parentId = (parentDomain != null) ? parentDomain.getId() : 0;
        try (final Connection connection = emsPool.getConnection()) {
            connection.setAutoCommit(false);

            for (final Integer profileId : profileIds) {
                validateProfileInDomains(fullName, profileId, connection);
            }

            final Domain currentDomain = findDomain(name, parentId, connection);
            if (currentDomain == null) {
                throw CyberixException.localized(ErrorCode.DOMAIN_NOT_EXISTS, name);
            }
            final Integer id = currentDomain.getId();

            // Example: stored {a=1, b=2} with params {b='null', c=3} merge to {a=1, b='null',
            // c=3}. b is then dropped, leaving {a=1, c=3}. Keys not present in params keep their
            // stored values.
            final Map<String, String> existingParams = getDomainParams(id, connection);
            final Map<String, String> newParams = new HashMap<>();
            newParams.putAll(existingParams);
            newParams.putAll(params);
            final List<String> toRemove = getParamsToDelete(params);
            toRemove.stream().forEach(newParams::remove);

            final String sql = String.format("UPDATE %s SET %s=? where %s=?", DOMAINS_TABLE, DOMAINS.descr, DOMAINS.id);
            try (final PreparedStatement statement = connection.prepareStatement(sql, Statement.RETURN_GENERATED_KEYS)) {
                // A null descr clears the description.
                statement.setString(1, descr);
                statement.setInt(2, id);
                statement.executeUpdate();
                final Domain newDomain = new Domain(name, descr, id, parentId);
                newDomain.setParams(newParams);
                saveDomainParams(newDomain, connection);
            } catch (final SQLException | CyberixException e) {
                dbRollback(connection);
                throw e;
            } finally {
                setAutoCommit(connection);
            }
        } catch (final SQLException ex) {
            Log.l.error("SQL error", ex);
            throw new DBException("cyberix_ems", ex, "SQL error: ", ex.getMessage());
        }
    }

    /**
     * Returns the stored DOMAINS change counter, or NO_DB_HASH (-1) when there is no row. SQL
     * errors become DBException.
     */
    public int getDomainsHash() throws CyberixException {
        try (final Connection connection = emsPool.getConnection();
             final Statement statement = connection.createStatement()) {
            try (final ResultSet set = statement.executeQuery(CHANGED_SQL)) {
                if (set.next()) {
                    return set.getInt(1);
                }
            }
        } catch (final SQLException ex) {
            Log.l.error("SQL error", ex);
            throw new DBException("cyberix_ems", ex, "SQL error: ", ex.getMessage());
        }
        return NO_DB_HASH;
    }

    /**
     * Deprecated. Matches pathMD5 byte-wise against the database's md5 of domainPath. Parameters
     * load only when fillParams is set, a miss returns null, and the result carries no fullName.
     */
    @Deprecated
    private Domain findDomainByPathMD5(String domainPath, Connection connection, boolean fillParams,
                                       boolean isParamsInherit) throws CyberixException {
        String sql = String.format("SELECT %s, %s, %s, %s FROM %s WHERE binary %s =  md5(?)",
                DOMAINS.id, DOMAINS.parentId, DOMAINS.name, DOMAINS.descr, DOMAINS_TABLE, DOMAINS.pathMD5);
        try (final PreparedStatement statement = createPreparedStatement(connection, sql, domainPath)) {
            try (final ResultSet rs = statement.executeQuery()) {
                if (rs.next()) {
                    final Domain domain = new Domain(rs.getString(3), rs.getString(4),
                            rs.getInt(1), rs.getInt(2));
                    if (fillParams) {
                        fillDomainParams(domain, connection, isParamsInherit);
                    }
                    return domain;
                }
            }
        } catch (final SQLException ex) {
            throw new DBException("cyberix_ems", ex, "SQL error: ", ex.getMessage());
        }
        return null;
    }

    /**
     * Finds the domain with exactly this fullName; the result does not carry fullName. Parameters
     * load only when fillParams is set, and a miss returns null.
     */
    private Domain findDomainByFullName(String domainPath, Connection connection, boolean fillParams,
                                        boolean isParamsInherit) throws CyberixException {
        String sql = String.format("SELECT %s, %s, %s, %s FROM %s WHERE %s = ?",
                DOMAINS.id, DOMAINS.parentId, DOMAINS.name, DOMAINS.descr, DOMAINS_TABLE, DOMAINS.fullName);
        try (final PreparedStatement statement = createPreparedStatement(connection, sql, domainPath)) {
            try (final ResultSet rs = statement.executeQuery()) {
                if (rs.next()) {
                    final Domain domain = new Domain(rs.getString(3), rs.getString(4),
                            rs.getInt(1), rs.getInt(2));
                    if (fillParams) {
                        fillDomainParams(domain, connection, isParamsInherit);
                    }
                    return domain;
                }
            }
        } catch (final SQLException ex) {
            throw new DBException("cyberix_ems", ex, "SQL error: ", ex.getMessage());
        }
        return null;
    }

    /**
     * Returns the other domains whose profile_id list contains profileId as a whole item, each
     * with its id, full name and raw list. For 5, the REGEXP matches '5', '3,5' and '5,7', but not
     * '15'. The domain named fullDomain is left out.
     */
    private List<DomainWithEntityProfile> getDomainListByProfileId(int profileId, Connection connection, String fullDomain) throws SQLException {
        List<DomainWithEntityProfile> domainList = new ArrayList<>();
        try (final PreparedStatement stat = connection.prepareStatement(
                "SELECT d.id, d.fullName, dp.param_value " +
                        "from DOMAINS AS d INNER JOIN DOMAIN_PARAMS AS dp ON dp.domain_id = d.id " +
                        "WHERE dp.param_name='profile_id' " +
                        "AND dp.param_value REGEXP CONCAT('(^|,)', ?, '(,|$)') " +
                        "AND d.fullName != ?", Statement.RETURN_GENERATED_KEYS)) {
            stat.setInt(1, profileId);
            stat.setString(2, fullDomain);
            try (ResultSet set = stat.executeQuery()) {
                while (set.next()) {
                    DomainWithEntityProfile idFullPath = new DomainWithEntityProfile(set.getInt(1), set.getString(2), set.getString(3));
                    domainList.add(idFullPath);
                }
            }
            return domainList;
        }
    }

    /**
     * Looks at other domains holding this profile. One that fullDomain lies below makes the call
     * fail. Ones that lie below fullDomain lose the profile. Relation here means the child's full
     * name ends in "." plus the parent's full name.
     */
    private void validateProfileInDomains(String fullDomain, int profileId, Connection connection) throws SQLException, CyberixException {
        List<DomainWithEntityProfile> idFullPath = getDomainListByProfileId(profileId, connection, fullDomain);

        List<DomainWithEntityProfile> profileChildrenList = getProfileChildrenList(fullDomain, profileId, idFullPath);
        removeChildren(profileChildrenList, profileId, connection);

    }

    /**
     * Writes the reduced profile_id lists back in one batch. Nothing is sent when there are no
     * descendants.
     */
    private void removeChildren(
            List<DomainWithEntityProfile> profileChildrenList,
            int profileIdToRemove,
            Connection connection
    ) throws SQLException {
        if (profileChildrenList.isEmpty()) return;
        List<String> profileIds = removeTargetProfileIdFromChildrenList(profileChildrenList, profileIdToRemove);
        try (
                PreparedStatement statement = connection.prepareStatement("UPDATE DOMAIN_PARAMS SET param_value = ? WHERE param_name='profile_id' AND domain_id=?")
        ) {
            for (int i = 0; i < profileChildrenList.size(); i++) {
                // profileIds was mapped one-to-one from profileChildrenList, so the same index
                // names the same domain.
                statement.setString(1, profileIds.get(i));
                statement.setInt(2, profileChildrenList.get(i).getDomainId());
                statement.addBatch();
            }
            statement.executeBatch();
        }
    }

    /**
     * Trims each comma-separated item and removes the first one equal to the id. For 5: '3, 5,7'
     * becomes '3,7', and '5' becomes an empty string.
     */
    private List<String> removeTargetProfileIdFromChildrenList(
            List<DomainWithEntityProfile> profileChildrenList,
            int profileIdToRemove
    ) {
        return profileChildrenList.stream().map(DomainWithEntityProfile::getProfileId)
                .map(profileIdAsString -> profileIdAsString.split(","))
                .map(profileIdsArray -> {
                    List<String> profileIdArray = Arrays.stream(profileIdsArray)
                            .map(String::trim).collect(Collectors.toList());
                    profileIdArray.remove(String.valueOf(profileIdToRemove));
                    return String.join(",", profileIdArray);
                }).collect(Collectors.toList());
    }

    private List<DomainWithEntityProfile> getProfileChildrenList(
            String fullDomain,
            int profileId,
            List<DomainWithEntityProfile> idFullPath
    ) throws CyberixException {
        List<DomainWithEntityProfile> childrenList = new ArrayList<>();

        for (DomainWithEntityProfile pair : idFullPath) {
            // An ancestor that already holds the profile stops the whole edit with
            // PROFILE_IS_TAKEN_BY_PARENT.
            if (haveRelation(fullDomain, pair.getFullPath())) {
                throw CyberixException.localized(
                        ErrorCode.PROFILE_IS_TAKEN_BY_PARENT,
                        profileId,
                        pair.getFullPath()
                );
            }
            // A descendant holding the profile is collected, so removeChildren can strip the
            // profile from it.
            if (haveRelation(pair.getFullPath(), fullDomain)) {
                childrenList.add(pair);
            }
        }
        return childrenList;
    }

    /**
     * Suffix test with a required '.': ('a.b.r', 'b.r') is true, ('ab.r', 'b.r') is false, and
     * equal names are never related.
     */
    private boolean haveRelation(String children, String parent) {
        return children.endsWith("." + parent);
    }


    @Deprecated
    public Domain getDomainByPathMD5(String domainPath, boolean loadParams, boolean isParamsInherit) throws CyberixException {
        if (StringUtils.isBlank(domainPath)) {
            throw CyberixException.localized(ErrorCode.INCORRECT_DOMAIN, "");
        }
        try (final Connection connection = emsPool.getConnection()) {
            return findDomainByPathMD5(domainPath, connection, loadParams, isParamsInherit);
        } catch (final SQLException e) {
            throw new DBException(emsPool.getName(), e);
        }
    }

    /**
     * Lookup by exact fullName, where the caller chooses whether parameters are loaded and
     * inherited. A blank path gives INCORRECT_DOMAIN, an SQLException from the connection gives
     * DBException, and a miss gives null.
     */
    public Domain getDomain(final String domainPath,
                            final boolean loadParams,
                            final boolean isParamsInherit) throws CyberixException {
        if (StringUtils.isBlank(domainPath)) {
            throw CyberixException.localized(ErrorCode.INCORRECT_DOMAIN, "");
        }
        try (final Connection connection = emsPool.getConnection()) {
            return findDomainByFullName(domainPath, connection, loadParams, isParamsInherit);
        } catch (final SQLException e) {
            throw new DBException(emsPool.getName(), e);
        }
    }

    /**
     * Returns the domain_type stored on the domain or, when it has no such row, on the nearest
     * ancestor reached through DomainUtils.getParentDomain. Each path in the chain must exist in
     * DOMAINS, otherwise the call fails with DOMAIN_NOT_EXISTS. The result is null when the top, a
     * path without '.', has no row. The value is not checked against DomainType, and SQL errors
     * become WRONG_DB.
     */
    public String getDomainType(final String fullPathDomain) throws CyberixException {
        if (StringUtils.isBlank(fullPathDomain)) {
            throw new CyberixException(ErrorCode.INCORRECT_DOMAIN);
        }
        String result = null;
        final String sqlDomainParams = String.format("SELECT %s FROM %s WHERE %s = ? AND %s=?",
                DOMAIN_PARAMS.param_value, DOMAIN_PARAMS_TABLE, DOMAIN_PARAMS.domain_id, DOMAIN_PARAMS.param_name);
        final String sqlDomains = String.format("SELECT %s FROM %s WHERE %s=?",
                DOMAINS.id, DOMAINS_TABLE, DOMAINS.fullName);
        try (final Connection connection = emsPool.getConnection();
             final PreparedStatement statementDomains = connection.prepareStatement(sqlDomains);
             final PreparedStatement statementParams = connection.prepareStatement(sqlDomainParams);
        ) {
            String path = fullPathDomain;
            while (StringUtils.isEmpty(result)) {
                statementDomains.setString(1, path);
                int domainId;
                try (final ResultSet resultSet = statementDomains.executeQuery()) {
                    if (resultSet.next()) {
                        domainId = resultSet.getInt(1);
                    } else {
                        throw new CyberixException(ErrorCode.DOMAIN_NOT_EXISTS);
                    }
                }
                statementParams.setInt(1, domainId);
                statementParams.setString(2, DomainProperty.domain_type.name());
                try (final ResultSet rs = statementParams.executeQuery()) {
                    if (rs.next()) {
                        result = rs.getString(1);
                        // a stored empty value would otherwise repeat the same lookup forever
                        break;
                    } else if (path.contains(".")) {
                        path = DomainUtils.getParentDomain(path);
                    } else {
                        break;
                    }
                }
            }
            return result;
        } catch (final SQLException e) {
            Log.db.error(e);
            throw new CyberixException(ErrorCode.WRONG_DB);
        }
    }

    /**
     * Returns the id of a domain whose hotel_id parameter equals the value. Empty input or no
     * match gives 0, and when several domains match, the first row is used. SQL errors become
     * WRONG_DB.
     */
    public int getByHotelId(final String valueHotelId) throws CyberixException {
        if (StringUtils.isEmpty(valueHotelId)) {
            return 0;
        }
        try (final Connection connection = emsPool.getConnection()) {
            try (final PreparedStatement statement = connection.prepareStatement(UNIQUE_HOTEL_ID_SQL)) {
                statement.setString(1, DomainProperty.hotel_id.name());
                statement.setString(2, valueHotelId);
                try (final ResultSet rs = statement.executeQuery()) {
                    if (rs.next()) {
                        return rs.getInt(1);
                    }
                    return 0;
                }
            }
        } catch (final SQLException e) {
            Log.db.error(e);
            throw new CyberixException(ErrorCode.WRONG_DB);
        }
    }

    public boolean domainHasChildren(final Domain domain) throws CyberixException {
        try (final Connection connection = emsPool.getConnection()) {
            return domainHasChildren(connection, domain);
        } catch (final Exception e) {
            throw new CyberixException(e);
        }
    }

    /**
     * The domain_type filter sits in the ON clause, so untyped domains still appear, with a null
     * third column.
     */
    private static final String FULL_DOMAINS_WHAT = "select a.fullName, " +
            "a.descr, " +
            "b.param_value " +
            "from DOMAINS a " +
            "LEFT JOIN DOMAIN_PARAMS b " +
            "ON b.domain_id = a.id " +
            "AND b.param_name = 'domain_type' ";

    private static final String FULL_DOMAINS_WHERE = "fullName = ? OR fullName LIKE ?";

    private static final String FULL_DOMAINS_TAIL = "ORDER BY a.id LIMIT ?, ?";

    private static final String DELETE_DOMAIN = "DELETE FROM DOMAINS WHERE fullName = ? OR fullName LIKE CONCAT('%.', ?)";

    private static final String GET_DOMAINS_THAT_HAVE_SAME_PROFILE =
            "SELECT d.id, d.fullName, dp.param_value "
                    + "from DOMAINS AS d INNER JOIN DOMAIN_PARAMS AS dp ON dp.domain_id = d.id "
                    + "WHERE dp.param_name='profile_id' "
                    + "AND dp.param_value REGEXP CONCAT('(^|,)', ?, '(,|$)') "
                    + "AND d.fullName != ?";

    private static final String UPDATE_PROFILE_ID_IN_DOMAIN_PARAMS =
            "UPDATE DOMAIN_PARAMS "
            + "SET param_value = ? "
            + "WHERE param_name='profile_id' "
            + "AND domain_id=?";

    /**
     * LIMIT 1 keeps only the first domain_id found for the given name and value.
     */
    private static final String UNIQUE_HOTEL_ID_SQL = "select domain_id from DOMAIN_PARAMS where param_name=? and param_value=? limit 1";

    /**
     * Column names of DOMAINS. String.format and name() splice these constants into SQL, so
     * renaming one changes the column that is queried.
     */
    public enum DOMAINS {
        id, parentId, name, descr, pathMD5, fullName
    }

    /**
     * Columns of DOMAIN_PARAMS, which holds one row per parameter name and value for each
     * domain_id.
     */
    public enum DOMAIN_PARAMS {
        id, domain_id, param_name, param_value
    }

    /**
     * Columns of PARAMS: param1 holds 'Role:' plus a role name, param2 a key such as
     * domain_for_role_0, and value the bound domain's full name.
     */
    public enum PARAMS {id, param1, param2, value}

    /**
     * Returns the keys whose value is blank or 'null' in any case. editDomain removes these keys
     * from the merged parameters.
     */
    private List<String> getParamsToDelete(final Map<String, String> params) {
        return params.keySet().stream().filter(s -> {
            final String value = params.get(s);
            return StringUtils.isBlank(value) || StringUtils.equalsIgnoreCase("null", value);
        }).collect(Collectors.toList());
    }
}
