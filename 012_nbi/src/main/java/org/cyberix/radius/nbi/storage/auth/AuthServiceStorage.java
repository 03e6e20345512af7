/*
 * Reads and writes RADIUS-style authentication data in an SQL database reached through the
 * injected connection pool: per-name attribute rows split across check, reply and common tables,
 * user-to-role links with priorities in radusergroup, and NAS records in nas. After construction,
 * init loads attribute definitions from XML files in the configuration directory into authAttrs,
 * keyed by group and then lowercase attribute name, and writes a dictionary file from them. The
 * read paths then use that map through findAttribute and parseRadiusAttr to resolve attribute
 * metadata. Most write methods take a pooled connection, turn off auto-commit, call helpers that
 * share that connection (setAttributes, deleteAttributeItems, deleteAllRoles, setAllRoles,
 * deleteOneRole), then commit, or roll back and wrap SQL errors in DBException. Domain removal
 * finds names bound through Cyberix-Domain rows and either unbinds them or deletes them entirely.
 */
package org.cyberix.radius.nbi.storage.auth;

import com.google.common.collect.Sets;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.stream.Collectors;

import javax.annotation.PostConstruct;

import org.cyberix.radius.nbi.auth.UserDetails;
import org.cyberix.radius.nbi.commander.domain.DomainAwareStorage;
import org.cyberix.radius.nbi.db.ConnectionPool;
import org.cyberix.radius.nbi.exception.DBException;
import org.cyberix.radius.nbi.exception.CyberixException;
import org.cyberix.radius.nbi.exception.SystemErrorException;
import org.cyberix.radius.nbi.logger.Log;
import org.cyberix.radius.nbi.object.ErrorCode;
import org.cyberix.radius.nbi.object.OrderLimitCause;
import org.cyberix.radius.nbi.object.RadiusAttr;
import org.cyberix.radius.nbi.object.RadiusAttrObj;
import org.cyberix.radius.nbi.object.RadiusNameElement;
import org.cyberix.radius.nbi.object.RadiusOper;
import org.cyberix.radius.nbi.object.authService.AccountExpireInfo;
import org.cyberix.radius.nbi.object.authService.AuthRole;
import org.cyberix.radius.nbi.object.authService.AuthUser;
import org.cyberix.radius.nbi.object.authService.NbiAuthRolePrio;
import org.cyberix.radius.nbi.object.response.NbiAttr;
import org.cyberix.radius.nbi.object.response.NbiNas;
import org.cyberix.radius.nbi.storage.CyberixStorage;
import org.cyberix.radius.nbi.storage.RadiusDBConstants.Nas;
import org.cyberix.radius.nbi.storage.RadiusDBConstants.RadiusField;
import org.cyberix.radius.nbi.storage.RadiusDBConstants.Radusergroup;
import org.cyberix.radius.nbi.tools.AuthServiceTable;
import org.cyberix.radius.nbi.tools.CommonUtils;
import org.cyberix.radius.nbi.tools.Convert;
import org.cyberix.radius.nbi.tools.DomainUtils;
import org.cyberix.radius.nbi.tools.FileTools;
import org.cyberix.radius.nbi.tools.XmlManager;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Component;

/**
 * Хранилище для работы с БД сервиса аутентификации
 */
@Component
@Lazy
public class AuthServiceStorage extends CyberixStorage implements DomainAwareStorage {

    /**
     * Константы для SQL-запросов
     */
    private static final String COUNT_USERS_WITH_ROLES = "SELECT COUNT(DISTINCT a.username) " +
            "FROM radcheck AS a RIGHT JOIN radusergroup AS g " +
            "ON a.username = g.username " +
            "WHERE a.attribute = 'Cleartext-Password'";

    /**
     * Список правил и атрибутов для сервиса аутентификации
     */
    private final Map<String, Map<String, RadiusAttr>> authAttrs;

    /** Пул соединений с БД сервиса аутентификации */
    private final ConnectionPool authServicePool;

    /** Путь до каталога с конфигурационными файлами сервис аутентификации */
    private String authServiceConfPath;

    /**
     * Milliseconds in one day: 24 * 3600 * 1000 = 86,400,000. getExpiredAuthUserEmails uses it
     * both for the one-day window after expiry and to turn a remaining time into a day count.
     */
    private static long oneday = 24 * 3600 * 1000;

    // загрузка перечня атрибутов при старте
    @PostConstruct
    public void init() throws CyberixException {
        // Runs once, after construction and before the bean is handed out, so authAttrs is filled
        // before any lookup. If the configuration directory yields no matching files, the
        // CyberixException thrown here makes bean creation fail. Because the class is @Lazy, that
        // happens when the bean is first requested.
        loadAttrFiles(Locale.ENGLISH);
    }

    /**
     * authAttrs starts empty and is filled only through loadAttrFiles. setAuthAttrList never
     * replaces a group once it is present, so the map only grows during init.
     */
    @Autowired
    public AuthServiceStorage(
            @Qualifier("cyberixAuthServicePool") final ConnectionPool authServicePool,
            @Qualifier("authServiceConfPath") final String authServiceConfPath) {
        authAttrs = new HashMap<>();
        this.authServicePool = authServicePool;
        this.authServiceConfPath = authServiceConfPath;
    }

    /**
     * Removes one domain from every name bound to it or to its subdomains. A name that keeps other
     * bindings loses only its matching radreply rows. A name with nothing left is deleted
     * outright, including all its attribute rows and role links. Example with domain "dom":
     * bindings {dom, sub.dom, other} leave {other}, so this is a partial unbind; bindings
     * {sub.dom} leave nothing, so this is a full delete.
     */
    @Override
    public void deleteDomainDependencies(String domain) throws CyberixException {
        try (Connection conn = authServicePool.getConnection()) {
            // Auto-commit is off so that the partial unbinding and the full deletions below either
            // both persist or both roll back.
            conn.setAutoCommit(false);
            // Deletes radreply rows of one name (the column given by radreply's getName()) whose
            // value column satisfies the clause DomainUtils builds for this domain. The attribute
            // column is not constrained here, so any matching value row of that name is removed.
            String sql = String.format("DELETE FROM %s WHERE %s = ? AND %s",
                    AuthServiceTable.radreply.name(),
                    AuthServiceTable.radreply.getName(),
                    DomainUtils.getDomainClause(null, "value", Collections.singleton(domain)));
            try (PreparedStatement deleteStat = conn.prepareStatement(sql)) {
                // The lookup runs on the same connection, so it sees the same transaction the
                // deletes will run in.
                Map<String, Set<String>> entry = checkDomainNameUsed(domain, conn);
                // Mutates each set in place. The test matches the domain itself or a name ending
                // in "." plus the domain: with "dom", "sub.dom" matches but "xdom" does not.
                entry.forEach((role, domains) -> domains.removeIf(d -> d.equals(domain) || d.endsWith("." + domain)));
                // Names that still hold at least one binding only lose their matching radreply
                // rows.
                List<String> usersToClear = entry.keySet().stream()
                        .filter(f -> !entry.get(f).isEmpty())
                        .collect(Collectors.toList());
                for (String username : usersToClear) {
                    setParamsToStatement(deleteStat, username);
                    deleteStat.addBatch();
                }
                deleteStat.executeBatch();

                // Every fully unbound name is wrapped as an AuthUser. Its rows are therefore
                // deleted from the AuthUser check, reply and common tables, and, because the add
                // flag is true, its radusergroup links are deleted too.
                List<AuthUser> usersToDelete = entry.keySet().stream()
                        .filter(f -> entry.get(f).isEmpty())
                        .map(AuthUser::new)
                        .collect(Collectors.toList());
                if (!usersToDelete.isEmpty()) {
                    deleteAttributeItems(usersToDelete, conn, true);
                }
                // Partial unbinding and full deletion commit together. Any SQLException or
                // CyberixException rolls both back before it is rethrown; an SQLException is wrapped
                // below.
                conn.commit();
            } catch (CyberixException e) {
                dbRollback(conn);
                throw e;
            } catch (SQLException e) {
                dbRollback(conn);
                throw e;
            } finally {
                // Restores auto-commit before the try-with-resources closes the connection, on
                // success and on failure alike.
                setAutoCommit(conn);
            }
        } catch (SQLException e) {
            // Also catches SQL errors from getConnection, setAutoCommit, prepareStatement and
            // commit, and wraps them with the pool's name.
            throw new DBException(authServicePool.getName(), e);
        }
    }

    /**
     * Find the entries bound to a domain name or its subdomains
     *
     * @param domain  the domain name
     * @param connection the connection to the database of the Authorization DB
     * @return the map with names of bound entries as the keys and sets of all their bound domains as values
     *
     * @throws CyberixException if any database error occurs
     */
    private Map<String, Set<String>> checkDomainNameUsed(String domain, Connection connection)
            throws CyberixException {
        // The map is built in two passes. The first pass collects the names bound to the domain,
        // each with an empty set. The second pass fills each set with all of that name's
        // Cyberix-Domain values.
        Map<String, Set<String>> result = new HashMap<>();

        try (Statement statement = connection.createStatement()) {
            Collection<String> domains = Collections.singleton(domain);
            for (AuthServiceTable table : AuthServiceTable.values()) {
                // One query per AuthServiceTable, each using that table's own name column. A name
                // found in several tables collapses into one key; a repeated put only swaps one
                // empty set for another.
                String sql = String.format("SELECT distinct(%s) FROM %s WHERE %s = '%s' AND %s",
                        table.getName(),
                        table.name(),
                        RadiusField.attribute.name(),
                        "Cyberix-Domain",
                        DomainUtils.getDomainClause(null, RadiusField.value.name(), domains));
                try (ResultSet rs = statement.executeQuery(sql)) {
                    while (rs.next()) {
                        String name = rs.getString(1);
                        result.put(name, Sets.newHashSet());
                    }
                }
            }
        } catch (SQLException e) {
            throw new DBException(authServicePool.getName(), e);
        }

        // The second pass reads every Cyberix-Domain value of each name from radreply only,
        // including domains outside the one being checked, so callers can tell whether anything
        // would remain. A name found only in another table gets no values here and ends with an
        // empty set.
        String sql = String.format("SELECT %s from %s WHERE %s = '%s' AND %s = ?",
                RadiusField.value.name(),
                AuthServiceTable.radreply.name(),
                RadiusField.attribute.name(),
                "Cyberix-Domain",
                AuthServiceTable.radreply.getName());
        try (PreparedStatement statement = connection.prepareStatement(sql)) {
            for (Map.Entry<String, Set<String>> entry : result.entrySet()) {
                // The same prepared statement is rebound for each key, and each result set is
                // closed before the next execution.
                statement.setString(1, entry.getKey());
                try (ResultSet rs = statement.executeQuery()) {
                    while (rs.next()) {
                        entry.getValue().add(rs.getString(1));
                    }
                }
            }
        } catch (SQLException e) {
            throw new DBException(authServicePool.getName(), e);
        }

        return result;
    }

