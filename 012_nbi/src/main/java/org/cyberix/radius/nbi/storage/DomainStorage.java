/*
 * Stores and queries the domain tree held in the DOMAINS and DOMAIN_PARAMS tables, and the
 * role-to-domain bindings held in PARAMS, using connections taken from emsPool. Domains point at
 * their parent through parentId, and the root has parentId 0. Subtree queries count a row as a
 * descendant when its fullName ends in '.' plus the ancestor's fullName. Lookups build Domain
 * objects and then attach parameters, filling a missing or unrecognised domain_type from the
 * nearest typed ancestor, or else 'both'. addDomain and editDomain turn auto-commit off so that a
 * failure rolls back the domain row and its parameters together.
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
import java.util.Stack;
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
     * getDomainsHash returns this when CHANGE_COUNTERS has no row for DOMAINS, so a caller can
     * tell a missing counter from a stored value.
     */
    public final static int NO_DB_HASH = -1;

    public final static int NO_REQUEST_HASH = -2;

    private final static String PARAMS_TABLE = "PARAMS";

    private final static String DOMAINS_TABLE = "DOMAINS";

    private final static String DOMAIN_PARAMS_TABLE = "DOMAIN_PARAMS";

    private final static String CYBERIX_USERS_TABLE = "CYBERIX_USERS_TABLE";

    private final static String ROLES_TABLE = "ROLES_TABLE";

    /**
     * Single-row read of the DOMAINS change counter. getDomainsHash hands it out as the domains
     * hash, so the hash moves only when that stored counter moves.
     */
    private final static String CHANGED_SQL = "select counter from CHANGE_COUNTERS where table_name='DOMAINS'";

    /**
     * Public methods borrow a connection from this pool for each call and close it through
     * try-with-resources. Private helpers take the caller's connection, so their statements share
     * its auto-commit setting and transaction.
     */
    private final ConnectionPool emsPool;

    /**
     * Used only by deleteDomainDependencies, to post the removal of roles that lose their last
     * domain binding.
     */
    @Autowired
    protected NbiHttpSender httpSender;

    /**
     * Root domain name cached by getRootDomainName. A null or empty value means it has not been
     * loaded yet, so a failed load is tried again on the next call.
     */
    private String root;

    /**
     * Column names of PARAMS, spliced into SQL through name(). Rows written here have param1 set
     * to 'Role:' plus the role name, param2 set to 'domain_for_role_' plus an index, and value set
     * to the bound domain's full name.
     */
    public enum PARAMS {
        id,
        param1,
        param2,
        value
    }

    @Autowired
    public DomainStorage(@Qualifier("emsPool") ConnectionPool emsPool) {
        this.emsPool = emsPool;
    }

    /**
     * Strips a domain and its subdomains from every role binding that mentions it. Roles that
     * still have other bindings get their PARAMS rows rewritten inside one transaction. Roles left
     * with none are sent in the removeRoleWithUsers request after the commit. An SQL failure rolls
     * the transaction back and surfaces as a DBException named after emsPool.
     */
    @Override
    public void deleteDomainDependencies(String domain) throws CyberixException {
        try (Connection conn = emsPool.getConnection()) {
            conn.setAutoCommit(false);
            try (
                PreparedStatement deleteStat = conn.prepareStatement("DELETE FROM " + PARAMS_TABLE + " WHERE " + PARAMS.param1.name() + " LIKE ?");
                PreparedStatement insertStat = conn.prepareStatement("INSERT INTO " + PARAMS_TABLE + " (" + PARAMS.param1.name() + ", " + PARAMS.param2.name() + ", " + PARAMS.value.name() + ") VALUES (?, ?, ?)");
            ) {
                // Maps each role bound to the domain to every value stored under that role's
                // param1, not only to the matching ones.
                Map<String, Set<String>> entry = checkDomainNameUsed(domain, conn);

                // Removes the domain and anything below it. Example with domain 'a.r': a role
                // bound to {'a.r', 'x.a.r', 'b.r'} keeps {'b.r'}, and a role bound to {'a.r'}
                // alone ends up empty. Requiring the '.' keeps 'ba.r' from matching.
                entry.forEach((role, domains) -> domains.removeIf(d -> d.equals(domain) || d.endsWith("." + domain)));

                // Roles with bindings left are rewritten here. The emptied roles are handled by
                // the HTTP request further down.
                List<String> rolesToClear = entry.keySet().stream().filter(f -> !entry.get(f).isEmpty()).toList();

                // One batched delete per role clears every PARAMS row whose param1 matches that
                // role, before the remaining values are re-inserted. The role name passes through
                // CommonUtils.escapeLike because the match uses LIKE.
                for (String role : rolesToClear) {
                    setParamsToStatement(deleteStat, "Role:" + CommonUtils.escapeLike(role));
                    deleteStat.addBatch();
                }

                deleteStat.executeBatch();

                // Re-inserts each remaining value under the role, with keys numbered from
                // domain_for_role_0 for each role. The insert binds the plain role name because it
                // is a value, not a pattern. Numbering follows the hash set's iteration order, so
                // a binding need not keep its earlier index; for example, {'b.r', 'c.r'} become _0
                // and _1 in either order.
                for (String role : rolesToClear) {
                    int index = 0;
                    for (String domainForRole : entry.get(role)) {
                        setParamsToStatement(insertStat, "Role:" + role, "domain_for_role_" + index, domainForRole);
                        insertStat.addBatch();

                        index++;
                    }
                }

                insertStat.executeBatch();

                // The commit comes before the HTTP request, so a request that fails leaves the
                // committed binding changes in place.
                conn.commit();

                // Roles whose every binding lay under the removed domain.
                String[] rolesToDelete = entry.keySet().stream().filter(f -> entry.get(f).isEmpty()).toArray(String[]::new);
                if (rolesToDelete.length > 0) {
                    // All such roles go in one request, as an array under the single key roleName.
                    Map<String, String[]> params = new HashMap<>() {{
                        put("roleName", rolesToDelete);
                    }};
                    httpSender.sendPost("removeRoleWithUsers", params);
                }
            } catch (SQLException e) {
                // Undoes the uncommitted deletes and inserts before the SQLException reaches the
                // outer catch, where it becomes a DBException.
                dbRollback(conn);
                throw e;
            } finally {
                setAutoCommit(conn);
            }
        } catch (SQLException e) {
            throw new DBException(emsPool.getName(), e);
        }
    }

    /**
     * Lists, as readable messages, what removing the domain would affect, and changes nothing. For
     * a role whose bindings all lie in the domain's subtree, it names each user of the role and
     * then the role. For a role with other bindings left, it reports that only the subtree's
     * bindings will go. An empty list means no role is bound to the domain.
     */
    @Override
    public List<String> getDomainDependentObjects(String domain) throws CyberixException {
        List<String> result = new ArrayList<>();
        try (Connection conn = emsPool.getConnection()) {
            for (Map.Entry<String, Set<String>> entry : checkDomainNameUsed(domain, conn).entrySet()) {
                String role = entry.getKey();
                Set<String> domains = entry.getValue();

                domains.removeIf(d -> d.equals(domain) || d.endsWith("." + domain));

                // Nothing would be left for this role, so the role and its users count as removed.
                if (domains.isEmpty()) {
                    findRoleUsers(role, conn).forEach(user -> result.add("EMS user '" + user + "'"));
                    result.add("EMS Role '" + role + "'");
                } else {
                    result.add("All bindings to the '" + domain + "' and its subdomains will be deleted for the EMS Role '" + role + "'");
                }
            }
        } catch (SQLException e) {
            throw new DBException(emsPool.getName(), e);
        }
        return result;
    }

    /**
     * Отдает список ролей, в которые входит указанный домен или его частный случай
     * @param domain - домен или частный случай (*, ::, +)
     * @return список ролей и частных случаев этих ролей
     */
    private Map<String, Set<String>> checkDomainNameUsed(String domain, Connection connection) throws CyberixException {
        Map<String, Set<String>> result = new HashMap<>();
        try (Statement statement = connection.createStatement()) {

            // The first query only collects role names. A role bound to several matching domains
            // yields one key, and each key starts with a fresh empty set. The condition on the
            // value column comes from DomainUtils.getDomainClause for this single domain.
            String domainClause = DomainUtils.getDomainClause(null, PARAMS.value.name(), Collections.singleton(domain));
            // The backslashes make '_' literal in LIKE, so only param2 keys beginning with
            // 'domain_for_role_' count.
            String sql = "SELECT " + PARAMS.param1.name() + " FROM " + PARAMS_TABLE + " WHERE " + PARAMS.param2.name() + " LIKE 'domain\\_for\\_role\\_%' AND " + domainClause;
            try (ResultSet rs = statement.executeQuery(sql)) {
                while (rs.next()) {
                    String roleName = rs.getString(1);
                    // param1 holds 'Role:' plus the name. replace drops every 'Role:' occurrence,
                    // leaving the role name that is used as the map key.
                    roleName = roleName.replace("Role:", "");
                    result.put(roleName, Sets.newHashSet());
                }
            }
        } catch (SQLException e) {
            throw new DBException(emsPool.getName(), e);
        }

        // Second pass: one prepared statement, reused for each role, fills that role's set with
        // all values stored under it. escapeLike is applied because the role name becomes part of
        // a LIKE pattern.
        try (PreparedStatement statement = connection.prepareStatement("SELECT " + PARAMS.value.name() + " FROM " + PARAMS_TABLE + " WHERE " + PARAMS.param1.name() + " LIKE ?")) {

            for (Map.Entry<String, Set<String>> entry : result.entrySet()) {
                statement.setString(1, "Role:" + CommonUtils.escapeLike(entry.getKey()));
                try (ResultSet rs = statement.executeQuery()) {
                    while (rs.next()) {
                        entry.getValue().add(rs.getString(1));
                    }
                }
            }
        } catch (SQLException e) {
            throw new DBException(emsPool.getName(), e);
        }
        return result;
    }

    /**
     * Returns the distinct user names whose upolicy points at the ROLES_TABLE row with this
     * role_name. An unknown role gives an empty set.
     */
    private Set<String> findRoleUsers(String role, Connection connection) throws CyberixException {
        Set<String> result = Sets.newHashSet();

        String userSql = "SELECT u.uname from " + CYBERIX_USERS_TABLE + " u left join " + ROLES_TABLE + " r on u.upolicy = r.id where r.role_name=?";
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
     * A blank name fails with INCORRECT_DOMAIN; any failure while searching, CyberixException
     * included, is rethrown as SystemErrorException; a missing domain gives null.
     */
    public Domain checkDomainByParentID(String domainName, int parentId) throws CyberixException {
        if (StringUtils.isBlank(domainName)) {
            throw new CyberixException(ErrorCode.INCORRECT_DOMAIN, ErrorCode.INCORRECT_DOMAIN.getMsg(RequestInfo.getCurrent().getLocale(), domainName));
        }
        try (Connection connection = emsPool.getConnection()) {
            return findDomain(domainName, parentId, connection);
        } catch (Exception ex) {
            throw new SystemErrorException(ex, "Unknown system error");
        }
    }

    @Deprecated
    public Domain checkDomainByPathMD5(String domainPath) throws CyberixException {
        if (StringUtils.isBlank(domainPath)) {
            throw new CyberixException(ErrorCode.INCORRECT_DOMAIN, ErrorCode.INCORRECT_DOMAIN.getMsg(RequestInfo.getCurrent().getLocale(), domainPath));
        }
        try (Connection connection = emsPool.getConnection()) {
            return findDomainByPathMD5(domainPath, connection, true, true);
        } catch (Exception ex) {
            throw new SystemErrorException(ex, "Unknown system error");
        }
    }

    /**
     * Finds a domain by exact fullName and loads its parameters with domain_type inheritance. A
     * blank path fails with INCORRECT_DOMAIN. Any other failure, CyberixException included,
     * becomes SystemErrorException, and a miss returns null.
     */
    public Domain checkDomain(String domainPath) throws CyberixException {
        if (StringUtils.isBlank(domainPath)) {
            throw new CyberixException(ErrorCode.INCORRECT_DOMAIN, ErrorCode.INCORRECT_DOMAIN.getMsg(RequestInfo.getCurrent().getLocale(), domainPath));
        }
        try (Connection connection = emsPool.getConnection()) {
            return findDomainByFullName(domainPath, connection, true, true);
        } catch (Exception ex) {
            throw new SystemErrorException(ex, "Unknown system error");
        }
    }

    /**
     * Finds the child of parentId that has exactly this name, and loads its parameters with
     * inheritance. BINARY makes the name comparison byte-wise, so 'Lab' and 'lab' are different
     * domains. Only the first matching row is read, and no match returns null.
     */
    private Domain findDomain(String domainName, int parentId, Connection connection) throws CyberixException {
        String sql = String.format("SELECT %s,%s,%s FROM %s WHERE BINARY %s=? and %s=?",
                DOMAINS.id,
                DOMAINS.name,
                DOMAINS.descr,
                DOMAINS_TABLE,
                DOMAINS.name,
                DOMAINS.parentId);
        try (PreparedStatement statement = connection.prepareStatement(sql)) {
            statement.setString(1, domainName);
            statement.setInt(2, parentId);
            try (ResultSet rs = statement.executeQuery()) {
                if (rs.next()) {
                    // fullName is not selected here, so the returned Domain carries only the id,
                    // parent id, name and description, plus its parameters.
                    Domain domain = new Domain(rs.getInt(1), parentId, rs.getString(2), rs.getString(3));
                    fillDomainParams(domain, connection, true);
                    return domain;
                }
            }
        } catch (SQLException ex) {
            Log.l.error("SQL error", ex);
            throw new DBException("cyberix_ems", ex, "SQL error: ", ex.getMessage());
        }
        return null;
    }

    /**
     * Column names of DOMAINS. Queries format these constants straight into SQL, so renaming one
     * renames the column that every query uses.
     */
    public enum DOMAINS {
        id,
        parentId,
        name,
        descr,
        pathMD5,
        fullName
    }

    /**
     * Column names of DOMAIN_PARAMS, which holds one row per parameter name and value for each
     * domain_id.
     */
    public enum DOMAIN_PARAMS {
        id,
        domain_id,
        param_name,
        param_value
    }

    /**
     * Replaces the domain's parameters with those stored for its id. When isParamsInherit is set,
     * a domain_type that DomainType.getByName does not recognise is resolved from the ancestors.
     * SQLException becomes DBException. Any other failure, including one from the ancestor search,
     * becomes SystemErrorException.
     */
    private void fillDomainParams(Domain domain, Connection connection, boolean isParamsInherit) throws CyberixException {
        String sql = String.format("SELECT %s,%s FROM %s WHERE %s=?",
                DOMAIN_PARAMS.param_name,
                DOMAIN_PARAMS.param_value,
                DOMAIN_PARAMS_TABLE,
                DOMAIN_PARAMS.domain_id);
        try (PreparedStatement statement = connection.prepareStatement(sql)) {
            statement.setInt(1, domain.getId());
            try (ResultSet rs = statement.executeQuery()) {
                Map<String, String> params = new HashMap<>();
                while (rs.next()) {
                    // If a parameter name occurs in more than one row, the last row read wins.
                    params.put(rs.getString(1), rs.getString(2));
                }

                // A missing or unrecognised domain_type is replaced by the first non-blank value
                // found on the domain's ancestors, or by 'both' when there is none.
                if(isParamsInherit && DomainType.getByName(params.get(DomainProperty.domain_type.name())) == null){
                    // Placeholder whose id and parent id both equal the parent's id.
                    // getDomainParam therefore starts its search at the parent and climbs from
                    // there, skipping the domain's own value, which was already rejected.
                    Domain parent = new Domain(domain.getParentId(), domain.getParentId(), domain.getName(), null);
                    String parentType = getDomainParam(parent, DomainProperty.domain_type.name(), true);
                    params.put(DomainProperty.domain_type.name(), parentType != null ? parentType : DomainType.both.name());
                }

                domain.setParams(params);
            }
        } catch (SQLException ex) {
            Log.l.error("SQL error", ex);
            throw new DBException("cyberix_ems", ex, "SQL error: ", ex.getMessage());
        } catch (Exception ex) {
            throw new SystemErrorException(ex, "Unknown system error");
        }
    }

    public String getRootDomainName() {
        try {
            // The root name is cached after the first successful lookup and never reloaded; on
            // CyberixException it is logged and the cached value, possibly null, is returned.
            if(StringUtils.isEmpty(root)) {
                root = getRootDomain().getName();
            }
        } catch (CyberixException e) {
            Log.l.error("Error: ", e);
        }
        return root;
    }

    /**
     * Loads the domain whose parentId is 0, with its id, name, description and fullName, and loads
     * its parameters with inheritance. Returns null when no such row exists. If there are several,
     * only the first row read is used.
     */
    public Domain getRootDomain() throws CyberixException {
        String sql = String.format("SELECT %s,%s,%s,%s FROM %s WHERE %s=?",
                DOMAINS.id,
                DOMAINS.name,
                DOMAINS.descr,
                DOMAINS.fullName,
                DOMAINS_TABLE,
                DOMAINS.parentId);
        try (Connection connection = emsPool.getConnection();
             PreparedStatement statement = connection.prepareStatement(sql)) {
            statement.setInt(1, 0);
            try (ResultSet rs = statement.executeQuery()) {
                if (rs.next()) {
                    Domain domain = new Domain(rs.getInt(1), 0, rs.getString(2), rs.getString(3), rs.getString(4));
                    // The parameter load reuses this connection. The ancestor search that it may
                    // start takes a connection of its own from the pool.
                    fillDomainParams(domain, connection, true);
                    return domain;
                }
            }
        } catch (SQLException ex) {
            Log.l.error("SQL error", ex);
            throw new DBException("cyberix_ems", ex, "SQL error: ", ex.getMessage());
        } catch (Exception ex) {
            throw new SystemErrorException(ex, "Unknown system error");
        }
        return null;
    }

    /**
     * Метод возвращает дерево domain'ов. Отображение всех веток вплоть до листьев.
     * @param domain искомый domain
     * @return дерево domain'ов
     * @throws CyberixException
     */
    public TreeElement<Domain> getDomainAsTree(final Domain domain) throws CyberixException {
        try (Connection connection = emsPool.getConnection()){
            // The subtree query matches on fullName, so a Domain built without one has it read
            // from DOMAINS first.
            if (domain.getFullName() == null) {
                setFullNameDomain(connection, domain);
            }
            // Получаем все вложенные домены
            final Map<Integer, Domain> allDomainsMap = getAllNestedDomains(connection, domain.getFullName());
            // Проставляем недостающие параметры домена
            fillDomainAllParams(allDomainsMap);
            // Строим дерево domain'ов, и отдаем первый элемент
            return buildDomainTree(allDomainsMap, domain).get(0);
        } catch (Exception ex) {
            // Every failure is logged and wrapped, including a DBException from the helpers, so
            // callers see only SystemErrorException.
            Log.l.error("getDomainAsTree error", ex);
            throw new SystemErrorException(ex, "Unknown system error");
        }
    }

    /**
     * Устанавливает зачение fullName в domain.
     * @param connection соединение с БД
     * @param domain данные об домене
     */
    private void setFullNameDomain(Connection connection, Domain domain) throws DBException {
        String sql = "SELECT fullName FROM DOMAINS WHERE id = ?";
        try (PreparedStatement statement = connection.prepareStatement(sql)) {
            statement.setInt(1, domain.getId());
            try (ResultSet rs = statement.executeQuery()) {
                if (rs.next()) {
                    domain.setFullName(rs.getString(DOMAINS.fullName.name()));
                }
            }
        } catch (SQLException ex) {
            Log.l.error("SQL error", ex);
            throw new DBException("cyberix_ems", ex, "SQL error: ", ex.getMessage());
        }
    }

    /**
     * Получение всех вложенных доменов.
     * @param connection соединение с БД
     * @param fullNameDomain полное наименование домена
     * @return Map. Ключ id домена, значение domain
     */
    private Map<Integer, Domain> getAllNestedDomains(Connection connection, String fullNameDomain) throws DBException {
        Map<Integer, Domain> domains = new HashMap<>();
        String sql = """
                SELECT DOMAINS.id, DOMAINS.name, DOMAINS.descr, DOMAINS.parentId,
                 GROUP_CONCAT(DISTINCT CONCAT(DOMAIN_PARAMS.param_name, ':', DOMAIN_PARAMS.param_value)) AS names_values
                 FROM DOMAINS LEFT JOIN DOMAIN_PARAMS ON DOMAINS.id = DOMAIN_PARAMS.domain_id
                 WHERE DOMAINS.fullName = ? or DOMAINS.fullName like ?
                 GROUP BY DOMAINS.id, DOMAINS.name;
                """;
        try (PreparedStatement statement = connection.prepareStatement(sql)) {
            statement.setString(1, fullNameDomain);
            // Descendant pattern: for fullName 'b.r' it matches 'a.b.r' and 'x.a.b.r', but not
            // 'ab.r'.
            statement.setString(2, "%." + fullNameDomain);
            try (ResultSet rs = statement.executeQuery()) {
                while (rs.next()) {
                    final int id = rs.getInt(DOMAINS.id.name());
                    final Domain domain = new Domain(id, rs.getInt(DOMAINS.parentId.name()),
                            rs.getString(DOMAINS.name.name()), rs.getString(DOMAINS.descr.name()));

                    final String namesValuesStr = rs.getString("names_values");
                    if (namesValuesStr != null) {
                        // Splits the 'name:value' pairs. Example: 'domain_type:both,hotel_id:12'
                        // gives {domain_type=both, hotel_id=12}. A pair without ':' maps its name
                        // to an empty string, and for 'k:v:w' only 'v' is kept. Collectors.toMap
                        // throws IllegalStateException if one name appears twice.
                        String[] namesValues = namesValuesStr.split(",");
                        Map<String, String> params = Arrays.stream(namesValues)
                                .map(nv -> nv.split(":"))
                                .collect(Collectors.toMap(
                                        arr -> arr[0],
                                        arr -> arr.length > 1 ? arr[1] : "")
                                );
                        domain.setParams(params);
                    }
                    domains.put(id, domain);
                }
            }
        } catch (SQLException ex) {
            Log.l.error("SQL error", ex);
            throw new DBException("cyberix_ems", ex, "SQL error: ", ex.getMessage());
        }
        return domains;
    }

    /**
     * Метод проставляет в недостающие параметры домена.
     * Если тип домена не определен, берем тип ближайшего родителя. Если не удается ставим both.
     * @param allDomains список всех вложенных domain
     */
    private void fillDomainAllParams(Map<Integer, Domain> allDomains) {
        for (final Map.Entry<Integer, Domain> entry : allDomains.entrySet()) {
            Map<String, String> params = entry.getValue().getParams();
            // A domain that was loaded without parameters starts here from an empty map.
            if (params == null) {
                params = new HashMap<>();
            }
            if(DomainType.getByName(params.get(DomainProperty.domain_type.name())) == null) {
                String parentType = null;
                    // The walk starts at the domain's own id, so the first value getParam reads is
                    // the domain's own. The walk moves up one parent at a time while the value
                    // read is null.
                    int parentId = entry.getKey();
                    while (parentType == null) {
                        final Domain domain = allDomains.get(parentId);
                        // Родитель вне загруженного поддерева
                        if (domain == null) {
                            break;
                        }
                        parentType = domain.getParam(DomainProperty.domain_type.name());
                        parentId = domain.getParentId();
                        // A domain with parentId 0 is the root, so nothing above it can be
                        // searched. Its own value, read just before this check, was the last
                        // candidate.
                        if (parentId == 0) {
                            break;
                        }
                    }
                    // Example: leaf 9 under 5 under 2, where only 2 holds type T, gives T. If 2
                    // lies above the loaded subtree, the walk stops at the missing entry and
                    // 'both' is used.
                    params.put(DomainProperty.domain_type.name(), parentType != null ?
                            parentType :
                            DomainType.both.name());
                    entry.getValue().setParams(params);
            }
        }
    }

    /**
     * Строит дерево domain'ов
     * @param allDomainsMap все вложенные domain'ы
     * @param root корень
     */
    private List<TreeElement<Domain>> buildDomainTree(Map<Integer, Domain> allDomainsMap, Domain root) {
        final List<TreeElement<Domain>> result = new ArrayList<>();
        // Groups the loaded domains by parent id, so finding a domain's children takes one map
        // lookup.
        final Map<Integer, List<Domain>> domainMap = allDomainsMap.values().stream()
                .collect(Collectors.groupingBy(Domain::getParentId));
        final Stack<Map.Entry<Domain, List<TreeElement<Domain>>>> stackDomain = new Stack<>();

        // Each stack entry pairs a domain with the list that will receive its children's
        // TreeElements.
        stackDomain.push(Map.entry(root, new ArrayList<>()));

        while (!stackDomain.isEmpty()) {
            final Map.Entry<Domain, List<TreeElement<Domain>>> current = stackDomain.pop();
            final Domain currentDomain = current.getKey();
            final List<TreeElement<Domain>> leafs = current.getValue();
            // A domain with no children gets the immutable empty list, so the loop below does
            // nothing for it.
            final List<Domain> children = domainMap.getOrDefault(currentDomain.getId(), Collections.emptyList());

            // Обрабатываем в обратном порядке.
            for (int i = children.size() - 1; i >= 0; i--) {
                // Children are added to leafs from last to first and pushed in that same order, so
                // they are popped in their original order. The leafs list itself ends up holding
                // them reversed.
                final Domain childDomain = children.get(i);
                final List<TreeElement<Domain>> childLeafs = new ArrayList<>();
                // The list handed to the child's TreeElement is the same list object that receives
                // the child's own children when the child is popped later.
                final TreeElement<Domain> element = new TreeElement<>(childDomain, childLeafs);
                leafs.add(element);
                stackDomain.push(Map.entry(childDomain, childLeafs));
            }

            // Each popped domain adds one element to result, so result is a pre-order listing and
            // result.get(0) is the root that was passed in.
            final TreeElement<Domain> element = new TreeElement<>(currentDomain, leafs);
            result.add(element);
        }

        return result;
    }

    /**
     * Returns full domain's subtree
     * @param domain - root domain
     * @throws CyberixException
     */
    @Deprecated
    public List<NbiDomain2> getFullDomains(final Domain domain, final String parent) throws CyberixException {
        final TreeElement<Domain> treeElement = getDomainAsTree(domain);
        // Builds the whole subtree with getDomainAsTree and converts it with
        // DomainUtils.getFullDomains under the given parent name.
        return DomainUtils.getFullDomains(treeElement, parent);
    }

    /**
     * Розширює список доменів типом домена.
     * @param roots - список дозволених корінів.
     * @return список розширених доменів
     * @throws CyberixException
     */
    public List<NbiDomain2> getEnrichedDomains(final Collection<String> roots) throws CyberixException {
        LinkedList<NbiDomain2> raw = new LinkedList<>();

        // Pages of 1000 rows are fetched until an empty page comes back. Example: 2,500 matching
        // rows take pages at skip 0, 1000 and 2000 (1000, 1000 and 500 rows), plus a fourth, empty
        // page at 3000 that ends the loop.
        int count = 1000;
        int skip = 0;

        while (true) {
            List<NbiDomain2> part = getFullDomains(roots, skip, count);
            if (part.isEmpty()) {
                break;
            }
            raw.addAll(part);
            skip += count;
        }

        // Keys the rows by full name in first-seen order, which follows the query's id order. A
        // second row with the same name replaces the value but keeps the first position. The
        // values are the same objects held in raw, so the types set below show up in the returned
        // list.
        LinkedHashMap<String, NbiDomain2> map = raw.stream()
                .collect(LinkedHashMap::new, (m, e) -> m.put(e.getDomain(), e), HashMap::putAll);

        for (NbiDomain2 e : map.values()) {
            if (e.getType() == null) {
                // A domain for which DomainUtils.getParentDomain gives no parent name gets 'both'.
                String parent = DomainUtils.getParentDomain(e.getDomain());

                if (parent == null) {
                    e.setType(DomainType.both.name());
                } else {
                    // Takes the parent's type if the parent was loaded. An unloaded parent, or a
                    // parent whose type is still null, gives 'both', because Optional.map turns a
                    // null type into empty. A parent that comes earlier in the map has already
                    // been filled, so types pass down chains of untyped domains in that order.
                    String parentType = Optional.ofNullable(map.get(parent)).map(NbiDomain2::getType).orElse(DomainType.both.name());
                    e.setType(parentType);
                }
            }
        }

        // Returns raw rather than the map, so repeated rows stay in the result.
        return raw;
    }

    /**
     * Returns one page of the domains under any of the given roots, roots included. Each entry
     * holds the full name, description and stored domain_type, which is null when unset. Rows are
     * ordered by id and cut with LIMIT skip, count. roots must hold at least one name, because its
     * conditions make up the whole WHERE clause.
     */
    public List<NbiDomain2> getFullDomains(Collection<String> roots, int skip, int count) throws CyberixException {

        final StringBuilder sb = new StringBuilder(FULL_DOMAINS_WHAT);

        List<String> wheres = new LinkedList<>();
        List<PreparedValueConsumer> prepared = new LinkedList<>();
        for (String root : roots) {
            wheres.add("fullName = ? OR fullName LIKE ?");
            // Binders are queued in placeholder order, two per root. Example: roots ['b.r', 'c.r']
            // fill placeholder 1 with 'b.r', 2 with '%.' plus the escaped 'b.r', 3 with 'c.r', 4
            // with '%.' plus the escaped 'c.r', then 5 with skip and 6 with count.
            prepared.add((i, ps) -> ps.setString(i, root));

            prepared.add((i, ps) -> ps.setString(i, "%." + CommonUtils.escapeLike(root)));
        }
        sb.append(wheres.stream().collect(Collectors.joining(" OR ", "WHERE ", " ")));
        sb.append("ORDER BY a.id LIMIT ?, ?");
        prepared.add((i, ps) -> ps.setInt(i, skip));
        prepared.add((i, ps) ->ps.setInt(i, count));

        try (Connection connection = emsPool.getConnection();
             PreparedStatement ps = connection.prepareStatement(sb.toString())) {

            // JDBC placeholders are numbered from 1, hence i + 1.
            for (int i = 0; i < prepared.size(); i++) {
                prepared.get(i).apply(i + 1, ps);
            }

            try (ResultSet set = ps.executeQuery()) {
                ArrayList<NbiDomain2> list = new ArrayList<>();
                while (set.next()) {
                    // The LEFT JOIN takes only DOMAIN_PARAMS rows named domain_type, so column 3
                    // is that type or null.
                    NbiDomain2 item = new NbiDomain2(set.getString(1), set.getString(2), set.getString(3));
                    list.add(item);
                }
                return list;
            }
        } catch (SQLException ex) {
            Log.l.error("SQL error", ex);
            throw new DBException("cyberix_ems", ex, "SQL error: ", ex.getMessage());
        }
    }

    /**
     * Returns definite domain object or children domains
     * @param parentId nullable
     * @param path nullable
     * @return root domain if parentId and path are not specified,
     * otherwise the children of the specified domain
     * @throws CyberixException
     */
    public List<NbiDomainFlat> getDomainsFlat(Integer parentId, String  path, UserDetails role) throws CyberixException {
        // No parentId and no path returns only the root; a non-empty path wins over parentId. SQL
        // errors become WRONG_DB, CyberixException is logged and rethrown, anything else is wrapped.
        try (Connection connection = emsPool.getConnection()){
            if (parentId == null && StringUtils.isEmpty(path)) {
                NbiDomainFlat domainFlat = getRootDomainFlat();
                checkAccessRights(domainFlat.getName(), role);
                return Collections.singletonList(domainFlat);
            }
            Domain domain;
            if (StringUtils.isEmpty(path)) {
                // Lookup by parent id. An id with no row fails with DOMAIN_NOT_EXISTS.
                domain = getDomainById(connection, parentId);
            } else {
                // Lookup by path walks down from the root one name at a time, as getDomainByPath
                // describes.
                domain = getDomainByPath(connection, path);
            }
            // Access is checked on the requested domain before its children are read, so a refused
            // check throws before any child is returned.
            checkAccessRights(domain.getFullName(), role);
            return getSubDomainsFlat(connection, domain);
        } catch (SQLException ex) {
            Log.db.error(ex);
            throw new CyberixException(ErrorCode.WRONG_DB);
        } catch (CyberixException exception) {
            Log.db.error(exception);
            throw exception;
        } catch (Exception e) {
            throw new CyberixException(e, new Object[0]);
        }
    }

    /**
     * Throws an exception if the user has no access to the domain.
     * @param fullName - full domain name
     * @param role - user role
     * @throws CyberixException - for forbidden access
     */
    private void checkAccessRights(String fullName, UserDetails role) throws CyberixException {
        if (role.isSuperuser()) return;

        // Any response code other than SUCCESS is turned back into its ErrorCode, with the
        // response detail as the message argument.
        NbiResponse response = DomainUtils.checkDomainR(fullName, role, false, true).getResponse();

        if (ErrorCode.SUCCESS.getCode() != response.getCode()) {
            throw new CyberixException(ErrorCode.getByCode(response.getCode()), new Object[]{response.getDetail()});
        }
    }

    /**
     * Describes the root for the flat view: its id, its name, whether it has children, and always
     * the type 'both', whatever is stored. Any failure is wrapped in CyberixException.
     */
    public NbiDomainFlat getRootDomainFlat() throws CyberixException {
        try (Connection connection = emsPool.getConnection()){
            // getRootDomain takes its own connection. The connection opened here serves only the
            // children check.
            Domain domain = getRootDomain();
            boolean children = domainHasChildren(connection, domain);
            NbiDomainFlat domainFlat = new NbiDomainFlat();
            domainFlat.setChildren(children);
            domainFlat.setId(domain.getId());
            domainFlat.setName(domain.getName());
            domainFlat.setType(DomainType.both.name());
            return domainFlat;
        } catch (Exception e) {
            throw new CyberixException(e, new Object[0]);
        }
    }

    /**
     * Existence check: LIMIT 1 stops at the first row whose parentId is this domain's id. The id
     * is formatted into the SQL text, and an SQLException is wrapped in CyberixException.
     */
    private boolean domainHasChildren(Connection connection, Domain domain) throws CyberixException {
        try (Statement statement = connection.createStatement()) {
            String sql = String.format("SELECT 1 FROM %s WHERE %s = %s LIMIT 1",
                    DOMAINS_TABLE,
                    DOMAINS.parentId,
                    domain.getId());
            try (ResultSet set = statement.executeQuery(sql)) {
                if (set.next()) {
                    return true;
                }
            }
        } catch (SQLException e) {
            throw new CyberixException(e, new Object[0]);
        }
        return false;
    }

    /**
     * Resolves a dotted path from the top down. The first segment must name a domain whose
     * parentId equals the root's parent id, which getRootDomain sets to 0. Each later segment must
     * name a child of the previous match. Example 'r.x.y': (0,'r') gives id 1, (1,'x') gives 5 and
     * (5,'y') gives 9, so domain 9 with parent 5 is returned. Any segment without a match fails
     * with DOMAIN_NOT_EXISTS.
     */
    private Domain getDomainByPath(Connection connection, String path) throws CyberixException, SQLException {
        String sql = String.format("SELECT %s, %s, %s, %s, %s FROM %s WHERE %s=? AND %s=?",
                    DOMAINS.id, DOMAINS.parentId, DOMAINS.name, DOMAINS.descr, DOMAINS.fullName, DOMAINS_TABLE, DOMAINS.parentId, DOMAINS.name);

        try (PreparedStatement statement = connection.prepareStatement(sql)) {
            int parentId = 0;
            int id = getRootDomain().getParentId();
            String[] parts = path.split("\\.");

            String name = parts[0];
            String descr = null;
            String fullName = null;
            for (int i = 0; i < parts.length; i++) {
                name = parts[i];
                statement.setInt(1, id);
                statement.setString(2, name);
                try (ResultSet set = statement.executeQuery()) {
                    if (!set.next()) {
                        throw new CyberixException(ErrorCode.DOMAIN_NOT_EXISTS);
                    }
                    id = set.getInt(DOMAINS.id.name());
                    parentId = set.getInt(DOMAINS.parentId.name());
                    descr = set.getString(DOMAINS.descr.name());
                    fullName = set.getString(DOMAINS.fullName.name());
                }
            }
            return new Domain(id, parentId, name, descr, fullName);
        }

    }

    /**
     * Loads a domain by id, including its fullName, with the id formatted into the SQL through %d.
     * No row throws DOMAIN_NOT_EXISTS, so null is never returned.
     */
    private Domain getDomainById(Connection connection, Integer id) throws CyberixException, SQLException {
        Domain domain = null;
        try (Statement statement = connection.createStatement()) {
            String sql = String.format("SELECT %s, %s, %s, %s, %s FROM %s WHERE %s=%d",
                    DOMAINS.name, DOMAINS.descr, DOMAINS.id, DOMAINS.parentId, DOMAINS.fullName, DOMAINS_TABLE, DOMAINS.id, id);
            try (ResultSet set = statement.executeQuery(sql)) {
                if (!set.next()) {
                    throw new CyberixException(ErrorCode.DOMAIN_NOT_EXISTS);
                }
                domain = new Domain(set.getInt(DOMAINS.id.name()), set.getInt(DOMAINS.parentId.name()),
                        set.getString(DOMAINS.name.name()), set.getString(DOMAINS.descr.name()), set.getString(DOMAINS.fullName.name()));

            }
        }
        return domain;
    }

    /**
     * Lists the direct children of parent in id order for the flat view, each with its resolved
     * type and a has-children flag.
     */
    private List<NbiDomainFlat> getSubDomainsFlat(Connection connection, Domain parent) throws SQLException, CyberixException {

        // A null parent fails with a bare CyberixException.
        if (parent == null) {
            throw new CyberixException();
        }

        try (Statement statement = connection.createStatement();
             PreparedStatement hasChildrenStatement =
                     connection.prepareStatement(String.format("SELECT 1 FROM %s WHERE parentId = ? limit 1",
                             DOMAINS_TABLE));
             ResultSet resultSet =
                     statement.executeQuery(String.format("SELECT %s, %s FROM %s WHERE %s = %s ORDER BY %s",
                     DOMAINS.name, DOMAINS.id,
                     DOMAINS_TABLE, DOMAINS.parentId, parent.getId(), DOMAINS.id))) {
            List<NbiDomainFlat> domains = new ArrayList<>();
            while (resultSet.next()) {
                String name = resultSet.getString(1);
                int id = resultSet.getInt(2);

                // get domain type
                Domain domain = new Domain(id, parent.getId(), name, null);
                // Resolves the type through getDomainParam: the child's own non-blank domain_type,
                // else the nearest ancestor's, else 'both'. Any non-blank stored value is used,
                // whether DomainType recognises it or not. Each call borrows another pooled
                // connection.
                String parentType = getDomainParam(domain, DomainProperty.domain_type.name(), true);
                String type = parentType != null ? parentType : DomainType.both.name();

                // One reusable prepared statement answers the has-children question for each child
                // id.
                hasChildrenStatement.setInt(1, id);
                ResultSet set = hasChildrenStatement.executeQuery();
                boolean children = false;
                if (set.next()) {
                    children = true;
                }

                NbiDomainFlat simpleDomain = new NbiDomainFlat(id, name, type, children);
                domains.add(simpleDomain);
            }
            return domains;
        }
    }

    /**
     * @param domain domain to search
     * @param paramName searchable parameter's name
     * @param searchInherited whether search through parent domains when requested parameter is not set yet
     * @return parameter value from found domain
     */
    public String getDomainParam(Domain domain, String paramName, boolean searchInherited) throws CyberixException {
        String domainParentIdQuery = "SELECT " + DOMAINS.parentId.name() + " FROM " + DOMAINS_TABLE + " WHERE " + DOMAINS.id.name() + "=?";
        String parameterQuery = "SELECT " + DOMAIN_PARAMS.param_value.name() + " FROM " + DOMAIN_PARAMS_TABLE + " WHERE " + DOMAIN_PARAMS.domain_id.name() + "=? AND " + DOMAIN_PARAMS.param_name.name() + "=?";
        try (Connection connection = emsPool.getConnection();
             PreparedStatement paramStatement = connection.prepareStatement(parameterQuery);
             PreparedStatement domainStatement = connection.prepareStatement(domainParentIdQuery)) {

            // The parameter name is bound once. Only the domain id changes as the search climbs.
            paramStatement.setString(2, paramName);

            Integer domainId = domain.getId();
            Integer parentId = domain.getParentId();

            // Trace: domain 7 with parent 3, where 3's parent is 1, 1's parent is 0, and no value
            // is stored anywhere. The search checks 7, moves to 3 and reads its parent 1; checks
            // 3, moves to 1 and reads parent 0; checks 1, then returns null because parentId is 0.
            // The domain whose parentId is 0 is therefore checked too.
            while (true) {
                paramStatement.setInt(1, domainId);

                try (ResultSet paramRs = paramStatement.executeQuery()) {
                    if (paramRs.next()) {
                        String result = paramRs.getString(1);
                        // A row holding a blank value counts as unset, and the search goes on to
                        // the parent.
                        if (StringUtils.isNotBlank(result)) {
                            return result;
                        }
                    }
                }

                // Without searchInherited, only the starting domain is checked.
                if (!searchInherited || parentId == null || parentId == 0) {
                    return null;
                } else {
                    domainId = parentId;
                }

                domainStatement.setInt(1, domainId);
                try (ResultSet parentRs = domainStatement.executeQuery()) {
                    if (parentRs.next()) {
                        parentId = parentRs.getInt(1);
                    } else {
                        // A parent id with no DOMAINS row is logged and treated as the top, so
                        // that id is checked once and then the search ends.
                        Log.db.warn("Parent of domain with id %d not found", domainId);
                        parentId = 0;
                    }
                }
            }
        } catch (SQLException e) {
            throw new DBException("ems", e);
        }
    }

    /**
     * Reads every stored parameter of the domain on the caller's connection, without inheritance.
     * A domain without rows gives an empty map. The id reaches the SQL through DSL.dbEquals.
     */
    public Map<String, String> getDomainParams(int domainId, Connection connection) throws DBException {
        Map<String, String> result = new HashMap<>();

        String sql = DSL.select().from(DOMAIN_PARAMS_TABLE).where(DSL.dbEquals(DOMAIN_PARAMS.domain_id.name(), String.valueOf(domainId))).sql();
        try (PreparedStatement statement = connection.prepareStatement(sql);
             ResultSet resultSet = statement.executeQuery()) {
            while (resultSet.next()) {
                String paramName = resultSet.getString(DOMAIN_PARAMS.param_name.name());
                String paramValue = resultSet.getString(DOMAIN_PARAMS.param_value.name());
                result.put(paramName, paramValue);
            }
        } catch (SQLException ex) {
            Log.l.error("SQL error", ex);
            throw new DBException("cyberix_ems", ex, "SQL error: ", ex.getMessage());
        }
        return result;
    }

    /**
     * Replaces all stored parameters of the domain: it deletes every row for the domain's id, then
     * inserts one row per map entry. It runs on the caller's connection and does not commit, so
     * addDomain and editDomain decide whether the rewrite is kept. A null map leaves the domain
     * with no parameters.
     */
    private void saveDomainParams(Domain domain, Connection connection) throws CyberixException {
        int domainId = domain.getId();
        String deletionSql = DSL.delete().from(DOMAIN_PARAMS_TABLE).where(DSL.dbEquals(DOMAIN_PARAMS.domain_id.name(), String.valueOf(domainId))).sql();
        String insertionSql = DSL.insertInto(DOMAIN_PARAMS_TABLE,
                DOMAIN_PARAMS.domain_id.name(),
                DOMAIN_PARAMS.param_name.name(),
                DOMAIN_PARAMS.param_value.name()).sql();

        try (PreparedStatement deletionStatement = connection.prepareStatement(deletionSql);
             PreparedStatement insertionStatement = connection.prepareStatement(insertionSql)) {
            deletionStatement.executeUpdate();

            Map<String, String> params = domain.getParams();
            if (params != null) {
                // The id is bound once. Only the name and value change from row to row.
                insertionStatement.setInt(1, domainId);

                for (Map.Entry<String, String> param : params.entrySet()) {
                    insertionStatement.setString(2, param.getKey());
                    insertionStatement.setString(3, param.getValue());
                    insertionStatement.executeUpdate();
                }
            }
        } catch (SQLException ex) {
            Log.l.error("SQL error", ex);
            throw new DBException("cyberix_ems", ex, "SQL error: ", ex.getMessage());
        } catch (Exception ex) {
            throw new SystemErrorException(ex, "Unknown system error");
        }
    }

    /**
     * Deletes the domain and every domain below it in one statement, and returns the number of
     * DOMAINS rows removed. Example: 'b.r' removes 'b.r', 'a.b.r' and 'x.a.b.r'. PARAMS role
     * bindings are not touched here; deleteDomainDependencies handles them.
     */
    public int deleteDomain(String domain) throws CyberixException {
        try (Connection connection = emsPool.getConnection();
             PreparedStatement ps = connection.prepareStatement("DELETE FROM DOMAINS WHERE fullName = ? OR fullName LIKE CONCAT('%.', ?)")) {
            ps.setString(1, domain);
            ps.setString(2, CommonUtils.escapeLike(domain));
            return ps.executeUpdate();
        } catch (SQLException ex) {
            Log.l.error("SQL error", ex);
            throw new DBException(emsPool.getName(), ex);
        }
    }

    /**
     * Inserts a domain under parentDomain, or with parentId 0 when parentDomain is null, and
     * stores params in the same transaction. fullName is written as given and is not derived from
     * the parent. Returns the new domain with its generated id, or null when the insert yields no
     * key.
     */
    public Domain addDomain(Domain parentDomain, String name, String descr, Map<String, String> params, String fullName) throws CyberixException {
        try (Connection connection = emsPool.getConnection()) {
            // Duplicates are checked only among the parent's children, by exact byte-wise name.
            // With no parent, nothing is checked.
            if (parentDomain != null && findDomain(name, parentDomain.getId(), connection) != null) {
                throw CyberixException.localized(ErrorCode.DOMAIN_ALREADY_EXISTS, name);
            }
            int parentId = parentDomain != null ? parentDomain.getId() : 0;
            // The database computes pathMD5 from the same fullName, which is why fullName is bound
            // twice, to placeholders 4 and 5.
            String sql = String.format("INSERT INTO %s (%s,%s,%s,%s,%s) VALUES (?,?,?,?,md5(?))",
                    DOMAINS_TABLE,
                    DOMAINS.parentId,
                    DOMAINS.name,
                    DOMAINS.descr,
                    DOMAINS.fullName,
                    DOMAINS.pathMD5);
            connection.setAutoCommit(false);
            try (PreparedStatement statement = connection.prepareStatement(sql, Statement.RETURN_GENERATED_KEYS)) {
                statement.setInt(1,parentId);
                statement.setString(2, name);
                // setNull with VARCHAR stores SQL NULL when there is no description.
                if (descr == null) {
                    statement.setNull(3, Types.VARCHAR);
                } else {
                    statement.setString(3, descr);
                }
                statement.setString(4, fullName);
                statement.setString(5, fullName);
                statement.executeUpdate();
                try (ResultSet rs = statement.getGeneratedKeys()) {
                    if (rs.next()) {
                        int id = rs.getInt(1);
                        // The returned Domain does not carry fullName.
                        Domain domain = new Domain(id, parentId, name, descr);
                        domain.setParams(params);
                        saveDomainParams(domain, connection);
                        connection.commit();
                        return domain;
                    }
                }
                // No generated key came back: the insert is rolled back and the method falls
                // through to return null.
                dbRollback(connection);
            } catch (SQLException | CyberixException e) {
                dbRollback(connection);
                throw e;
            } finally {
                setAutoCommit(connection);
            }
        } catch (SQLException ex) {
            Log.l.error("SQL error", ex);
            throw new DBException("cyberix_ems", ex, "SQL error: ", ex.getMessage());
        }
        return null;
    }

    /**
     * Updates the description of the domain named name under parentDomain (parentId 0 when null)
     * and merges its parameters. Before anything else, each profile id is checked against the
     * other domains holding it. An ancestor holding the id aborts the edit, and descendants
     * holding it lose it. All writes share one connection with auto-commit off, and a failure
     * inside the update block rolls back.
     */
    public void editDomain(Domain parentDomain, String name, String fullName, String descr, Map<String, String> params, List<Integer> profileIds) throws CyberixException {
        Integer parentId = parentDomain != null ? parentDomain.getId() : 0;
        try (Connection connection = emsPool.getConnection()) {
            connection.setAutoCommit(false);

            // Проверяем на то, что доменам не равны ProfileId любого собственного потомка.
            for (Integer profileId: profileIds) {
                validateProfileInDomains(fullName, profileId, connection);
            }

            // The domain is located by name and parent id, not by fullName.
            Domain currentDomain = findDomain(name, parentId, connection);
            if (currentDomain == null) {
                throw CyberixException.localized(ErrorCode.DOMAIN_NOT_EXISTS, name);
            }
            Integer id = currentDomain.getId();
            // Example: stored {a=1, b=2} with params {b='', c=3} merge to {a=1, b='', c=3}. b is
            // then removed because its new value is blank, leaving {a=1, c=3}. Keys absent from
            // params keep their stored value. A value of 'null', in any case, also removes the
            // key.
            Map<String, String> existingParams = getDomainParams(id, connection);
            Map<String, String> newParams = new HashMap<>();
            newParams.putAll(existingParams);
            newParams.putAll(params);

            getParamsToDelete(params).stream().forEach(newParams::remove);

            String sql = String.format("UPDATE %s SET %s=? where %s=?", DOMAINS_TABLE,
                    DOMAINS.descr, DOMAINS.id);

            try (PreparedStatement statement = connection.prepareStatement(sql, Statement.RETURN_GENERATED_KEYS)) {
                // A null descr is bound as null through setString, which clears the description.
                statement.setString(1, descr);
                statement.setInt(2, id);
                statement.executeUpdate();

                Domain newDomain = new Domain(id, parentId, name, descr);
                newDomain.setParams(newParams);
                // Rewrites every parameter row from the merged map.
                saveDomainParams(newDomain, connection);
            } catch (SQLException | CyberixException e) {
                dbRollback(connection);
                throw e;
            } finally {
                setAutoCommit(connection);
            }

        } catch (SQLException ex) {
            Log.l.error("SQL error", ex);
            throw new DBException("cyberix_ems", ex, "SQL error: ", ex.getMessage());
        }
    }

    /**
     * Returns the DOMAINS change counter as an int, or NO_DB_HASH (-1) when no counter row exists.
     * SQL errors are logged and rethrown as DBException.
     */
    public int getDomainsHash() throws CyberixException {
        try (Connection connection = emsPool.getConnection();
             Statement statement = connection.createStatement();
             ResultSet set = statement.executeQuery(CHANGED_SQL)) {
            if (set.next()) {
                return set.getInt(1);
            }
            return NO_DB_HASH;
        } catch (SQLException ex) {
            Log.l.error("SQL error", ex);
            throw new DBException("cyberix_ems", ex, "SQL error: ", ex.getMessage());
        }
    }

    /**
     * Full names of the domains that hold every given parameter with the given value (all domains
     * for no parameters), ordered by id.
     */
    public List<String> getDomainsByParams(Map<String, String> params) throws CyberixException {
        // The '1=1' base lets every filter be appended the same way, with ' AND '.
        StringBuilder sql = new StringBuilder("SELECT d.fullName FROM " + DOMAINS_TABLE + " d WHERE 1=1");
        List<String> values = new ArrayList<>();
        if (params != null) {
            for (Map.Entry<String, String> param : params.entrySet()) {
                // Adds one EXISTS clause per entry, so a domain must match all of them. Example:
                // {hotel_id=12, domain_type=T} adds two clauses and binds hotel_id, 12,
                // domain_type and T to placeholders 1 to 4, in the map's iteration order.
                sql.append(" AND EXISTS (SELECT 1 FROM " + DOMAIN_PARAMS_TABLE
                        + " p WHERE p.domain_id = d.id AND p.param_name = ? AND p.param_value = ?)");
                values.add(param.getKey());
                values.add(param.getValue());
            }
        }
        sql.append(" ORDER BY d.id");
        try (Connection connection = emsPool.getConnection();
             PreparedStatement statement = connection.prepareStatement(sql.toString())) {
            for (int i = 0; i < values.size(); i++) {
                statement.setString(i + 1, values.get(i));
            }
            List<String> result = new ArrayList<>();
            try (ResultSet rs = statement.executeQuery()) {
                while (rs.next()) {
                    result.add(rs.getString(1));
                }
            }
            return result;
        } catch (SQLException ex) {
            Log.l.error("SQL error", ex);
            throw new DBException("cyberix_ems", ex, "SQL error: ", ex.getMessage());
        }
    }

    @Deprecated
    private Domain findDomainByPathMD5(String domainPath, Connection connection, boolean fillParams, boolean isParamsInherit) throws CyberixException {

        String sql = String.format("SELECT %s, %s, %s, %s FROM %s WHERE binary %s =  md5(?)",
                DOMAINS.id,
                DOMAINS.parentId,
                DOMAINS.name,
                DOMAINS.descr,
                DOMAINS_TABLE,
                DOMAINS.pathMD5);
        try (PreparedStatement statement = createPreparedStatement(connection, sql, domainPath);
             ResultSet rs = statement.executeQuery()) {
            if (rs.next()) {
                Domain domain = new Domain(rs.getInt(1), rs.getInt(2), rs.getString(3), rs.getString(4));
                if (fillParams) {
                    fillDomainParams(domain, connection, isParamsInherit);
                }
                return domain;
            }
        } catch (SQLException ex) {
            throw new DBException("cyberix_ems", ex, "SQL error: ", ex.getMessage());
        }
        return null;
    }

    /**
     * Finds the domain with exactly this fullName and stores domainPath as the result's fullName.
     * Parameters are loaded only when fillParams is set, and a miss returns null.
     */
    private Domain findDomainByFullName(String domainPath, Connection connection, boolean fillParams, boolean isParamsInherit)
            throws CyberixException {
        String sql = String.format("SELECT %s, %s, %s, %s FROM %s WHERE %s = ?",
                DOMAINS.id,
                DOMAINS.parentId,
                DOMAINS.name,
                DOMAINS.descr,
                DOMAINS_TABLE,
                DOMAINS.fullName);
        try (PreparedStatement statement = createPreparedStatement(connection, sql, domainPath);
            ResultSet rs = statement.executeQuery()) {
            if (rs.next()) {
                Domain domain = new Domain(rs.getInt(1), rs.getInt(2), rs.getString(3), rs.getString(4), domainPath);
                if (fillParams) {
                    fillDomainParams(domain, connection, isParamsInherit);
                }
                return domain;
            }
        } catch (SQLException ex) {
            throw new DBException("cyberix_ems", ex, "SQL error: ", ex.getMessage());
        }
        return null;
    }

    /**
     * Returns the other domains whose profile_id parameter lists profileId, each with its id, full
     * name and raw profile_id text. The REGEXP matches profileId as a whole comma-separated item:
     * for 5 it matches '5', '3,5' and '5,7', but not '15' or '51'. The edited domain itself is
     * excluded by fullName.
     */
    private List<DomainWithEntityProfile> getDomainListByProfileId(int profileId, Connection connection, String fullDomain) throws SQLException {
        List<DomainWithEntityProfile> domainList = new ArrayList<>();
        try (PreparedStatement stat = connection.prepareStatement("SELECT d.id, d.fullName, dp.param_value" +
                " from DOMAINS AS d INNER JOIN DOMAIN_PARAMS AS dp ON dp.domain_id = d.id" +
                " WHERE dp.param_name='profile_id'" +
                " AND dp.param_value REGEXP CONCAT('(^|,)', ?, '(,|$)')" +
                " AND d.fullName != ?",
                Statement.RETURN_GENERATED_KEYS)) {
            stat.setInt(1, profileId);
            stat.setString(2, fullDomain);

            try (ResultSet set = stat.executeQuery()) {
                while (set.next()) {
                    DomainWithEntityProfile idFullPath = new DomainWithEntityProfile(set.getInt(1), set.getString(2), set.getString(3));
                    domainList.add(idFullPath);
                }
            }
        }
        return domainList;
    }

    /**
     * Handles one profile id: loads the other holders, throws if one of them is an ancestor of
     * fullDomain, and strips the id from holders below fullDomain. Runs on the caller's
     * connection, inside its transaction.
     */
    private void validateProfileInDomains(String fullDomain, int profileId, Connection connection) throws SQLException, CyberixException {
        List<DomainWithEntityProfile> idFullPath = getDomainListByProfileId(profileId, connection, fullDomain);
        List<DomainWithEntityProfile> profileChildrenList = getProfileChildrenList(fullDomain, profileId, idFullPath);
        removeChildren(profileChildrenList, profileId, connection);
    }

    /**
     * Writes the reduced profile_id lists back for the descendants in one batch. An empty list
     * skips the database entirely.
     */
    private void removeChildren(List<DomainWithEntityProfile> profileChildrenList, int profileIdToRemove, Connection connection) throws SQLException {
        if (profileChildrenList.isEmpty()) {
            return;
        }

        // Удаление таргет перфоль айди.
        List<String> profileIds = removeTargetProfileIdFromChildrenList(profileChildrenList, profileIdToRemove);

        try (PreparedStatement statement = connection.prepareStatement("UPDATE DOMAIN_PARAMS SET param_value = ? WHERE param_name='profile_id' AND domain_id=?")) {
            for (int i = 0; i < profileChildrenList.size(); i++) {
                // profileIds is built from profileChildrenList by a one-to-one map, so index i of
                // both lists refers to the same domain.
                statement.setString(1, profileIds.get(i));
                statement.setInt(2, profileChildrenList.get(i).getDomainId());
                statement.addBatch();
            }
            statement.executeBatch();
        }
    }

    /**
     * Trims each comma-separated item and removes the first item equal to the id. Example for 5:
     * '3, 5,7' becomes '3,7', and '5' becomes an empty string.
     */
    private List<String> removeTargetProfileIdFromChildrenList(List<DomainWithEntityProfile> profileChildrenList, int profileIdToRemove) {
        return profileChildrenList
                .stream()
                .map(DomainWithEntityProfile::getProfileId)
                .map(profileIdAsString -> profileIdAsString.split(","))
                .map(profileIdsArray -> {
                    List<String> profileIdArray = Arrays.stream(profileIdsArray).map(String::trim).collect(Collectors.toList());
                    profileIdArray.remove(String.valueOf(profileIdToRemove));
                    return String.join(",", profileIdArray);
                })
                .collect(Collectors.toList());
    }

    private List<DomainWithEntityProfile> getProfileChildrenList(String fullDomain, int profileId, List<DomainWithEntityProfile> idFullPath) throws CyberixException {
        List<DomainWithEntityProfile> childrenList = new ArrayList<>();
        for (DomainWithEntityProfile pair : idFullPath) {
            // A domain that fullDomain lies below counts as an ancestor and aborts the edit; one
            // that lies below fullDomain counts as a descendant and loses the profile.
            if (haveRelation(fullDomain, pair.getFullPath())) {
                throw CyberixException.localized(ErrorCode.PROFILE_IS_TAKEN_BY_PARENT, profileId, pair.getFullPath());
            } else if (haveRelation(pair.getFullPath(), fullDomain)) {
                childrenList.add(pair);
            }
        }
        return childrenList;
    }

    /**
     * Checks by suffix only. haveRelation('a.b.r', 'b.r') is true; haveRelation('ab.r', 'b.r') is
     * false because the '.' is required; and a name is never related to itself.
     */
    private boolean haveRelation(String children, String parent){
       return children.endsWith("." + parent);
    }

    @Deprecated
    public Domain getDomainByPathMD5(String domainPath, boolean loadParams, boolean isParamsInherit) throws CyberixException {
        if (StringUtils.isBlank(domainPath)) {
            throw CyberixException.localized(ErrorCode.INCORRECT_DOMAIN, "");
        }
        try (Connection connection = emsPool.getConnection()) {
            return findDomainByPathMD5(domainPath, connection, loadParams, isParamsInherit);
        } catch (SQLException e) {
            throw new DBException(emsPool.getName(), e);
        }
    }

    /**
     * Works like checkDomain, but the caller chooses whether to load parameters and whether to
     * inherit domain_type, and errors are not rewrapped. An SQLException from the connection
     * becomes a DBException named after emsPool.
     */
    public Domain getDomain(String domainPath, boolean loadParams, boolean isParamsInherit) throws CyberixException {
        if (StringUtils.isBlank(domainPath)) {
            throw CyberixException.localized(ErrorCode.INCORRECT_DOMAIN, "");
        }
        try (Connection connection = emsPool.getConnection()) {
            return findDomainByFullName(domainPath, connection, loadParams, isParamsInherit);
        } catch (SQLException e) {
            throw new DBException(emsPool.getName(), e);
        }
    }

    /**
     * Returns the first non-empty domain_type found on the domain or, walking up through
     * DomainUtils.getParentDomain, on its ancestors. Each step looks the path up by fullName, and
     * a path with no DOMAINS row fails with DOMAIN_NOT_EXISTS. When the top, a path without '.',
     * has no value, the result is null or the empty string that was stored. The value is not
     * checked against DomainType.
     */
    public String getDomainType(String fullPathDomain) throws CyberixException {
        if (StringUtils.isBlank(fullPathDomain)) {
            throw new CyberixException(ErrorCode.INCORRECT_DOMAIN);
        }
        String result = null;
        String sqlDomainParams = String.format("SELECT %s FROM %s WHERE %s = ? AND %s=?",
                DOMAIN_PARAMS.param_value,
                "DOMAIN_PARAMS",
                DOMAIN_PARAMS.domain_id,
                DOMAIN_PARAMS.param_name);

        String sqlDomains = String.format("SELECT %s FROM %s WHERE %s=?",
                DOMAINS.id,
                "DOMAINS",
                DOMAINS.fullName);

        try (Connection connection = emsPool.getConnection();
             PreparedStatement statementDomains = connection.prepareStatement(sqlDomains);
             PreparedStatement statementParams = connection.prepareStatement(sqlDomainParams)
        ) {
            int domainId;
            String path = fullPathDomain;
            while (StringUtils.isEmpty(result)) {
                statementDomains.setString(1, path);
                try (ResultSet resultSet = statementDomains.executeQuery()) {
                    if (resultSet.next()) {
                        domainId = resultSet.getInt(1);
                    } else {
                        throw new CyberixException(ErrorCode.DOMAIN_NOT_EXISTS);
                    }
                }
                statementParams.setInt(1, domainId);
                statementParams.setString(2, DomainProperty.domain_type.name());
                try (ResultSet rs = statementParams.executeQuery()) {
                    if (rs.next()) {
                        result = rs.getString(1);
                    }
                    // Пустой тип: ищем у родителя
                    if (StringUtils.isEmpty(result)) {
                        if (path.contains(".")) {
                            path = DomainUtils.getParentDomain(path);
                        } else {
                            break;
                        }
                    }
                }
            }
        } catch (SQLException e) {
            Log.db.error(e);
            throw new CyberixException(ErrorCode.WRONG_DB);
        }
        return result;
    }

    /**
     * Returns the id of a domain whose hotel_id parameter equals the value, or 0 for an empty
     * value or no match. When several domains match, the query's first row is taken. SQL errors
     * become WRONG_DB.
     */
    public int getByHotelId(String valueHotelId) throws CyberixException {
        if (StringUtils.isEmpty(valueHotelId)) {
            return 0;
        }
        try (Connection connection = emsPool.getConnection()) {
            try (PreparedStatement statement = connection.prepareStatement(UNIQUE_HOTEL_ID_SQL)) {
                statement.setString(1, DomainProperty.hotel_id.name());
                statement.setString(2, valueHotelId);
                try (ResultSet rs = statement.executeQuery()) {
                    if (rs.next()) {
                        return rs.getInt(1);
                    }
                }
            }
        } catch (SQLException e) {
            Log.db.error(e);
            throw new CyberixException(ErrorCode.WRONG_DB);
        }
        return 0;
    }

    /**
     * Any failure, including getting the connection, is wrapped in CyberixException.
     */
    public boolean domainHasChildren(Domain domain) throws CyberixException {
        try (Connection connection = emsPool.getConnection()) {
            return domainHasChildren(connection, domain);
        } catch (Exception e) {
            throw new CyberixException(e, new Object[0]);
        }
    }

    /**
     * Selects the full name, description and domain_type. The parameter name sits in the ON
     * clause, so domains without a type still appear, with a null third column.
     */
    private static final String FULL_DOMAINS_WHAT = "select a.fullName, a.descr, b.param_value from DOMAINS a LEFT JOIN DOMAIN_PARAMS b ON b.domain_id = a.id AND b.param_name = 'domain_type' ";

    private static final String FULL_DOMAINS_WHERE = "fullName = ? OR fullName LIKE ?";

    private static final String FULL_DOMAINS_TAIL = "ORDER BY a.id LIMIT ?, ?";

    /**
     * Returns the keys of params whose value is blank or 'null' in any case. editDomain removes
     * these keys from the merged map.
     */
    private List<String> getParamsToDelete(Map<String, String> params) {
        return params.keySet().stream()
                .filter(s -> {
                    String value = params.get(s);
                    return StringUtils.isBlank(value) || StringUtils.equalsIgnoreCase("null", value);
                }).collect(Collectors.toList());
    }

    private static final String DELETE_DOMAIN = "DELETE FROM DOMAINS WHERE fullName = ? OR fullName LIKE CONCAT('%.', ?)";

    private static final String GET_DOMAINS_THAT_HAVE_SAME_PROFILE = "SELECT d.id, d.fullName, dp.param_value" +
            " from DOMAINS AS d INNER JOIN DOMAIN_PARAMS AS dp ON dp.domain_id = d.id" +
            " WHERE dp.param_name='profile_id'" +
            " AND dp.param_value REGEXP CONCAT('(^|,)', ?, '(,|$)')" +
            " AND d.fullName != ?";

    private static final String UPDATE_PROFILE_ID_IN_DOMAIN_PARAMS = "UPDATE DOMAIN_PARAMS SET param_value = ? WHERE param_name='profile_id' AND domain_id=?";

    /**
     * Finds one domain_id by parameter name and value. LIMIT 1 keeps only the first match.
     */
    private static final String UNIQUE_HOTEL_ID_SQL = "select domain_id from DOMAIN_PARAMS where param_name=? and param_value=? limit 1";
}