    /**
     * Gives a read-only preview of what deleteDomainDependencies would do: one message per bound
     * name. The message says the name would be deleted when no other binding remains, and that its
     * bindings would be removed otherwise. The same matching rule is used, so the preview and the
     * deletion classify names identically.
     */
    @Override
    public List<String> isDomainNameUsed(String domain) throws CyberixException {
        List<String> result = new ArrayList<>();
        try (Connection conn = authServicePool.getConnection()) {
            for (Map.Entry<String, Set<String>> entry : checkDomainNameUsed(domain, conn).entrySet()) {
                String username = entry.getKey();
                Set<String> domains = entry.getValue();
                // Same test as the deletion path: the domain itself or any name ending in "." plus
                // the domain is removed before deciding.
                domains.removeIf(d -> d.equals(domain) || d.endsWith("." + domain));
                if (domains.isEmpty()) {
                    result.add("System user name='" + username + "'");
                } else {
                    result.add("All bindings to the '" + domain + "' and its subdomains will be deleted for " +
                            "the system user '" + username + "'");
                }
            }
        } catch (SQLException e) {
            throw new DBException(authServicePool.getName(), e);
        }
        return result;
    }

    /**
     * Получение списка групп, для которых загружен перечень атрибутов для сервиса аутентификации
     * @return список групп
     */
    public Collection<String> getAuthAttrGroupList() {
        // Returns the HashMap's live key view rather than a copy, so it reflects the map and has
        // no defined order.
        return authAttrs.keySet();
    }

    /**
     * Установка списка атрибутов для сервиса авторизации
     * @param group имя группы
     * @param attrs перечень атрибутов
     */
    private void setAuthAttrList(final String group, Collection<RadiusAttr> attrs) {
        // The first load of a group wins; a later file with the same group prefix is logged and
        // ignored. For example, "x_attributes.xml" and "x_y_attributes.xml" both map to group "x",
        // so only the file processed first is used.
        if (!authAttrs.containsKey(group)) {
            Map<String, RadiusAttr> groupAttrs = new HashMap<>();
            for (RadiusAttr attr : attrs) {
                // Keys are lowercased to match findAttribute's lookup. Two attributes in one group
                // whose names differ only in case collide, and the later one replaces the earlier.
                groupAttrs.put(attr.getName().toLowerCase(), attr);
            }
            authAttrs.put(group, groupAttrs);
            Log.l.debug("Load '%s': %s", group, authAttrs.get(group));
        } else {
            Log.l.error("Attributes group %s already loaded", group);
        }
    }

    /**
     * Получение списка атрибутов группы
     * @param group имя группы
     * @return перечень атрибутов
     */
    public Collection<RadiusAttr> getAuthAttrByGroup(final String group) {
        // An unknown group makes get return null, and calling values() on it throws
        // NullPointerException.
        return authAttrs.get(group).values();
    }

    /**
     * Find attribute in all loaded attribute tables.
     *
     * <p>Attribute search upon its name performed with case-insensitive option.</p>
     *
     * @param attrName case-insensitive name of attribute to search
     * @return attribute if found or null
     */
    private RadiusAttr findAttribute(String attrName) {
        // convert name to lowercase since authAttrs key is gotten as lowercase, too
        String key = attrName.toLowerCase();
        // Groups are searched in HashMap order, which has no defined sequence. If two groups
        // define the same name, which group's definition is returned is not fixed.
        for (Map<String, RadiusAttr> attributes : authAttrs.values()) {
            RadiusAttr attr = attributes.get(key);
            if (attr != null)
                return attr;
        }
        return null;
    }

    /**
     * Загрузка перечня атрибутов, используемых для аутентификации
     * @throws CyberixException в случае системной ошибки
     */
    private void loadAttrFiles(Locale locale) throws CyberixException {
        Log.l.debug("Load path %s", authServiceConfPath);
        // Matches names with at least one character before "_attributes.xml", such as
        // "radius_attributes.xml".
        final String AUTH_ATTRS_FILE_NAME_REGEX = ".+_attributes\\.xml";
        Collection<File> files = FileTools.loadFileListRegex(locale, authServiceConfPath, AUTH_ATTRS_FILE_NAME_REGEX);
        Log.l.debug("Load files %s", files);
        // A null or empty file list throws DIRECTORY_IS_EMPTY with the path in the message, so
        // startup cannot continue without attribute definitions.
        if (files == null || files.isEmpty()) {
            ErrorCode errorCode = ErrorCode.DIRECTORY_IS_EMPTY;
            String message = errorCode.getDefaultMessage(authServiceConfPath);
            throw new CyberixException(errorCode, message);
        } else {
            for (File file: files) {
                Log.l.debug("Load file %s", file);
                // The group is the text before the first underscore: "radius_attributes.xml" gives
                // "radius", and "my_radius_attributes.xml" gives "my".
                String group = file.getName().split("_")[0];
                setAuthAttrList(group, XmlManager.loadRadiusAttributes(group, file.getAbsolutePath()));
            }
            // The dictionary is written once, after every group is loaded, so it covers all of
            // them.
            createRadiusDictionary();
        }
    }

    /**
     * Создание файла словаря RADIUS с описанием загруженных атрибутов
     */
    private void createRadiusDictionary() {
        // Called only from loadAttrFiles, after authAttrs is filled.
        Log.l.debug("Create RADIUS dictionary %s", "/tmp/cyberix-auth-service-dictionary");
        try {
            // The file at a fixed path is overwritten each time this runs. A symbolic link at that
            // path is not followed.
            PrintWriter out =
                    new PrintWriter(Files.newBufferedWriter(Paths.get("/tmp/cyberix-auth-service-dictionary"),
                            Charset.defaultCharset(), StandardOpenOption.CREATE,
                            StandardOpenOption.TRUNCATE_EXISTING, StandardOpenOption.WRITE,
                            LinkOption.NOFOLLOW_LINKS));
            // Writes one section per group, headed "## " plus the group name, in HashMap order.
            for (String key : authAttrs.keySet()) {
                out.println("\n## " + key);
                for (RadiusAttr attr : authAttrs.get(key).values()) {
                    // Only attributes with a positive index are written; index 0 or below is
                    // skipped. Each line has the form "ATTRIBUTE <name> <index> <type>", for
                    // example "ATTRIBUTE Foo 5 string" for name Foo, index 5 and type string.
                    if (attr.getIndex() > 0) {
                        out.println(Convert.concatObj("ATTRIBUTE", " ", attr.getName(), " ", attr.getIndex(), " ",
                                attr.getValueTypeD()));
                    }
                }
            }
            out.close();
        } catch (IOException ioe) {
            // An I/O failure is only logged; startup continues without the dictionary file.
            Log.l.error("Error while building dictionary", ioe);
        }
    }

    /**
     * Проверка, существует ли элемент с таким именем в хранилище
     * @param obj элемент
     * @return true - если есть, false - если нет
     * @throws CyberixException в случае системной ошибки
     */
    public boolean containsName(RadiusNameElement obj) throws CyberixException {
        // Looks for the name in the check, reply and common tables in that order and stops at the
        // first table that has a row. The connection and statements are released in the finally
        // block even after an early return.
        ResultSet rs = null;
        Connection conn = null;
        PreparedStatement stat = null;
        StringBuilder sb = new StringBuilder();

        // The %s is left for the table name, which is filled in before each of the three queries.
        // The name column comes from getDBField and is inserted into the text directly.
        sb.append("SELECT ").append(obj.getDBField()).append(" FROM %s");
        sb.append(" WHERE ").append(obj.getDBField()).append(" = ? LIMIT 1");
        String sql = sb.toString();
        try {
            conn = authServicePool.getConnection();
            stat = conn.prepareStatement(String.format(sql, obj.getCheckTable()));
            stat.setString(1, obj.getName());
            rs = stat.executeQuery();
            if (rs.next())
                return true;
            //если кого-то не нашли в check
            closeSql(stat, rs);
            stat = conn.prepareStatement(String.format(sql, obj.getReplyTable()));
            stat.setString(1, obj.getName());
            rs = stat.executeQuery();
            if (rs.next())
                return true;
            //если кого-то не нашли в реплае
            closeSql(stat, rs);
            stat = conn.prepareStatement(String.format(sql, obj.getCommonTable()));
            stat.setString(1, obj.getName());
            rs = stat.executeQuery();
            if (rs.next())
                return true;
        } catch (CyberixException ex) {
            throw ex;
        } catch (SQLException se) {
            Log.db.error(Convert.concatObj(" SQL error. sql = ", sql), se);
            throw new DBException("radius", se, "SQL error while user table reading: ",
                    se.getMessage());
        } catch (Exception e) {
            Log.db.error(Convert.concatObj("error. sql = ", sql), e);
            throw new SystemErrorException(e, "System error while user table reading: ",
                    e.getMessage());
        } finally {
            closeSql(stat, rs);
            authServicePool.returnConnection(conn);
        }
        return false;
    }

    /**
     * Добавление или редактирование атрибута
     * @param obj атрибут
     * @param add -true - добавление, false - редактирование
     * @throws CyberixException в случае системной ошибки
     */
    public <T extends RadiusNameElement> void setAttributes(T obj, boolean add) throws CyberixException {
        // получение соединения с БД
        Connection conn = null;
        // Transactional wrapper around the connection-level overload: either all inserts (and,
        // when editing, the preceding deletes) commit, or everything rolls back.
        try {
            conn = authServicePool.getConnection();

            conn.setAutoCommit(false); //выключение автоматического сохранения изменений в БД

            // The overload shares this connection, so its deletes and batched inserts belong to
            // one transaction.
            setAttributes(obj, conn, add);
            conn.commit();
        } catch (CyberixException ee) {
            dbRollback(conn);
            throw ee;
        } catch (SQLException se) {
            dbRollback(conn);
            Log.db.error("SQL error.", se);
            throw new DBException("cyberix_auth_service", se,
                    "SQL error while '", "cyberix_auth_service", "' table reading: ",
                    se.getMessage());
        } catch (Exception e) {
            dbRollback(conn);
            Log.db.error("error", e);
            throw new SystemErrorException(e, "System error while ", "cyberix_auth_service",
                    " table reading: ", e.getMessage());
        } finally {
            // Restores auto-commit before the connection goes back to the pool, so the next user
            // of the pooled connection is not left in manual-commit mode.
            setAutoCommit(conn);
            authServicePool.returnConnection(conn);
        }
    }

    /**
     * Удаление атрибутов
     * @param objs атрибуты
     * @throws CyberixException в случае системной ошибки
     */
    public <T extends RadiusNameElement> void deleteElement(List<T> objs) throws CyberixException {
        // получение соединения с БД
        Connection conn = null;
        // Deletes each element completely in one transaction. With add set to true,
        // deleteAttributeItems removes every attribute row, protected ones included, and the
        // elements' radusergroup links.
        try {
            conn = authServicePool.getConnection();
            conn.setAutoCommit(false);
            deleteAttributeItems(objs, conn, true);
            conn.commit();
        } catch (CyberixException ee) {
            dbRollback(conn);
            throw ee;
        } catch (SQLException se) {
            dbRollback(conn);
            Log.db.error("SQL error.", se);
            throw new DBException("cyberix_auth_service", se,
                    "SQL error while '", "cyberix_auth_service", "' table reading: ",
                    se.getMessage());
        } catch (Exception e) {
            dbRollback(conn);
            Log.db.error("error", e);
            throw new SystemErrorException(e, "System error while ", "cyberix_auth_service",
                    " table reading: ", e.getMessage());
        } finally {
            setAutoCommit(conn);
            authServicePool.returnConnection(conn);
        }
    }

    /**
     * Добавление или редактирование атрибута
     * @param obj атрибут
     * @param conn соединение с БД
     * @param add флаг типа редактирования (true - добавление, false - редактирование)
     * @throws CyberixException в случае системной ошибки
     */
    public <T extends RadiusNameElement> void setAttributes(T obj, final Connection conn,
                             boolean add) throws CyberixException {

        // When editing (add false), existing rows are first deleted except the protected
        // creation-date, service-user and built-in attributes; all attributes in obj's list are
        // then inserted. When adding, only the inserts run. Inserts are batched per table and
        // executed only after the whole list has been routed.
        String name = obj.getName(); // имя нового пользователя
        StringBuilder batch = new StringBuilder();
        PreparedStatement insertStatC = null, insertStatR = null, insertStatD = null;
        PreparedStatement insertStat;
        String table;

        StringBuilder sb = new StringBuilder();
        // The INSERT template keeps %s for the table. One statement per table is prepared lazily,
        // the first time an attribute needs that table.
        sb.append("INSERT INTO %s (").append(obj.getDBField()).append(",").append(RadiusField.attribute.name());
        sb.append(",").append(RadiusField.op.name()).append(",").append(RadiusField.value.name());
        sb.append(") VALUES (?, ?, ?, ?)");
        String sql = sb.toString();
        try {
            if (!add) {
                // Passing false keeps the three protected attributes and the role links of the
                // existing name.
                deleteAttributeItems(Collections.singletonList(obj), conn, add);
            }
            for (RadiusAttrObj attrProp : obj.getAttrList()) {

                // Cyberix-User-Deactivated is written only when its value is exactly "true";
                // "false" or "TRUE" are skipped. Because editing deleted the old rows first, a
                // skipped value leaves no such row at all.
                if (attrProp.getRadiusAttr().getName().equals("Cyberix-User-Deactivated") &&
                        !attrProp.getValue().equals("true")) continue;
                    // Routing checks isCheck, then isReply, then isCommon, so an attribute flagged
                    // for more than one table goes to the first that applies.
                    if (attrProp.getRadiusAttr().isCheck()) {
                        table = obj.getCheckTable();
                        if (insertStatC ==null)
                            insertStatC = conn.prepareStatement(String.format(sql, table));
                        insertStat = insertStatC;
                    } else if (attrProp.getRadiusAttr().isReply()) {
                        table = obj.getReplyTable();
                        if (insertStatR ==null)
                            insertStatR = conn.prepareStatement(String.format(sql, table));
                        insertStat = insertStatR;
                    } else if (attrProp.getRadiusAttr().isCommon()) {
                        table = obj.getCommonTable();
                        if (insertStatD ==null)
                            insertStatD = conn.prepareStatement(String.format(sql, table));
                        insertStat = insertStatD;
                    } else {
                        // Throwing here happens before any batch executes, so none of this call's
                        // inserts run. In edit mode the earlier deletes remain for the caller to
                        // roll back.
                        throw new SystemErrorException("Unknown attribute type ",
                                attrProp.getRadiusAttr().getType());
                    }


                    insertStat.setString(1, name);
                    insertStat.setString(2, attrProp.getName());
                    insertStat.setString(3, attrProp.getOp());
                    insertStat.setString(4, attrProp.getValue());
                    insertStat.addBatch();
                    // The batch text is only for the debug log below; it does not affect the
                    // database.
                    batch.append("AddBatch (").append(table).append(") : ");
                    batch.append(attrProp.getName()).append(attrProp.getOp()).append("'").append(attrProp.getValue()).append("';\n");

            }
            Log.db.debug("Set Radius USER: Batch = %s", batch);
            // Batches execute in the order check, reply, common, and only for tables that received
            // at least one attribute.
            if (insertStatC !=null)
                insertStatC.executeBatch();
            if (insertStatR !=null)
                insertStatR.executeBatch();
            if (insertStatD !=null)
                insertStatD.executeBatch();
        } catch (CyberixException ee) {
            throw ee;
        } catch (SQLException se) {
            Log.db.error("SQL error.", se);
            throw new DBException("cyberix_auth_service", se,
                    "SQL error while attributes writing: ", se.getMessage());
        } catch (Exception e) {

            Log.db.error("error", e);
            throw new SystemErrorException(e, "System error while attributes table reading: ", e.getMessage());
        } finally {
            // All three statements are closed whether or not they were prepared or executed.
            closeSql(insertStatC);
            closeSql(insertStatR);
            closeSql(insertStatD);
        }
    }

    /**
     * Удаление атрибутов
     * @param items атрибуты
     * @param conn соединение с БД
     * @return количество удаленных атрибутов
     * @throws CyberixException в случае системной ошибки
     */
    public long deleteAttributeItems(List<? extends RadiusNameElement> items, final Connection conn,
                                                boolean add) throws CyberixException {
        // The add flag selects the delete mode. With false (edit mode), the creation-date,
        // service-user and built-in attributes are kept and role links stay. With true, every row
        // is deleted and the names' radusergroup links are removed as well.
        PreparedStatement stat = null;
        // The template keeps two %s slots, for the table and the name column. With add false it
        // becomes, for example, "DELETE FROM <table> WHERE <column> = ? AND attribute !=
        // 'Cyberix-User-Create-Date' AND attribute != 'Cyberix-Service-User' AND attribute !=
        // 'Cyberix-Built-In'".
        StringBuilder sqlDelete = new StringBuilder("DELETE FROM %s WHERE %s = ?");
        if (!add) {
            sqlDelete.append(" AND ").append(RadiusField.attribute.name()).append(" != '");
            sqlDelete.append("Cyberix-User-Create-Date").append("'");
            sqlDelete.append(" AND ").append(RadiusField.attribute.name()).append(" != '");
            sqlDelete.append("Cyberix-Service-User").append("'");
            sqlDelete.append(" AND ").append(RadiusField.attribute.name()).append(" != '");
            sqlDelete.append("Cyberix-Built-In").append("'");
        }

        // Sums the rows deleted from the three attribute tables across all items. Deleted role
        // links are not counted.
        long count = 0;
        Log.db.debug("Start with items = %s", Arrays.toString(items.toArray()));
        try {
            //удаляем в таблицах check, reply и common
            for (RadiusNameElement item : items) {

                // Statements are prepared per item and table because each item supplies its own
                // table names and column. Each statement is closed before the next is prepared.
                stat = conn.prepareStatement(String.format(sqlDelete.toString(), item.getCheckTable(),
                        item.getDBField()));
                stat.setString(1, item.getName());
                count += stat.executeUpdate();
                closeSql(stat);
                stat = conn.prepareStatement(String.format(sqlDelete.toString(), item.getReplyTable(),
                        item.getDBField()));
                stat.setString(1, item.getName());
                count += stat.executeUpdate();
                closeSql(stat);
                stat = conn.prepareStatement(String.format(sqlDelete.toString(), item.getCommonTable(),
                        item.getDBField()));
                stat.setString(1, item.getName());
                count += stat.executeUpdate();
                closeSql(stat);
            }
            if (add) {
                List<String> roles = new ArrayList<>();
                for (RadiusNameElement item : items) {
                    roles.add(item.getName());
                }
                // All item names are deleted from radusergroup's username column on the same
                // connection, whatever the item type.
                deleteAllRoles(roles, conn);
            }



        } catch (SQLException se) {
            Log.db.error("SQL error.", se);
            throw new DBException("cyberix_auth_service", se,
                    "SQL error while attributes table editing: ", se.getMessage());
        } catch (Exception e) {
            Log.db.error(Convert.concatObj("error. sql = "), e);
            throw new SystemErrorException(e, "System error while attributes table editing: ", e.getMessage());
        } finally {
            closeSql(stat);
        }
        return count;
    }

    /**
     * Получение атрибута по его названию
     * @param attrName имя атрибута
     * @param onlyWrite флаг разрешения редактирования
     * @param mandatory {@code true} если обязательно нужно найти атрибут
     * @return атрибут
     */
    public RadiusAttr parseRadiusAttr(final String attrName, final boolean onlyWrite,
                                             final boolean mandatory) throws CyberixException {

        // Lookup ignores case. When onlyWrite is set, a known attribute that is not writable is
        // rejected.
        RadiusAttr attr = findAttribute(attrName);
        if (attr != null) {
            if (onlyWrite && !attr.isWrite()) {
                throw new CyberixException(ErrorCode.NO_EDIT_RADIUS_ATTRIBUTE,
                        String.format("Attribute '%s' can not be edited", attrName));
            }
            return attr;
        }
        // When the name is unknown, mandatory set to true returns null and false returns a new
        // RadiusAttr built from the name alone. Every call in this class passes false, so unknown
        // names here get that fallback object.
        return mandatory ? null : new RadiusAttr(attrName);
    }

    /**
     * Falls back to a RadiusAttr built from the name alone when no loaded group defines the
     * creation-date attribute, so callers never get null.
     */
    public RadiusAttr getCreateDate() {
        RadiusAttr attr = findAttribute("Cyberix-User-Create-Date");
        return attr != null ? attr : new RadiusAttr("Cyberix-User-Create-Date");
    }

    /**
     * Получение таблицы атрибутов сервиса аутентификации
     * @param obj объект
     * @throws CyberixException в случае системной ошибки
     */
    public void fillAttributeObj(final RadiusNameElement obj, boolean loadUserGroup) throws CyberixException {
        // Uses its own pooled connection, which the try-with-resources closes. CyberixException
        // passes through unchanged; other failures become SystemErrorException.
        try (Connection connection = authServicePool.getConnection()) {
            fillAttrObj(obj, loadUserGroup, connection);
        } catch (CyberixException ee) {
            throw ee;
        } catch (Exception e) {
            Log.db.error(Convert.concatObj("error. sql = "), e);
            throw new SystemErrorException(
                    e,
                    new Object[] {
                            "System error while attributes table reading: ",
                            e.getMessage() });
        }
    }

    /**
     * Получение таблицы атрибутов сервиса аутентификации
     * @param obj объект
     * @param loadUserGroup загрузить информации о группе
     * @param conn соединение с БД
     * @throws CyberixException в случае системной ошибки
     */
    private void fillAttributeObj(final RadiusNameElement obj, boolean loadUserGroup,
                                    Connection conn) throws CyberixException {
        // Same as the public overload but on the caller's connection, so the role list can fill
        // many roles without taking a connection for each one.
        try {
            fillAttrObj(obj, loadUserGroup, conn);
        } catch (CyberixException ee) {
            throw ee;
        } catch (Exception e) {
            Log.db.error(Convert.concatObj("error. sql = "), e);
            throw new SystemErrorException(
                    e,
                    new Object[] {
                            "System error while attributes table reading: ",
                            e.getMessage() });
        }
    }

    /**
     * Получение таблицы атрибутов сервиса аутентификации
     * @param obj объект
     * @param loadUserGroup загрузить информации о группе
     * @param conn соединение с БД
     * @throws CyberixException в случае системной ошибки
     */
    private void fillAttrObj(final RadiusNameElement obj, boolean loadUserGroup,
                                    Connection conn) throws CyberixException {
        // Attributes are appended to obj in the order check, reply, common, and only names known
        // to authAttrs are kept.
        List<RadiusNameElement> list = Collections.singletonList(obj);
        fillAttributes(conn, obj.getCheckTable(), list);
        fillAttributes(conn, obj.getReplyTable(), list);
        fillAttributes(conn, obj.getCommonTable(), list);
        // Roles are read only for users and only on request; for roles, or when the flag is false,
        // nothing more is loaded.
        if (loadUserGroup && obj instanceof AuthUser) { //получение ролей пользователя
            loadUserRoles(conn, (AuthUser) obj);
        }
   }

    /**
     * Получение всех атрибутов пользователя с учетом приоритета
     * @param user пользователь
     * @param removePass флаг удаления пароля
     * @throws CyberixException в случае системной ошибки
     */
    public void fillAllAttributes(final AuthUser user, boolean removePass) throws CyberixException {

        // Builds a user's effective attribute list: the user's own rows come first, then the
        // attributes of the user's roles from radgroupcheck, radgroupreply and radgroupcommon,
        // merged by mergeByPriority. Each role table is read on a separate pooled connection.
        try {
            fillAttributeObj(user, true);
            List<RadiusAttrObj> userAttrs = user.getAttrList();

            // Role attributes arrive ordered by role priority ascending, so for a given name the
            // lowest priority number is offered first.
            List<RadiusAttrObj> attrList = loadUserAttrs(user.getName(), "radgroupcheck");
            mergeByPriority(userAttrs, attrList);
            attrList = loadUserAttrs(user.getName(), "radgroupreply");
            mergeByPriority(userAttrs, attrList);
            attrList = loadUserAttrs(user.getName(), "radgroupcommon");
            mergeByPriority(userAttrs, attrList);
            //убираем Cleartext-Password, потому, что нельзя видеть
            if (removePass)
                deleteAttrByName(userAttrs, "Cleartext-Password");

        } catch (CyberixException ee) {
            Log.db.error(Convert.concatObj("error. user = ", user), ee);
            throw ee;
        } catch (Exception e) {
            Log.db.error(Convert.concatObj("System error. user = ", user), e);
            throw new SystemErrorException(e, "System error while all attributes for user '", user,
                                                "' error : ", e.getMessage());
        }
    }

    public void fillAllAttributes(final AuthUser user) throws CyberixException {
        fillAllAttributes(user, true);
    }

    /**
     * Removes only the first entry whose name compares equal under compareToWithNull.
     */
    private void deleteAttrByName(List<RadiusAttrObj> userAttrs, String attrName) {
        RadiusAttrObj ra = null;
        for (RadiusAttrObj attr : userAttrs) {
            if (CommonUtils.compareToWithNull(attr.getName(), attrName) == 0) {
                ra = attr;
                break;
            }
        }
        if (ra!=null)
            userAttrs.remove(ra);

    }

    /**
     * Adds a role attribute when the list has no attribute of that name yet, or when its operator
     * equals RadiusOper.OP4, in which case it is appended alongside the existing one. The list
     * grows during the loop, so earlier entries win. Example: the user lacks X, role priority 1
     * gives X with another operator, and role priority 2 also gives X: only the priority-1 X is
     * added.
     */
    private void mergeByPriority(List<RadiusAttrObj> userAttrs, List<RadiusAttrObj> attrList) {

        for (RadiusAttrObj attrObj : attrList) {
            boolean b = containAttr(attrObj, userAttrs);
            if (b) {
                if (CommonUtils.compareToWithNull(attrObj.getOp(), RadiusOper.OP4.getOp()) == 0)
                    userAttrs.add(attrObj);
            } else {
                userAttrs.add(attrObj);
            }
        }
    }

    /**
     * Compares names only; operator and value are ignored. Two null names also count as a match.
     */
    private boolean containAttr(RadiusAttrObj attrObj, List<RadiusAttrObj> attrList) {
        for (RadiusAttrObj attr : attrList) {
            if (CommonUtils.compareToWithNull(attrObj.getName(), attr.getName()) == 0)
                return true;
        }
        return false;
    }

    /**
     * tableName is concatenated into the SQL text; the callers in this class pass fixed table
     * names.
     */
    private List<RadiusAttrObj> loadUserAttrs(String userName, String tableName)
            throws CyberixException {
        PreparedStatement statement = null;
        ResultSet resultSet = null;
        String sql = null;

        // An empty or null name is rejected before a connection is taken.
        if(CommonUtils.isEmpty(userName)) {
            throw new CyberixException("User name is empty!");
        }

        List<RadiusAttrObj> result = new LinkedList<>();


        // The WHERE on g.username removes the rows the RIGHT JOIN would add without a matching
        // group, so only attributes of the user's roles come back, ordered by priority.
        sql = Convert.concatObj("SELECT a.id, g.groupname, a.attribute, a.op, a.value ",
                "FROM ",
                "radusergroup",
                " AS g RIGHT JOIN ",
                tableName,
                " AS a ON a.groupname = g.groupname WHERE g.username = ?",
                " ORDER BY g.priority ASC");
        // Takes its own connection, returned in finally. It is not part of any caller's
        // transaction.
        Connection connection = authServicePool.getConnection();
        try {
            statement = connection.prepareStatement(sql);
            statement.setString(1, userName);
            resultSet = statement.executeQuery();
            while (resultSet.next()) {
                String attrName = resultSet.getString(3);
                // Unknown attribute names are kept, using the fallback RadiusAttr from
                // parseRadiusAttr. fillAttributes, by contrast, drops unknown names.
                RadiusAttr attr = parseRadiusAttr(attrName, false, false);
                result.add(new RadiusAttrObj(attr, resultSet.getString(4), resultSet.getString(5)));
            }
        } catch (SQLException se) {
            Log.db.error(Convert.concatObj(" SQL error. sql = ", sql), se);
            throw new DBException(
                    "cyberix_auth_service",
                    se,
                    "SQL error while '",
                    tableName,
                    "' table reading: ",
                    se.getMessage());
        } catch (Exception e) {
            Log.db.error(Convert.concatObj("error. sql = ", sql), e);
            throw new SystemErrorException(
                    e,
                    "System error while '",
                    tableName,
                    "' table reading: ",
                    e.getMessage());
        } finally {
            closeSql(statement, resultSet);
            authServicePool.returnConnection(connection);
        }
        return result;
    }

    /**
     * Получение таблицы атрибутов
     * @param connection соединение с БД
     * @param table таблица
     * @param elements список пользователей для которых требуется получить атрибуты
     * @param attributeNames атрибуты
     * @throws CyberixException в случае системной ошибки
     */
    public <T extends RadiusNameElement> void fillAttributes(Connection connection,
                                                                    String table, List<T> elements,
                                                                    String ... attributeNames) throws CyberixException {
        PreparedStatement statement = null;
        ResultSet resultSet = null;
        String sql;
        // Returns before building the SQL, because the name column is taken from the first
        // element. All elements are assumed to share that column.
        if (elements.isEmpty()) {
            return;
        }
        sql = String.format("SELECT %s,%s,%s FROM %s WHERE %s = ?",
                RadiusField.attribute.name(),
                RadiusField.op.name(),
                RadiusField.value.name(),
                table,
                elements.iterator().next().getDBField());

        try {
            statement = connection.prepareStatement(sql);
            for (T element : elements) {
                setParamsToStatement(statement, element.getName());
                resultSet = statement.executeQuery();
                while (resultSet.next()) {
                    String attrName = resultSet.getString(1);
                    // When attribute names are given, only rows whose name matches one of them,
                    // ignoring case, are kept. With no names, every row is considered.
                    if (attributeNames != null && attributeNames.length > 0) {
                        boolean needAttr = false;
                        for (String name : attributeNames) {
                            if (name.equalsIgnoreCase(attrName)) {
                                needAttr = true;
                                break;
                            }
                        }
                        if (! needAttr) {
                            continue;
                        }
                    }
                    // Rows whose attribute is not in authAttrs are dropped. parseRadiusAttr then
                    // repeats the lookup and returns the same definition.
                    if (findAttribute(attrName) != null) {
                        RadiusAttr attr = parseRadiusAttr(attrName, false, false);
                        element.addAttr(new RadiusAttrObj(attr, resultSet.getString(2), resultSet.getString(3)));
                    }
                }
                // Each result set is closed before the statement runs again for the next element.
                resultSet.close();
            }


        } catch (SQLException se) {
            Log.db.error(Convert.concatObj(" SQL error. sql = ", sql), se);
            throw new DBException("cyberix_auth_service", se,
                    "SQL error while '", table, "' table reading: ", se.getMessage());
        } catch (Exception e) {
            Log.db.error(Convert.concatObj("error. sql = ", sql), e);
            throw new SystemErrorException(e, "System error while '", table, "' table reading: ", e.getMessage());
        } finally {
            closeSql(statement, resultSet);
        }
    }

    /**
     * Получение списка пользователей/профилей с атрибутами
     * @param orderLimitCause параметры сортировки
     * @return список пользователей/профилей
     * @throws CyberixException в случае системной ошибки
     */
    public <T extends RadiusNameElement> List<T> getAuthElementListV2(final T userType,
                                                                     final OrderLimitCause orderLimitCause,
                                                                     final String domainFilter,
                                                                     final String usernameFilter,
                                                                     final String roleFilter,
                                                                     final UserDetails userDetails) throws CyberixException {

        // Runs the filtered list query built by AuthStorageRequestBuilder, creates one element per
        // returned name, then fills all of them with reply, check and common attributes, and roles
        // for users. Every per-element query reuses one set of prepared statements on a single
        // connection.
        ArrayList<T> elements = new ArrayList<>();
        String selectUsersRequest = AuthStorageRequestBuilder.getAuthUserListRequestBuilder(userDetails)
                .withRoleFilter(roleFilter)
                .withDomainFilter(domainFilter)
                .withUsernameFilter(usernameFilter)
                .withOrderLimit(orderLimitCause)
                .build();

        // SQL-строка для получения ролей пользователя
        String rolesRequest = String.format("SELECT %s,%s FROM %s WHERE %s = ?",
                Radusergroup.groupname, Radusergroup.priority, "radusergroup",
                Radusergroup.username);

        // The tables and name column come from userType, so every element is assumed to use the
        // same ones.
        String fillAttrsRequestTemplate = "SELECT %s,%s,%s FROM %s WHERE %s = ?";
        String replyAttrsRequest = String.format(fillAttrsRequestTemplate,
                RadiusField.attribute.name(),
                RadiusField.op.name(),
                RadiusField.value.name(),
                userType.getReplyTable(),
                userType.getDBField());

        String checkAttrsRequest = String.format(fillAttrsRequestTemplate,
                RadiusField.attribute.name(),
                RadiusField.op.name(),
                RadiusField.value.name(),
                userType.getCheckTable(),
                userType.getDBField());

        String commonAttrsRequest = String.format(fillAttrsRequestTemplate,
                RadiusField.attribute.name(),
                RadiusField.op.name(),
                RadiusField.value.name(),
                userType.getCommonTable(),
                userType.getDBField());

        // Every statement opened here is closed by the try-with-resources together with the
        // connection.
        try (Connection conn = authServicePool.getConnection();
             Statement statement = conn.createStatement();
             PreparedStatement rolesStatement = conn.prepareStatement(rolesRequest);
             PreparedStatement replyStatement = conn.prepareStatement(replyAttrsRequest);
             PreparedStatement checkStatement = conn.prepareStatement(checkAttrsRequest);
             PreparedStatement commonStatement = conn.prepareStatement(commonAttrsRequest)) {

            ResultSet resultSetOfAllUsers = statement.executeQuery(selectUsersRequest);

            while (resultSetOfAllUsers.next()) {
                // Creates each element reflectively with Class.newInstance, which needs an
                // accessible no-argument constructor. A failure lands in the generic catch and
                // becomes SystemErrorException.
                T element = (T) userType.getClass().newInstance();
                String elementName = resultSetOfAllUsers.getString(1);
                element.setName(elementName);
                elements.add(element);
            }

            // The fill order here is reply, check, common, unlike fillAttrObj's check, reply,
            // common, so each element's attribute list comes out in a different order than a
            // single-object load gives.
            fillAttributesForUsersList(replyStatement, elements);
            fillAttributesForUsersList(checkStatement, elements);
            fillAttributesForUsersList(commonStatement, elements);
            if (userType instanceof AuthUser) {
                // The raw cast is used because T is known to be AuthUser in this branch.
                loadRolesForUsersList(rolesStatement, (List) elements);
            }
        } catch (SQLException sqle) {
            Log.db.error(Convert.concatObj(" SQL error. sql = ", selectUsersRequest), sqle);
            // The error text always names the reply table, whichever step failed.
            throw new DBException("cyberix_auth_service", sqle,
                    "SQL error while '", userType.getReplyTable(), "' table reading: ", sqle.getMessage());
        } catch (Exception e) {
            Log.db.error(Convert.concatObj("error. sql = ", selectUsersRequest), e);
            throw new SystemErrorException(e, "System error while '", userType.getReplyTable(), "' table reading: ",
                    e.getMessage());
        }
        return elements;
    }

    /**
     * Получение таблицы атрибутов
     *
     * @param statement подготовленный запрос атрибутов
     * @param elements список пользователей для которых требуется получить атрибуты
     * @param attributeNames атрибуты
     * @throws CyberixException в случае системной ошибки
     */
    public <T extends RadiusNameElement> void fillAttributesForUsersList(PreparedStatement statement,
                                                                         List<T> elements, String... attributeNames) throws CyberixException {

        // The caller owns the statement, which must select attribute, op and value for one bound
        // name. It is not closed here.
        if (elements.isEmpty()) {
            return;
        }

        try {
            for (T element : elements) {
                setParamsToStatement(statement, element.getName());
                ResultSet resultSet = statement.executeQuery();
                while (resultSet.next()) {
                    String attrName = resultSet.getString(1);
                    // Uses the same optional case-insensitive name filter as fillAttributes.
                    if (attributeNames != null && attributeNames.length > 0) {
                        boolean needAttr = false;
                        for (String name : attributeNames) {
                            if (name.equalsIgnoreCase(attrName)) {
                                needAttr = true;
                                break;
                            }
                        }
                        if (!needAttr) {
                            continue;
                        }
                    }
                    // Unknown attribute names are skipped, just as in fillAttributes.
                    if (findAttribute(attrName) != null) {
                        RadiusAttr attr = parseRadiusAttr(attrName, false, false);
                        element.addAttr(new RadiusAttrObj(attr, resultSet.getString(2), resultSet.getString(3)));
                    }
                }
                // The result set is closed before the statement is rebound for the next element.
                resultSet.close();
            }

        } catch (SQLException se) {
            Log.db.error(Convert.concatObj(" SQL error =", se));
            throw new DBException("cyberix_auth_service", se, "SQL error while table reading: ", se.getMessage());
        } catch (Exception e) {
            Log.db.error(Convert.concatObj("error ="), e);
            throw new SystemErrorException(e, "System error while table reading: ", e.getMessage());
        }
    }

    /**
     * Загрузка списка ролей
     * @param orderLimitCause параметры сортировки
     * @return список ролей
     * @throws CyberixException в случае системной ошибки
     */
    public List<AuthRole> getRoleListWithoutDomainsCheck(OrderLimitCause orderLimitCause) throws CyberixException {
        // Lists every distinct role name from AuthRole's mandatory table, optionally ordered or
        // limited, and loads each role's attributes on the same connection. That costs three
        // attribute queries per role. Role links are not loaded.
        ArrayList<AuthRole> elements = null;
        Statement statement = null;
        ResultSet resultSet = null;
        Connection conn = null;
        StringBuilder sql = null;
        AuthRole type = new AuthRole();

        try {
            conn = authServicePool.getConnection();

            sql = new StringBuilder(String.format("SELECT %s FROM %s GROUP BY %s",
                    type.getDBField(), type.getMandatoryTable(), type.getDBField()));
            // getSqlOrder's text is appended to the SQL directly; a null cause leaves the query
            // unordered and unlimited.
            if (orderLimitCause != null) {
                sql.append(" ").append(orderLimitCause.getSqlOrder());
            }
            statement = conn.createStatement();
            resultSet = statement.executeQuery(sql.toString());
            elements = new ArrayList<>();
            while (resultSet.next()) {
                AuthRole element = new AuthRole();
                element.setName(resultSet.getString(1));
                // Reuses this connection, with loadUserGroup false, so no role links are read for
                // roles.
                fillAttributeObj(element, false, conn);
                elements.add(element);
            }
        } catch (SQLException se) {
            Log.db.error(Convert.concatObj(" SQL error. sql = ", sql), se);
            throw new DBException("cyberix_auth_service", se, "SQL error while '",
                    type.getMandatoryTable(), "' table reading: ", se.getMessage());
        } catch (Exception e) {
            Log.db.error(Convert.concatObj("error. sql = ", sql), e);
            throw new SystemErrorException(e, "System error while '", type.getMandatoryTable(),
                    "' table reading: ", e.getMessage());
        } finally {
            closeSql(statement, resultSet);
            authServicePool.returnConnection(conn);
        }
        return elements;
    }

    /**
     * Получение количества пользователей
     * @return количество пользователей/профилей
     * @throws CyberixException в случае системной ошибки
     */
    public int getAuthElementListSize(final String domainFilter, final String usernameFilter, final String roleFilter,
                                      final UserDetails userDetails) throws CyberixException {
        // Builds the count query with the same role, domain and username filters as the list
        // query, but without ordering or limits, so the count matches the unpaged list.
        String sql = AuthStorageRequestBuilder.getAuthUserCountRequestBuilder(userDetails)
                .withRoleFilter(roleFilter)
                .withDomainFilter(domainFilter)
                .withUsernameFilter(usernameFilter)
                .build();

        try (Connection conn = authServicePool.getConnection()) {
            try (Statement statement = conn.createStatement()) {
                try (ResultSet resultSet = statement.executeQuery(sql)) {
                    if (resultSet.next()) {
                        return resultSet.getInt(1);
                    }
                }
            }
        } catch (SQLException se) {
            Log.db.error(Convert.concatObj(" SQL error. sql = ", sql), se);
            throw new DBException("cyberix_auth_service",
                    se,
                    "SQL error. Attempt to select users number from the table 'radreply': ",
                    se.getMessage());
        } catch (Exception e) {
            Log.db.error(Convert.concatObj("error. sql = ", sql), e);
            throw new SystemErrorException(
                    e,
                    "System error. Attempt to select users number from the table 'radreply': ",
                    e.getMessage());
        }

        // Reached only when the count query returns no row.
        return 0;
    }

    /**
     * Связывание пользователь-роли
     * @param user имя пользователя
     * @param authRolePrioList список ролей
     * @throws CyberixException в случае системной ошибки
     */
    public void setAvailableRoles(String user, Collection<NbiAuthRolePrio> authRolePrioList) throws CyberixException {
        // Replaces a user's role set in one transaction: all existing links are deleted, then the
        // given ones are inserted. An empty collection leaves the user with no roles. If the
        // inserts fail, the deletes roll back too.
        Connection conn = null;
        try {
            conn = authServicePool.getConnection();
            conn.setAutoCommit(false);            //выключение автоматического сохранения изменений в БД
            deleteAllRoles(Collections.singletonList(user), conn);
            setAllRoles(Collections.singletonList(user), authRolePrioList, conn);
            conn.commit();
        } catch (CyberixException ee) {
            dbRollback(conn);
            throw ee;
        } catch (SQLException se) {
            dbRollback(conn);
            Log.db.error("SQL error.", se);
            throw new DBException("cyberix_auth_service",
                    se,
                    "SQL error while '",
                    "cyberix_auth_service",
                    "' table reading: ",
                    se.getMessage());
        } catch (Exception e) {
            dbRollback(conn);
            Log.db.error("error", e);
            throw new SystemErrorException(e,
                    "System error while ",
                    "cyberix_auth_service",
                    " table reading: ",
                    e.getMessage());
        } finally {
            setAutoCommit(conn);
            authServicePool.returnConnection(conn);
        }
    }

    /**
     * Удаление пользователь-роль
     * @param users список пользователей
     * @param conn соединение с БД
     * @throws CyberixException в случае системной ошибки
     */
    public void deleteAllRoles(Collection<String> users, final Connection conn) throws CyberixException {
        // Issues one batched delete per user name; an empty collection runs an empty batch. The
        // caller's connection and transaction are used.
        PreparedStatement stat = null;
        StringBuilder sb = new StringBuilder();

        sb.append("DELETE FROM ").append("radusergroup").append(" WHERE ")
                .append(Radusergroup.username).append("=?");
        String sql = sb.toString();
        try {
            stat = conn.prepareStatement(sql);
            for (String item : users) {
                stat.setString(1, item);
                stat.addBatch();
            }
            stat.executeBatch();
        } catch (SQLException se) {
            Log.db.error("SQL error.", se);
            throw new DBException("cyberix_auth_service", se,
                    "SQL error while auth-role link edition: ", se.getMessage());
        } catch (Exception e) {
            Log.db.error(Convert.concatObj("error. sql = "), e);
            throw new SystemErrorException(e, "System error while auth-role link edition: ", e.getMessage());
        } finally {
            closeSql(stat);
        }
    }

    /**
     * Установка пользователь-роль
     * @param authRolePrioList список ролей
     * @param conn соединение с БД
     * @throws CyberixException в случае системной ошибки
     */
    public void setAllRoles(Collection<String> users, Collection<NbiAuthRolePrio> authRolePrioList,
                            final Connection conn) throws CyberixException {
        // Inserts every user paired with every role, for example 2 users times 3 roles gives 6
        // rows. Duplicates are not checked here; checkRolePriority is a separate call.
        PreparedStatement stat = null;
        String sql = String.format("INSERT INTO %s (%s,%s,%s) VALUES(?,?,?)",
                "radusergroup", Radusergroup.username,
                Radusergroup.groupname, Radusergroup.priority);
        try {
            stat = conn.prepareStatement(sql);
            for (String user : users) {
                for (NbiAuthRolePrio rolePrio : authRolePrioList) {
                    stat.setString(1, user);
                    stat.setString(2, rolePrio.getRole());
                    stat.setInt(3, rolePrio.getPriority());
                    stat.addBatch();
                }
            }
            stat.executeBatch();
        } catch (SQLException se) {
            Log.db.error("SQL error.", se);
            throw new DBException("cyberix_auth_service", se,
                    "SQL error while auth-role link edition: ", se.getMessage());
        } catch (Exception e) {
            Log.db.error(Convert.concatObj("error. sql = "), e);
            throw new SystemErrorException(e, "System error while auth-role link edition: ", e.getMessage());
        } finally {
            closeSql(stat);
        }
    }


    /**
     * Загрузка ролей пользователя
     * @param conn соединение с БД
     * @param user пользователь, для которого требуется получить роли
     * @throws CyberixException в случае системной ошибки
     */
    public void loadUserRoles( Connection conn, AuthUser user) throws CyberixException {
        // Reads the user's role links into a TreeMap keyed by priority, so roles come out in
        // ascending priority order. Two roles with the same priority collide, and only the one
        // read last is kept.
        PreparedStatement stat = null;
        ResultSet rs = null;

        StringBuilder sb = new StringBuilder();
        TreeMap<Integer, String> roles;
        sb.append("SELECT ").append(Radusergroup.groupname).append(",").append(Radusergroup.priority);
        sb.append(" FROM ").append("radusergroup").append(" WHERE ");
        sb.append(Radusergroup.username).append(" = ?");
        String sql = sb.toString();
        try {
            stat = conn.prepareStatement(sql);
            stat.setString(1, user.getName());

            rs = stat.executeQuery();

            //TreeMap отcортировывает автоматически
            roles = new TreeMap<>();
            while (rs.next()) {
                // The key is the priority (column 2) and the value the role name (column 1).
                roles.put(rs.getInt(2),rs.getString(1));
            }
            user.setRoles(roles);
        } catch (SQLException se) {
            Log.db.error("SQL error.", se);
            throw new DBException("cyberix_auth_service", se,
                    "SQL error while auth-role link reading: ", se.getMessage());
        } catch (Exception e) {
            Log.db.error(Convert.concatObj("error. sql = "), e);
            throw new SystemErrorException(e, "System error while auth-role link reading: ", e.getMessage());
        } finally {
            closeSql(stat, rs);
        }
    }

    /**
     * Получение для каждого пользователя из списка его роль
     * @param users список пользователей для которых требуется получить атрибуты
     * @throws CyberixException в случае системной ошибки
     */
    public void loadRolesForUsersList(PreparedStatement statement, List<AuthUser> users)
            throws CyberixException {
        // Same as loadUserRoles for many users on a caller-owned statement, which this method does
        // not close. A fresh map is created per user so no roles carry over from the previous one.
        TreeMap<Integer, String> roles;

        try {
            for (AuthUser authUser : users) {
                setParamsToStatement(statement, authUser.getName());
                ResultSet rs = statement.executeQuery();

                roles = new TreeMap<>(); //TreeMap отcортировывает автоматически
                while (rs.next()) {
                    roles.put(rs.getInt(2), rs.getString(1));
                }
                authUser.setRoles(roles);
                rs.close();
            }
        } catch (SQLException se) {
            Log.db.error("SQL error.", se);
            throw new DBException("cyberix_auth_service", se,
                    "SQL error while auth-role link reading: ", se.getMessage());
        } catch (Exception e) {
            Log.db.error(Convert.concatObj("error. sql = "), e);
            throw new SystemErrorException(e, "System error while auth-role link reading: ", e.getMessage());
        }
    }


    /**
     * Проверка наличия NAS-а в БД
     * @param locale региональные настройки
     * @param ip IP-адреса NAS-ов
     * @throws CyberixException в случае системной ошибки
     */
    public void checkContainsAuthNas(Locale locale, Collection<String> ip) throws CyberixException {
        // Throws AUTH_NAS_NOT_EXISTS for the first address not found; the rest are not checked. An
        // empty collection passes. The connection is returned even when the exception is thrown.
        Connection connection = null;
        try {
            // получение соединения с БД
            connection = authServicePool.getConnection();
            for (String ipAddress : ip) {
                if (!containsAuthNas(ipAddress, connection)) {
                    throw new CyberixException(
                            ErrorCode.AUTH_NAS_NOT_EXISTS,
                            ErrorCode.AUTH_NAS_NOT_EXISTS.getMsg(locale, ipAddress));
                }
            }
        } finally {
            authServicePool.returnConnection(connection);
        }
    }

    /**
     * Получение списка NAS-ов
     * @param orderLimitCause параметры сортировки
     * @param ip ip-адрес
     * @return список NAS-ов
     * @throws CyberixException в случае системной ошибки
     */
    public Collection<NbiNas> getAuthNasList(OrderLimitCause orderLimitCause, String ip)
            throws CyberixException {
        // With a null ip, all NAS rows are returned. Otherwise only exact matches on nasname are
        // returned. Each result includes the shared secret column.
        Connection connection = null;
        PreparedStatement stat = null;
        ResultSet rs = null;
        ArrayList<NbiNas> result = new ArrayList<>();
        StringBuilder sql = new StringBuilder();
        try {
            // получение соединения с БД
            connection = authServicePool.getConnection();
            // сборка SQL-строки
            sql.append("SELECT ").append(Nas.nasname.name());
            sql.append(", ").append(Nas.shortname.name());
            sql.append(", ").append(Nas.description.name());
            sql.append(", ").append(Nas.secret.name());
            sql.append(" FROM ").append("nas");
            if (ip != null) {
                sql.append(" WHERE ").append(Nas.nasname.name());
                sql.append("=?");
            }
            if (orderLimitCause != null) {
                sql.append(" ").append(orderLimitCause.getSqlOrder());
            }
            // Logs the SQL text only; the bound ip is not part of it.
            Log.db.debug(sql);
            stat = connection.prepareStatement(sql.toString());
            if (ip != null) {
                stat.setString(1, ip);
            }
            rs = stat.executeQuery();
            while (rs.next()) {
                NbiNas nas = new NbiNas();
                nas.setIp(rs.getString(1));
                nas.setName(rs.getString(2));
                nas.setDescr(rs.getString(3));
                nas.setSecret(rs.getString(4));
                result.add(nas);
            }
        } catch (SQLException se) {
            Log.db.error(Convert.concatObj("SQL \"", sql, "\" error."), se);
            throw new DBException("cyberix_auth_service", se, "SQL error while Auth-NAS reading: ", se.getMessage());
        } finally {
            closeSql(stat, rs);
            authServicePool.returnConnection(connection);
        }
        return result;
    }

    /**
     * Проверка наличия конкретного NAS a в БД
     * @param ip IP-адрес
     * @param conn соединение с БД
     * @return true - если NAS есть
     * @throws CyberixException в случае системной ошибки
     */
    public boolean containsAuthNas(String ip, Connection conn) throws CyberixException {
        // Exact match on nasname, run on the caller's connection without closing it.
        ResultSet rs = null;
        PreparedStatement stat = null;
        String sql = Convert.concatObj(
                "SELECT ", Nas.nasname.name(), " FROM ", "nas",
                " WHERE ", Nas.nasname.name(), " = ? LIMIT 1");
        try {
            stat = conn.prepareStatement(sql);
            stat.setString(1, ip);
            rs = stat.executeQuery();
            if (rs.next()) {
                return true;
            }
        } catch (SQLException se) {
            Log.db.error(Convert.concatObj("SQL \"", sql, "\" error."), se);
            throw new DBException("cyberix_auth_service", se, "SQL error while Auth-NAS reading: ", se.getMessage());
        } finally {
            closeSql(stat, rs);
        }
        return false;
    }

    /**
     * Добавление NAS-а
     * @param locale региональные настройки
     * @param nas NAS
     * @throws CyberixException в случае системной ошибки
     */
    public void addAuthNas(Locale locale, NbiNas nas) throws CyberixException {
        // Runs the existence check and the insert as separate statements on one connection under
        // its current auto-commit setting. Adding an existing address throws
        // AUTH_NAS_ALREADY_EXISTS before any insert.
        Connection connection = null;
        PreparedStatement stat = null;
        String sql = null;
        try {
            // получение соединения с БД
            connection = authServicePool.getConnection();
            if (containsAuthNas(nas.getIp(), connection)) {
                throw new CyberixException(ErrorCode.AUTH_NAS_ALREADY_EXISTS,
                        ErrorCode.AUTH_NAS_ALREADY_EXISTS.getMsg(locale, nas.getIp()));
            }

            sql = String.format("INSERT %s (%s, %s, %s, %s) VALUES (?, ?, ?, ?)",
                    "nas",Nas.nasname.name(), Nas.shortname.name(),Nas.description.name(), Nas.secret.name());
            Log.db.debug(sql);
            stat = connection.prepareStatement(sql);

            stat.setString(1, nas.getIp());
            stat.setString(2, nas.getName());
            stat.setString(3, nas.getDescr());
            stat.setString(4, nas.getSecret());

            stat.executeUpdate();

        } catch (SQLException se) {
            Log.db.error(Convert.concatObj("SQL \"", sql, "\" error."), se);
            throw new DBException("cyberix_auth_service", se, "SQL error while Auth-NAS insert: ", se.getMessage());
        } finally {
            closeSql(stat);
            authServicePool.returnConnection(connection);
        }
    }

    /**
     * Изменение NAS-а
     * @param locale региональные настройки
     * @param nas NAS
     * @throws CyberixException в случае системной ошибки
     */
    public void setAuthNas(Locale locale, NbiNas nas) throws CyberixException {
        // The address is the key and cannot be changed here; only name, description and secret are
        // updated. An unknown address throws AUTH_NAS_NOT_EXISTS.
        Connection connection = null;
        PreparedStatement stat = null;
        String sql = null;
        try {
            // получение соединения с БД
            connection = authServicePool.getConnection();
            if (!containsAuthNas(nas.getIp(), connection)) {
                throw new CyberixException(ErrorCode.AUTH_NAS_NOT_EXISTS,
                                            ErrorCode.AUTH_NAS_NOT_EXISTS.getMsg(locale, nas.getIp()));
            }

            sql = String.format("UPDATE %s SET %s=?, %s=?, %s=? WHERE %s=?",
                    "nas", Nas.shortname.name(),Nas.description.name(),
                    Nas.secret.name(), Nas.nasname.name());
            Log.db.debug(sql);
            stat = connection.prepareStatement(sql);

            stat.setString(1, nas.getName());
            stat.setString(2, nas.getDescr());
            stat.setString(3, nas.getSecret());
            stat.setString(4, nas.getIp());

            stat.executeUpdate();

        } catch (SQLException se) {
            Log.db.error(Convert.concatObj("SQL \"", sql, "\" error."), se);
            throw new DBException("cyberix_auth_service", se, "SQL error while Auth-NAS update: ", se.getMessage());
        } finally {
            closeSql(stat);
            authServicePool.returnConnection(connection);
        }
    }

    /**
     * Удаление NAS-а
     * @param locale региональные настройки
     * @param nass NAS-листы
     * @throws CyberixException в случае системной ошибки
     */
    public void deleteAuthNas(Locale locale, Collection<String> nass) throws CyberixException {
        Connection connection = null;
        PreparedStatement stat = null;
        String sql = null;
        // A null or empty list is only logged; no connection is taken.
        if (nass == null || nass.isEmpty()) {
            Log.db.error("Empty NAS list");
            return;
        }
        try {
            // получение соединения с БД
            connection = authServicePool.getConnection();
            // All addresses are checked before any delete, so a single unknown address aborts the
            // request with nothing deleted.
            for (String ipAddress : nass) {
                if (!containsAuthNas(ipAddress, connection)) {
                    throw new CyberixException(ErrorCode.AUTH_NAS_NOT_EXISTS,
                            ErrorCode.AUTH_NAS_NOT_EXISTS.getMsg(locale, ipAddress));
                }
            }

            sql = String.format("DELETE FROM %s WHERE %s=?",
                    "nas", Nas.nasname.name());
            Log.db.debug(sql);
            stat = connection.prepareStatement(sql);

            for (String nas : nass) {
                stat.setString(1, nas);
                stat.addBatch();
            }

            stat.executeBatch();

        } catch (SQLException se) {
            Log.db.error(Convert.concatObj("SQL \"", sql, "\" error."), se);
            throw new DBException("cyberix_auth_service", se, "SQL error while Auth-NAS delete: ", se.getMessage());
        } finally {
            closeSql(stat);
            authServicePool.returnConnection(connection);
        }
    }

    /**
     * Удаление связи пользователь-роль
     * @param users имена пользователей
     * @param role роль
     * @throws CyberixException в случае системной ошибки
     */
    public void setUnvailableRoles(Collection<String> users, String role) throws CyberixException {
        // Removes one role from several users in one transaction.
        Connection conn = null;
        Collection<NbiAuthRolePrio> roles = null;
        try {
            conn = authServicePool.getConnection();
            conn.setAutoCommit(false);
            deleteOneRole(users, role, conn);
            conn.commit();
        } catch (CyberixException ee) {
            dbRollback(conn);
            throw ee;
        } catch (SQLException se) {
            dbRollback(conn);
            Log.db.error("SQL error.", se);
            throw new DBException("cyberix_auth_service", se, "SQL error while '", "cyberix_auth_service",
                    "' table reading: ", se.getMessage());
        } catch (Exception e) {
            dbRollback(conn);
            Log.db.error("error", e);
            throw new SystemErrorException(e, "System error while ", "cyberix_auth_service", " table reading: ",
                    e.getMessage());
        } finally {
            setAutoCommit(conn);
            authServicePool.returnConnection(conn);
        }
    }

    /**
     * Удаление пользователь-роль
     * @param users список пользователей
     * @param roleParam одна роль
     * @param conn соединение с БД
     * @throws CyberixException в случае системной ошибки
     */
    public void deleteOneRole(Collection<String> users, String roleParam, final Connection conn) throws CyberixException {
        // Deletes the links between each given user and one role, in one batch, on the caller's
        // connection.
        PreparedStatement stat = null;
        StringBuilder sb = new StringBuilder();

        sb.append("DELETE FROM ").append("radusergroup").append(" WHERE ")
                .append(Radusergroup.username).append("=? AND ")
                .append(Radusergroup.groupname).append("=?");
        String sql = sb.toString();
        try {
            stat = conn.prepareStatement(sql);
            // The role parameter is set once before the loop. JDBC keeps a parameter's value
            // across addBatch until it is set again, so every batched row carries the same role.
            stat.setString(2, roleParam);
            for (String item : users) {
                stat.setString(1, item);
                stat.addBatch();
            }
            stat.executeBatch();
        } catch (SQLException se) {
            Log.db.error("SQL error.", se);
            throw new DBException("cyberix_auth_service", se, "SQL error while auth-role link edition: ", se.getMessage());
        } catch (Exception e) {
            Log.db.error(Convert.concatObj("error. sql = "), e);
            throw new SystemErrorException(e, "System error while auth-role link edition: ", e.getMessage());
        } finally {
            closeSql(stat);
        }
    }

    /**
     * Добавление связки пользователь-роли
     * @param listOfUsersSet список имен пользователей
     * @param rolePrio роль-приоритет
     * @throws CyberixException в случае системной ошибки
     */
    public void addRoles(Collection<String> listOfUsersSet, NbiAuthRolePrio rolePrio)
            throws CyberixException {
        // Adds the same role and priority to every listed user in one transaction, through
        // setAllRoles.
        Connection conn = null;
        try {
            conn = authServicePool.getConnection();
            conn.setAutoCommit(false);            //выключение автоматического сохранения изменений в БД
            setAllRoles(listOfUsersSet, Collections.singletonList(rolePrio), conn);
            conn.commit();
        } catch (CyberixException ee) {
            dbRollback(conn);
            throw ee;
        } catch (SQLException se) {
            dbRollback(conn);
            Log.db.error("SQL error.", se);
            throw new DBException("cyberix_auth_service", se,
                    "SQL error while '", "cyberix_auth_service", "' table reading: ",
                    se.getMessage());
        } catch (Exception e) {
            dbRollback(conn);
            Log.db.error("error", e);
            throw new SystemErrorException(e, "System error while ", "cyberix_auth_service",
                    " table reading: ", e.getMessage());
        } finally {
            setAutoCommit(conn);
            authServicePool.returnConnection(conn);
        }
    }

    /**
     * Проверка приоритета роли и назначенного пользователя
     * @param authRole роль
     * @param users пользователи
     * @return 0 - все ок
     *        -1 - ошибка
     *         1 - приоритет занят уже
     */
    public int checkRolePriority (NbiAuthRolePrio authRole,  Collection<String> users)
            throws CyberixException {
        // Returns -1 for a null role. Otherwise it returns 1 when any listed user already has a
        // link at the role's priority, whatever that link's role name is, and 0 when none has.
        // Example: with priority 5, a user already holding some role at 5 gives 1. An empty user
        // collection gives 0.
        Connection conn = null;
        PreparedStatement stat = null;
        int countUser = 0;

        if (authRole ==null)
            return -1;
        String sql = String.format("SELECT %s FROM %s WHERE (%s = ? AND %s = ?) LIMIT 1",
                Radusergroup.username, "radusergroup", Radusergroup.username, Radusergroup.priority);
        try {
            conn = authServicePool.getConnection();
            stat = conn.prepareStatement(sql);
            int flag = 0;
            for (String user : users) {
                stat.setString(1, user);
                stat.setInt(2, authRole.getPriority());
                // Each user is queried separately with the same statement and priority; every
                // result set is closed by its try block.
                try (ResultSet rs = stat.executeQuery()) {
                    if (rs.next())
                        flag++;        //хоть 1 найден, значит приоритет занят
                }
            }
            if (flag==0)
                return countUser;
            else
                return 1;
        }catch (SQLException se) {
            // An SQL error is logged and rethrown.
            Log.db.error(Convert.concatObj(" SQL error. sql = ", sql), se);
            throw new DBException("cyberix_auth_service", se,
                    "SQL error while auth-role link reading: ", se.getMessage());
        } finally {
            closeSql(stat);
            authServicePool.returnConnection(conn);
        }
    }

    /**
     *  Проверка, есть ли такая роль у пользователей
     * @param authRoles имя роли
     * @return 0 - роль не назначена, 1 - роль назначена хотя бы одному пользователю, -1 - список ролей не задан
     */
    public int checkUserInRole(Collection<String> authRoles) throws CyberixException {
        Connection conn = null;
        PreparedStatement stat = null;
        int countUser = 0;

        // A null collection returns -1 without taking a connection.
        if (authRoles ==null)
            return -1;
        String sql = String.format("SELECT %s FROM %s WHERE %s = ? LIMIT 1", Radusergroup.username,
                "radusergroup", Radusergroup.groupname);
        try {
            conn = authServicePool.getConnection();
            stat = conn.prepareStatement(sql);
            // Returns 1 at the first role that has any link. An empty collection gives 0; an SQL
            // error is thrown.
            for (String authRole : authRoles) {
                stat.setString(1, authRole);
                try (ResultSet rs = stat.executeQuery()) {
                    if (rs.next())
                        return 1;        //хоть 1 найден, значит пользователь существует
                }
            }
        }catch (SQLException se) {
            Log.db.error(Convert.concatObj(" SQL error. sql = ", sql), se);
            throw new DBException("cyberix_auth_service", se,
                    "SQL error while auth-role link reading: ", se.getMessage());
        } finally {
            closeSql(stat);
            authServicePool.returnConnection(conn);
        }
        return countUser;
    }

    /**
     * Получение количества пользователей с паролем и назначенными ролями
     * @return количество пользователей
     * @throws CyberixException в случае системной ошибки
     */
    public int getRolledAuthUserSize() throws CyberixException {
        // Counts distinct user names that have a Cleartext-Password row in radcheck and at least
        // one radusergroup link. The WHERE on a.attribute drops the rows the RIGHT JOIN would add
        // for links without a password. Example: a linked user without a password row is not
        // counted, and a user with a password and two roles counts once.
        final String sql = COUNT_USERS_WITH_ROLES;
        Statement statement = null;
        ResultSet resultSet = null;
        Connection conn = null;

        try {
            conn = authServicePool.getConnection();
            statement = conn.createStatement();
            resultSet = statement.executeQuery(sql);
            if (resultSet.next()) {
                return resultSet.getInt(1);
            } else {
                return 0;
            }
        } catch (SQLException se) {
            String msg =
                    String.join(" ",
                            "SQL '",
                            sql,
                            "' error:",
                            se.getMessage());
            Log.db.error(msg, se);
            throw new DBException("cyberix_auth_service", se, msg);
        } catch (Exception e) {
            String msg =
                    String.join(" ",
                            "System error while SQL '",
                            sql,
                            "':",
                            e.getMessage());
            throw new SystemErrorException(e, msg);
        } finally {
            closeSql(statement, resultSet);
            authServicePool.returnConnection(conn);
        }
    }

    /**
     *  Получение всех адресов администраторов
     * @return адреса
     */
    private static final String GET_ADMIN_SQL = "select a.value from radcommon a join radusergroup b " +
            "on a.username = b.username join radgroupreply c on b.groupname = c.groupname " +
            "where a.attribute = 'Operator-Email' and c.attribute = 'Cyberix-SoftWLC-Administrator' and c.value = '1'";
    /**
     * Returns the Operator-Email value of each user holding a role whose radgroupreply has the
     * administrator flag set to '1', with operator OP2. There is no DISTINCT, so a user in two
     * such roles appears twice.
     */
    public List<NbiAttr> getAdminAuthUserEmails() throws CyberixException {
        Connection conn = null;
        Statement statement = null;
        ResultSet resultSet = null;
        List<NbiAttr> result = new ArrayList<>();

        try {
            conn = authServicePool.getConnection();
            statement = conn.createStatement();
            resultSet = statement.executeQuery(GET_ADMIN_SQL);
            while (resultSet.next()) {
                NbiAttr nbiAttr = new NbiAttr("Operator-Email", RadiusOper.OP2.getOp(), resultSet.getString(1));
                result.add(nbiAttr);
            }
        } catch (SQLException se) {
            Log.db.error(Convert.concatObj(" SQL error. sql = ",GET_ADMIN_SQL), se);
            throw new DBException("cyberix_auth_service", se, "SQL error ", se.getMessage());
        } catch (Exception e) {
            Log.db.error(Convert.concatObj("error. sql = ", GET_ADMIN_SQL), e);
            throw new SystemErrorException(e, "System error reading: ", e.getMessage());
        } finally {
            closeSql(statement, resultSet);
            authServicePool.returnConnection(conn);
        }
        return result;
    }

    /**
     *  Получение почтовых адресов пользователей, срок действия которых истекает в пределах notify
     *  или истёк в течение последних суток
     * @return адреса
     */
    private static final String GET_EMAIL_EXPIRE_SQL = "select a.username, a.value, b.value from radcommon a join radcheck b " +
            "on a.username = b.username where a.attribute = 'Operator-Email' and b.attribute = 'Cyberix-User-Expires'";
    /**
     * The stored expiry is parsed as seconds and compared in milliseconds. A user is reported when
     * the expiry lies between now and now plus notify, or passed less than one day ago. A value
     * that does not parse as a long aborts the whole call with SystemErrorException.
     */
    public List<AccountExpireInfo> getExpiredAuthUserEmails(long notify) throws CyberixException {
        Connection conn = null;
        Statement statement = null;
        ResultSet resultSet = null;
        List<AccountExpireInfo> result = new ArrayList<>();
        // Read once, so every row is compared with the same instant.
        Date now = new Date();

        try {
            conn = authServicePool.getConnection();
            statement = conn.createStatement();
            resultSet = statement.executeQuery(GET_EMAIL_EXPIRE_SQL);
            while (resultSet.next()) {
                String user = resultSet.getString(1);
                String email = resultSet.getString(2);
                long expire = Long.parseLong(resultSet.getString(3));
                long delta = expire * 1000 - now.getTime();
                // Both bounds are strict: delta 0 and delta equal to notify are excluded. Example
                // with notify = 3 days = 259,200,000 ms: expiry 36 hours ahead gives delta
                // 129,600,000, which is included.
                if ((delta > 0 && delta < notify) || (delta < 0 && delta > -oneday)) {
                    // For a future expiry, the day count is the number of whole days left plus
                    // one: 129,600,000 / 86,400,000 = 1, giving 2. An expiry already passed gives
                    // -1 + 1 = 0.
                    long day = (delta < 0 ? -1 : delta / oneday) + 1;
                    result.add(new AccountExpireInfo(user, email, expire, day));
                }
            }
        } catch (SQLException se) {
            Log.db.error(Convert.concatObj(" SQL error. sql = ",GET_EMAIL_EXPIRE_SQL), se);
            throw new DBException("cyberix_auth_service", se, "SQL error ", se.getMessage());
        } catch (Exception e) {
            Log.db.error(Convert.concatObj("error. sql = ", GET_EMAIL_EXPIRE_SQL), e);
            throw new SystemErrorException(e, "System error reading: ", e.getMessage());
        } finally {
            closeSql(statement, resultSet);
            authServicePool.returnConnection(conn);
        }
        return result;
    }

}
