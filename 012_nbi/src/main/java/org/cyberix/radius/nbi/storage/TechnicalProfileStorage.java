/*
 * Stores initialization rules (INIT_RULES with their INIT_RULE_PARAMS) and the links that bind
 * device keys to a rule and a node domain (INIT_LINK with INIT_LINK_PARAMS), using connections
 * borrowed from emsPool. Methods that open a connection hand it back in a finally block. Methods
 * that take a Connection argument run inside the caller's transaction, as addTechnicalProfile and
 * editTechnicalProfile do for their parameters. Rule and link reads drop rows whose domains fail
 * DomainUtils.containsExistSubDomain for the given role. For domain removal, isDomainNameUsed
 * reports what still refers to a domain, and deleteDomainDependencies deletes rules, link params
 * and links in that order, then posts a removeWPTmplByDomain request through NbiHttpSender.
 */
package org.cyberix.radius.nbi.storage;

import java.io.File;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.cyberix.radius.nbi.auth.UserDetails;
import org.cyberix.radius.nbi.commander.domain.DomainAwareStorage;
import org.cyberix.radius.nbi.db.ConnectionPool;
import org.cyberix.radius.nbi.exception.DBException;
import org.cyberix.radius.nbi.exception.CyberixException;
import org.cyberix.radius.nbi.exception.SystemErrorException;
import org.cyberix.radius.nbi.logger.Log;
import org.cyberix.radius.nbi.object.ErrorCode;
import org.cyberix.radius.nbi.object.StringPair;
import org.cyberix.radius.nbi.object.domain.DomainR;
import org.cyberix.radius.nbi.object.profile.InitLinkParam;
import org.cyberix.radius.nbi.object.profile.TechnicalProfile;
import org.cyberix.radius.nbi.object.profile.TechnicalProfileLink;
import org.cyberix.radius.nbi.object.response.NbiParameter;
import org.cyberix.radius.nbi.object.response.NbiResponse;
import org.cyberix.radius.nbi.service.http.NbiHttpSender;
import org.cyberix.radius.nbi.tools.CommonUtils;
import org.cyberix.radius.nbi.tools.Convert;
import org.cyberix.radius.nbi.tools.DomainUtils;
import org.cyberix.radius.nbi.tools.FileTools;
import org.cyberix.radius.nbi.tools.RequestInfo;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Component;

/**
 * A Spring component marked lazy, so the bean is built on first injection or lookup rather than at
 * context start. The autowired fields below are set by Spring before any method here runs.
 */
@Component
@Lazy
public class TechnicalProfileStorage extends CyberixStorage implements DomainAwareStorage
{

    /**
     * Table names that go straight into the SQL text of every statement in this class, so each
     * must match the schema exactly.
     */
    public final String INIT_RULES_TABLE_NAME = "INIT_RULES";
    public final String INIT_RULE_PARAMS_TABLE_NAME = "INIT_RULE_PARAMS";
    public final String INIT_LINK_TABLE_NAME = "INIT_LINK";
    public final String INIT_LINK_PARAMS_TABLE = "INIT_LINK_PARAMS";
    public final String PARAMS_TABLE_NAME = "PARAMS";

    /**
     * Column names of INIT_RULES. Each constant's name() is used both to build SQL and to read
     * result columns by label, so renaming a constant changes the column named in every query.
     */
    public enum INIT_RULES
    {
        id,
        name,
        descr,
        domain_name,
        dev_type
    }

    /**
     * Columns of INIT_RULE_PARAMS. The joins and deletes below use parent_id to hold the
     * INIT_RULES id that a parameter row belongs to.
     */
    public enum INIT_RULE_PARAMS
    {
        id,
        parent_id,
        param_name,
        param_value
    }
    
    /**
     * Columns of INIT_LINK. addLink stores device_key lower-cased, and the key lookups in
     * checkDeviceKeys, checkDeviceKeysBeforeDeleting and removeLink lower-case their input to
     * match.
     */
    public enum INIT_LINK
    {
        id,
        device_key,
        rule_name,
        rule_domain,
        node_domain,
        device_name
    }
    
    /**
     * Columns of INIT_LINK_PARAMS. pid holds the INIT_LINK id of the owning link;
     * setInitLinkParams writes it, and fillParams and both removeInitLinkParams paths match on it.
     */
    public enum INIT_LINK_PARAMS
    {
        id,
        pid,
        param_name,
        param_value
    }
    
    /**
     * Columns of the PARAMS table. Only isRequiredMandatoryParam reads them: it selects on param2
     * and reads value.
     */
    public enum PARAMS
    {
        id,
        param1,
        param2,
        value
    }

    /**
     * isDomainNameUsed fills this in with the domain through String.format. For domain lab it
     * becomes policy__.+__(.+\.)?lab\.xml, which a file named policy__x__lab.xml or
     * policy__x__sub.lab.xml fits.
     */
    private final String POLICY_REGEX = "policy__.+__(.+\\.)?%s\\.xml";
    /**
     * Built like POLICY_REGEX but for profile templates, with an optional trailing __ plus digits.
     * For domain lab, both profile__x__lab.xml and profile__x__lab__3.xml fit.
     */
    private final String PROFILE_REGEX = "profile__.+__(.+\\.)?%s(__\\d+)?\\.xml";
    /**
     * Directory that isDomainNameUsed scans for template files; when it does not exist, the file
     * part of that check is skipped.
     */
    private final String TEMPLATE_DIR = "/var/ems-data/WP/";

    /**
     * Used only by deleteDomainDependencies, to post the template removal request after the
     * database rows are gone.
     */
    @Autowired
    protected NbiHttpSender httpSender;
    

    /**
     * Pool behind every database call here. Methods that borrow a connection return it in finally;
     * methods given a Connection leave closing, commit and return to their caller.
     */
    @Autowired
    @Qualifier("emsPool")
    private ConnectionPool emsPool;

    /**
     * Removes everything in this storage tied to a domain, in this order: rules whose
     * ConfigurationTemplate parameter names the domain, then rules owned by the domain, then link
     * params, then links by node and rule domain, and last the remote template removal. Each step
     * runs on its own pooled connection rather than in one shared transaction, so a failure midway
     * leaves the earlier steps done.
     */
    @Override
    public void deleteDomainDependencies(String domain) throws CyberixException
    {
        // The request's user details become the role given to getProfiles, so the second pass
        // deletes only rules whose domain passes that role check.
        UserDetails role = RequestInfo.getCurrent().getUserDetails();
        RequestInfo.getCurrent().getLocale();
        // isFullDomainUsedInParams appends one TechnicalProfile per matching parameter row into
        // this list; its returned description list is not needed here.
        List<TechnicalProfile> plist = new ArrayList<>();
        isFullDomainUsedInParams(domain, plist);
        
        // These profiles carry only name, domain and device type. deleteTechnicalProfile looks up
        // each one's id through containsTechnicalProfile before deleting.
        for (TechnicalProfile p : plist)
        {
            deleteTechnicalProfile(p);
        }
        
        // Selects rules whose domain_name equals the domain, with the domain bound to the single
        // placeholder. needParams false skips loading their parameters, and checkExist false is
        // passed on to the domain filter.
        List<TechnicalProfile> profiles = getProfiles(
            role,
            false,
            String.format("%s = ?", INIT_RULES.domain_name.name()),
            false,
            domain
        );
        for (TechnicalProfile p : profiles)
        {
            deleteTechnicalProfile(p);
        }
        // Link parameters are found through link ids. They must be removed while the links still
        // exist, before the two bulk link deletes below, for the same domains.
        removeInitLinkParamsByDomain(domain);
        // Both deletes match the domain itself and any name ending in a dot plus the domain, so
        // links on subdomains go too.
        removeLinkByNodeDomain(domain);
        removeLinkByRuleDomain(domain);
        
        // The sender takes parameters as a name mapped to an array of values; here only "domain"
        // with its single value is sent.
        Map<String, String[]> params = new HashMap<>();
        params.put("domain", new String[]{domain});
        this.httpSender.sendPost("removeWPTmplByDomain", params);
    }

    /**
     * Builds human-readable descriptions of whatever still refers to the domain; an empty list
     * means none of the places checked uses it. Entries come in this order: rule parameters naming
     * templates, rules in the domain, links whose node or rule domain matches, then template files
     * on disk.
     */
    @Override
    public List<String> isDomainNameUsed(String domain) throws CyberixException
    {
        ConnectionPool connectionPool = emsPool;
        Connection connection = null;
        List<String> result = new ArrayList<>();
        // A throwaway list is passed because only the descriptions are wanted here, not the
        // profile objects.
        result.addAll(isFullDomainUsedInParams(domain, new ArrayList<>()));
        try
        {
            connection = connectionPool.getConnection();
            // This one-element set feeds both getDomainClause calls below, whose output is placed
            // into the SQL text.
            Set<String> domains = Collections.singleton(domain);
            try (Statement statement = connection.createStatement())
            {
                String initRuleSql = String.format(
                    "SELECT name FROM %s WHERE %s",
                    INIT_RULES_TABLE_NAME,
                    DomainUtils.getDomainClause(null, INIT_RULES.domain_name.name(), domains)
                );
                try (ResultSet ruleResultSet = statement.executeQuery(initRuleSql))
                {
                    while (ruleResultSet.next())
                    {
                        String name = ruleResultSet.getString(1);
                        // Each matching rule adds one entry showing its name.
                        result.add("Initialization rule '" + name + "'");
                    }
                }

                // A link counts as a use when either its node domain or its rule domain matches;
                // both conditions are combined with OR in one query.
                String initLinkSql = String.format(
                    "SELECT device_key, rule_name FROM %s WHERE %s OR %s",
                    INIT_LINK_TABLE_NAME,
                    DomainUtils.getDomainClause(null, INIT_LINK.node_domain.name(), domains),
                    DomainUtils.getDomainClause(null, INIT_LINK.rule_domain.name(), domains)
                );
                // The same Statement runs this second query; the first result set has already been
                // closed by its own try block.
                try (ResultSet linkResultSet = statement.executeQuery(initLinkSql))
                {
                    while (linkResultSet.next())
                    {
                        result.add(
                            "Initialization rule link key='"
                            + linkResultSet.getString(1) + "' name= '"
                            + linkResultSet.getString(2) + "'"
                        );
                    }
                }
            }
        }
        catch (SQLException e)
        {
            throw new DBException(connectionPool.getName(), e);
        }
        finally
        {
            // The connection is returned before the file scan below, so the directory walk holds
            // no database connection.
            connectionPool.returnConnection(connection);
        }

        File templateDir = new File(TEMPLATE_DIR);
        // When the template directory is absent, only the database uses gathered above are
        // reported.
        if (templateDir.exists())
        {
            // At most five matching policy files are added; any further matches are left out of
            // the list.
            FileTools.loadFileListRegex(
                RequestInfo.getCurrent().getLocale(),
                TEMPLATE_DIR,
                String.format(POLICY_REGEX, domain)
            )
                .stream()
                .limit(5)
                .forEach(obj -> result.add("Policy template file: '" + obj.getAbsolutePath() + "'"));
            // Profile templates are handled the same way, also capped at five entries.
            FileTools.loadFileListRegex(
                RequestInfo.getCurrent().getLocale(),
                TEMPLATE_DIR,
                String.format(PROFILE_REGEX, domain)
            )
                .stream()
                .limit(5)
                .forEach(obj -> result.add("Profile template file: '" + obj.getAbsolutePath() + "'"));
        }
        return result;
    }

    /**
     * Finds rules whose ConfigurationTemplate parameter names the domain. It returns one
     * description per matching parameter row and appends a TechnicalProfile (name, domain, device
     * type, no id) to the caller's list. A rule with two matching parameter rows therefore appears
     * twice in both lists.
     */
    public List<String> isFullDomainUsedInParams(String fullDomain, List<TechnicalProfile> profiles) throws
        CyberixException
    {
        String sql = null;
        PreparedStatement ps = null;
        Connection conn = null;
        ResultSet rs = null;
        List<String> result = new ArrayList<>();
        Log.db.debug("Check USED: fullDomain = %s", fullDomain);

        try
        {
            conn = this.emsPool.getConnection();

            // Joins INIT_RULE_PARAMS to INIT_RULES on parent_id = id and keeps only
            // ConfigurationTemplate parameters whose value fits either of the two LIKE patterns
            // bound below.
            sql = Convert.concatObj(
                "SELECT r.", INIT_RULES.name.name(),
                ", r.", INIT_RULES.domain_name.name(),
                ", r.", INIT_RULES.dev_type,
                " from ", INIT_RULE_PARAMS_TABLE_NAME, " p, ", INIT_RULES_TABLE_NAME,
                " r where p.", org.cyberix.radius.nbi.storage.TechnicalProfileStorage.INIT_RULE_PARAMS.parent_id.name(),
                "=r.", INIT_RULES.id.name(),
                " AND ", org.cyberix.radius.nbi.storage.TechnicalProfileStorage.INIT_RULE_PARAMS.param_name.name(), " = 'ConfigurationTemplate' and ( ",
                org.cyberix.radius.nbi.storage.TechnicalProfileStorage.INIT_RULE_PARAMS.param_value.name(), " like ? or ",
                org.cyberix.radius.nbi.storage.TechnicalProfileStorage.INIT_RULE_PARAMS.param_value.name(), " like ? )"
            );

            Log.db.debug("Check USED: SQL rule = %s", sql);
            ps = conn.prepareStatement(sql);
            // domain is bound as parameters instead of being concatenated into the query
            ps.setString(1, "%" + CommonUtils.escapeLike(fullDomain));
            // In LIKE, \_ is a literal underscore, % matches any run of characters and a dot has
            // no special meaning. For corp.lab this pattern matches
            // profile__<anything>__corp.lab.xml, such as profile__base__corp.lab.xml.
            ps.setString(2, "profile\\_\\_%\\_\\_" + CommonUtils.escapeLike(fullDomain) + ".xml");
            rs = ps.executeQuery();

            while (rs.next())
            {
                String name = rs.getString(1);
                String domainname = rs.getString(2);
                String devType = rs.getString(3);
                Log.db.debug("Domain '%s' used in INIT_RULE_PARAMS.", fullDomain);
                result.add("Configuration Template in Initialization rule '" + name + "'");
                // Each row also goes into the caller's list, so deleteDomainDependencies can
                // delete these rules afterwards.
                profiles.add(new TechnicalProfile(name, domainname, devType));
            }
        }
        catch (SQLException sqle)
        {
            // The failing SQL text is logged, then the error is wrapped as a DBException that
            // names the pool as "ems".
            Log.db.error(Convert.concatObj("sql error '", sql, "'"), sqle);
            throw new DBException(
                "ems",
                sqle,
                "SQL Error while check domain (",
                fullDomain,
                ") used: ",
                sqle.getMessage()
            );
        }
        catch (CyberixException se)
        {
            // Rethrown unchanged so the generic catch below does not wrap it a second time.
            throw se;
        }
        catch (Exception e)
        {
            Log.db.error(Convert.concatObj("System error '", sql, "'"), e);

            throw new CyberixException(
                e,
                new Object[]{
                    "System Error while check domain (",
                    fullDomain,
                    ") used: ",
                    e.getMessage()
                }
            );
        }
        finally
        {
            // Runs whether the query succeeded or threw, so the statement and result set are
            // closed and the connection always goes back to the pool.
            closeSql(ps, rs);
            this.emsPool.returnConnection(conn);
        }

        return result;
    }

    /**
     * Reads rules from INIT_RULES. whereClause is appended after WHERE as raw SQL text, and params
     * are bound to its ? placeholders in order. A row is kept only if containsExistSubDomain
     * accepts its domain for the role. With needParams set, each kept rule's parameters are then
     * loaded on the same connection. Results are keyed by id, so the returned order need not
     * follow the query order.
     */
    public List<TechnicalProfile> getProfiles(UserDetails role, boolean needParams, String whereClause, boolean
        checkExist, Object... params) throws CyberixException
    {
        String sql = null;
        ResultSet rs = null;
        Connection conn = null;
        PreparedStatement stat = null;
        Map<Long, TechnicalProfile> result = new HashMap<>();

        try
        {
            conn = emsPool.getConnection();
            // A null or empty whereClause drops the WHERE keyword and reads every rule. With
            // "domain_name = ?" the text becomes SELECT id,name,descr,domain_name,dev_type FROM
            // INIT_RULES WHERE domain_name = ?.
            sql = String.format(
                "SELECT %s,%s,%s,%s,%s FROM %s %s",
                INIT_RULES.id.name(),
                INIT_RULES.name.name(),
                INIT_RULES.descr.name(),
                INIT_RULES.domain_name.name(),
                INIT_RULES.dev_type.name(),
                INIT_RULES_TABLE_NAME,
                (whereClause == null || whereClause.isEmpty()) ? "" : String.format("WHERE %s", whereClause)
            );
            setSqlInfo(conn, sql);
            Log.db.debug(sql);
            stat = conn.prepareStatement(sql);
            setParamsToStatement(stat, params);

            rs = stat.executeQuery();

            while (rs.next())
            {
                // Columns are read by label through the enum names, so the SELECT list above must
                // keep those same names.
                TechnicalProfile profile = new TechnicalProfile(
                    rs.getString(INIT_RULES.name.name()),
                    rs.getString(INIT_RULES.domain_name.name()),
                    rs.getString(INIT_RULES.dev_type.name())
                );
                profile.setId(rs.getLong(INIT_RULES.id.name()));
                profile.setDescr(rs.getString(INIT_RULES.descr.name()));
                // A row whose domain fails the role check is skipped and never reaches the map.
                if (!DomainUtils.containsExistSubDomain(profile.getDomain(), role, checkExist))
                {
                    continue;
                }
                result.put(profile.getId(), profile);
            }

            // список не пустой добавляем параметры к каждому правилу
            if (needParams && !result.isEmpty())
            {
                // Skipped for an empty map, where there is nothing to attach parameters to.
                getProfileParams(conn, result);
            }
        }
        catch (SQLException sqle)
        {
            Log.db.error(Convert.concatObj("sql error '", sql, "'"), sqle);
            throw new DBException(
                "cyberix_ems",
                sqle,
                "Sql error while reading table ",
                INIT_RULES_TABLE_NAME,
                ", sql: ",
                sql
            );
        }
        catch (CyberixException se)
        {
            throw se;
        }
        catch (Exception e)
        {
            Log.db.error("err %s", e);
            throw new SystemErrorException(
                e,
                new Object[]{
                    "Error while reading table ",
                    INIT_RULES_TABLE_NAME,
                    ": ",
                    e.getMessage()
                }
            );
        }
        finally
        {
            closeSql(stat, rs);
            emsPool.returnConnection(conn);
        }

        // Copies the map's values into a new list for the caller.
        return new ArrayList<>(result.values());
    }

    /**
     * получение параметров правил
     *
     * @param connection подключение к бд
     * @param profiles   список правил
     * @throws CyberixException
     */
    private void getProfileParams(Connection connection, Map<Long, TechnicalProfile> profiles) throws CyberixException
    {
        PreparedStatement stat = null;
        ResultSet rs = null;
        String sql = null;
        try
        {
            // Prepared once and run again for each rule id, with parent_id rebound every time.
            sql = String.format(
                "SELECT %s,%s FROM %s where %s = ?",
                INIT_RULE_PARAMS.param_name.name(),
                INIT_RULE_PARAMS.param_value.name(),
                INIT_RULE_PARAMS_TABLE_NAME,
                org.cyberix.radius.nbi.storage.TechnicalProfileStorage.INIT_RULE_PARAMS.parent_id.name()
            );
            setSqlInfo(connection, sql);
            Log.db.debug(sql);
            stat = connection.prepareStatement(sql);

            for (Long profileId : profiles.keySet())
            {
                stat.setLong(1, profileId);
                rs = stat.executeQuery();
                List<StringPair> params = new ArrayList<>();
                while (rs.next())
                {
                    params.add(new StringPair(
                        rs.getString(INIT_RULE_PARAMS.param_name.name()),
                        rs.getString(INIT_RULE_PARAMS.param_value.name())
                    ));
                }
                // Every rule in the map gets a list, empty when it has no parameter rows. The
                // connection is left open, because the caller owns and returns it.
                profiles.get(profileId).setParams(params);
            }
        }
        catch (SQLException sqle)
        {
            Log.db.error(Convert.concatObj("sql error '", sql, "'"), sqle);
            throw new DBException(
                "cyberix_ems",
                sqle,
                "Sql error while reading table ",
                INIT_RULE_PARAMS_TABLE_NAME,
                ", sql: ",
                sql
            );
        }
        catch (Exception e)
        {
            Log.db.error("err %s", e);
            throw new SystemErrorException(
                e,
                new Object[]{
                    "Error while reading table ",
                    INIT_RULE_PARAMS_TABLE_NAME,
                    ": ",
                    e.getMessage()
                }
            );
        }
        finally
        {
            closeSql(stat, rs);
        }
    }
    
    /**
     * Throws if any key already has a link. Keys are lower-cased before lookup to match how
     * addLink stores them. The first key found stops the check with RULE_LINK_ALREADY_EXIST,
     * naming its rule, rule domain and node domain; later keys are not examined.
     */
    public void checkDeviceKeys(String[] keys) throws CyberixException
    {
        PreparedStatement stat = null;
        Connection conn = null;
        ResultSet resultSet = null;
        String sql = null;
        try
        {
            conn = emsPool.getConnection();
            sql = String.format(
                "SELECT %s,%s,%s,%s FROM %s WHERE %s = ? ",
                INIT_LINK.device_key.name(),
                INIT_LINK.rule_name.name(),
                INIT_LINK.rule_domain.name(),
                INIT_LINK.node_domain.name(),
                INIT_LINK_TABLE_NAME,
                INIT_LINK.device_key.name()
            );

            setSqlInfo(conn, sql);
            stat = conn.prepareStatement(sql);
            for (String key : keys)
            {
                stat.setString(1, key.toLowerCase());
                resultSet = stat.executeQuery();
                if (resultSet.next())
                {
                    throw new CyberixException(
                        ErrorCode.RULE_LINK_ALREADY_EXIST,
                        new Object[]{String.format(
                            "Key '%s' already linked with rule '%s[%s]' and node domain '%s'",
                            key,
                            resultSet.getString(INIT_LINK.rule_name.name()),
                            resultSet.getString(INIT_LINK.rule_domain.name()),
                            resultSet.getString(INIT_LINK.node_domain.name()))}
                    );
                }
            }
        }
        catch (SQLException sqle)
        {
            Log.db.error(Convert.concatObj("sql error '", sql, "'"), sqle);
            throw new DBException("cyberix_ems", sqle, "Error while reading table ", INIT_LINK_TABLE_NAME, ", sql: ", sql);
        }
        catch (CyberixException se)
        {
            // The "already linked" exception thrown inside the try reaches the caller unchanged
            // through this catch.
            throw se;
        }
        catch (Exception e)
        {
            Log.db.error("err %s", e);
            throw new SystemErrorException(e, new Object[]{"Error while reading table ", INIT_LINK_TABLE_NAME, ": ", e.getMessage()});
        }
        finally
        {
            closeSql(stat, resultSet);
            emsPool.returnConnection(conn);
        }
    }
    
    /**
     * Vets keys for removeLink. For each key that has a link, the rule domain must pass
     * checkDomainR for the role, or the method returns that error as a localized response at once.
     * Keys with no link are collected: if every key is missing it returns NO_LINKS_FOUND, if only
     * some are it returns a new response whose detail lists them, and otherwise a new empty
     * response.
     */
    private NbiResponse checkDeviceKeysBeforeDeleting(String[] keys, UserDetails role) throws CyberixException
    {
        PreparedStatement stat = null;
        Connection conn = null;
        ResultSet resultSet = null;
        String sql = null;
        try
        {
            conn = emsPool.getConnection();
            sql = String.format(
                "SELECT %s,%s,%s,%s FROM %s WHERE %s = ? ",
                INIT_LINK.device_key.name(),
                INIT_LINK.rule_name.name(),
                INIT_LINK.rule_domain.name(),
                INIT_LINK.node_domain.name(),
                INIT_LINK_TABLE_NAME,
                INIT_LINK.device_key.name()
            );

            setSqlInfo(conn, sql);
            stat = conn.prepareStatement(sql);
            List<String> errorKeys = new LinkedList<>();
            for (String key : keys)
            {
                stat.setString(1, key.toLowerCase());
                resultSet = stat.executeQuery();
                if (resultSet.next())
                {
                    // Only the link's rule domain is checked against the role here; the node
                    // domain is not.
                    DomainR check = DomainUtils.checkDomainR(resultSet.getString(INIT_LINK.rule_domain.name()), role, false, true);
                    if (check.getResponse().getCode() != ErrorCode.SUCCESS.getCode())
                    {
                        return NbiResponse.localized(
                            ErrorCode.getByCode(check.getResponse().getCode()),
                            "The role of the user does not have rights to domain of Rule ('",
                            resultSet.getString(INIT_LINK.rule_name.name()),
                            "[",
                            resultSet.getString(INIT_LINK.rule_domain.name()),
                            "]'), which linked with key '",
                            key,
                            "'. Role`s domains: '",
                            role.getDomains(),
                            "'."
                        );
                    }
                }
                else
                {
                    // Несматя на ошибку, проверяем все ключи
                    errorKeys.add(key);
                }
            }
            // With keys a, b and c: if none has a link, errorKeys holds all three and the result
            // is NO_LINKS_FOUND. If only b is missing, the detail reads "For key(s) [b] no links
            // found".
            if (errorKeys.size() == keys.length)
            {
                return NbiResponse.localized(ErrorCode.NO_LINKS_FOUND, errorKeys);
            }
            else if (!errorKeys.isEmpty())
            {
                NbiResponse response = new NbiResponse();
                response.setDetail("For key(s) " + errorKeys.toString() + " no links found");
                return response;
            }
        }
        catch (SQLException sqle)
        {
            Log.db.error(Convert.concatObj("sql error '", sql, "'"), sqle);
            throw new DBException("cyberix_ems", sqle, "Error while reading table ", INIT_LINK_TABLE_NAME, ", sql: ", sql);
        }
        catch (CyberixException se)
        {
            // An CyberixException from the rights check becomes a response instead of propagating,
            // so removeLink can hand it back as is.
            return new NbiResponse(se);
        }
        catch (Exception e)
        {
            Log.db.error("err %s", e);
            throw new SystemErrorException(e, new Object[]{"Error while reading table ", INIT_LINK_TABLE_NAME, ": ", e.getMessage()});
        }
        finally
        {
            closeSql(stat, resultSet);
            emsPool.returnConnection(conn);
        }

        // Reached when every key has a link whose rule domain passed the rights check.
        return new NbiResponse();
    }
    
    /**
     * Creates one INIT_LINK row per key, each bound to the profile's name and domain, the node
     * domain and the device name. A profile with an empty domain is rejected, and checkDeviceKeys
     * throws if any key is already linked, both before any insert. Returns the new links with
     * their generated ids, which setInitLinkParams needs as pid.
     */
    public List<TechnicalProfileLink> addLink(TechnicalProfile profile, String[] keys, String nodeDomain, String deviceName) throws CyberixException
    {
        List<TechnicalProfileLink> result = new ArrayList<>();
        PreparedStatement stat = null;
        Connection conn = null;
        ResultSet resultSet = null;
        String sql = null;

        if (CommonUtils.isEmpty(profile.getDomain()))
        {
            throw new CyberixException("For rule_link '" + profile.getName() + "' domain is empty.");
        }

        try
        {
            // Runs on its own pooled connection before this method borrows one.
            checkDeviceKeys(keys);
            
            conn = emsPool.getConnection();
            conn.setAutoCommit(false);
            sql = String.format(
                "INSERT %s (%s,%s,%s,%s,%s) values (?,?,?,?,?)",
                INIT_LINK_TABLE_NAME,
                INIT_LINK.device_key.name(),
                INIT_LINK.rule_name.name(),
                INIT_LINK.rule_domain.name(),
                INIT_LINK.node_domain.name(),
                INIT_LINK.device_name.name()
            );
            setSqlInfo(conn, sql);
            stat = conn.prepareStatement(sql, Statement.RETURN_GENERATED_KEYS);
            // Each key is inserted on its own so that the generated id of each row can be read
            // right after its insert.
            for (String key : keys)
            {
                stat.setString(1, key.toLowerCase());
                stat.setString(2, profile.getName());
                stat.setString(3, profile.getDomain());
                stat.setString(4, nodeDomain);
                stat.setString(5, deviceName);
                stat.executeUpdate();
                resultSet = stat.getGeneratedKeys();
                // The returned link carries the lower-cased key, matching the stored row.
                TechnicalProfileLink link = new TechnicalProfileLink(
                    key.toLowerCase(),
                    profile.getName(),
                    profile.getDomain(),
                    nodeDomain
                );
                link.setDeviceName(deviceName);
                // The id is set only when the driver returns a generated key; otherwise the link
                // keeps whatever id it was built with.
                if (resultSet.next())
                {
                    link.setId(resultSet.getInt(1));
                }
                resultSet.close();
                result.add(link);
            }

        }
        catch (SQLException sqle)
        {
            // dbRollback runs on the connection before the SQL error is logged and wrapped.
            dbRollback(conn);
            Log.db.error(Convert.concatObj("sql error '", sql, "'"), sqle);
            throw new DBException("cyberix_ems", sqle, "Error while writing table ", INIT_LINK_TABLE_NAME, ", sql: ", sql);
        }
        catch (CyberixException se)
        {
            throw se;
        }
        catch (Exception e)
        {
            dbRollback(conn);
            Log.db.error("err %s", e);
            throw new CyberixException(e, new Object[]{"Error while add link: ", e.getMessage()});
        }
        finally
        {
            closeSql(stat);
            setAutoCommit(conn);
            emsPool.returnConnection(conn);
        }

        return result;
    }
    
    /**
     * Stores the given parameters for every link, using each link's id as pid, so the links must
     * carry the ids that addLink returns. Does nothing when links or parameters are null or empty.
     * Rows for all links go into a single batch on one connection.
     */
    public void setInitLinkParams(Collection<TechnicalProfileLink> links, NbiParameter[] parameters) throws CyberixException
    {
        PreparedStatement statement = null;
        Connection connection = null;
        String sql = String.format(
            "INSERT INTO %s (%s, %s, %s) VALUES (?, ?, ?)",
            INIT_LINK_PARAMS_TABLE,
            INIT_LINK_PARAMS.pid.name(),
            INIT_LINK_PARAMS.param_name.name(),
            INIT_LINK_PARAMS.param_value.name()
        );
        
        if (links == null || links.isEmpty() || parameters == null || parameters.length <= 0)
        {
            return;
        }

        try
        {
            connection = emsPool.getConnection();
            connection.setAutoCommit(false);
            statement = connection.prepareStatement(sql);

            for (TechnicalProfileLink l : links)
            {
                // Every link gets its own copy of the full array, including entries that the
                // checks below keep out of the table.
                l.setParams(Arrays.copyOf(parameters, parameters.length));

                for (NbiParameter p : parameters)
                {
                    // Entries with a null or empty name, or a null value, are not stored.
                    if (p.getName() == null || p.getName().length() <= 0 || p.getValue() == null)
                    {
                        continue;
                    }
                    try
                    {
                        // valueOf throws IllegalArgumentException for a name that is not exactly
                        // one of the InitLinkParam constants. That entry is logged and skipped,
                        // and the remaining entries are still batched.
                        InitLinkParam.valueOf(p.getName());
                        statement.setLong(1, l.getId());
                        statement.setString(2, p.getName());
                        statement.setString(3, p.getValue());

                        statement.addBatch();
                    }
                    catch (IllegalArgumentException ie)
                    {
                        Log.l.error("Invalid InitLinkParam name", ie);
                    }
                }
            }

            // One executeBatch sends the rows for all links at once.
            statement.executeBatch();
        }
        catch (SQLException sqle)
        {
            dbRollback(connection);
            Log.db.error(Convert.concatObj("sql error '", sql, "'"), sqle);
            throw new DBException("cyberix_ems", sqle, "Error while writing table ", INIT_LINK_PARAMS_TABLE, ", sql: ", sql);
        }
        catch (CyberixException se)
        {
            throw se;
        }
        catch (Exception e)
        {
            dbRollback(connection);
            Log.db.error("err %s", e);
            throw new CyberixException(e, new Object[]{"Error while add link: ", e.getMessage()});
        }
        finally
        {
            closeSql(statement, null);
            setAutoCommit(connection);
            emsPool.returnConnection(connection);
        }
    }
    
    /**
     * Deletes the links for the given keys once checkDeviceKeysBeforeDeleting approves them; a
     * check response with any code other than SUCCESS is returned without deleting anything. The
     * deletes run in batches on one transaction and are committed together.
     */
    public NbiResponse removeLink(String[] keys, UserDetails role) throws CyberixException
    {
        PreparedStatement stat = null;
        Connection conn = null;
        String sql = null;
        int batchSize = 0;
        NbiResponse response;
        try
        {
            response = checkDeviceKeysBeforeDeleting(keys, role);
            if (response.getCode() != ErrorCode.SUCCESS.getCode())
            {
                return response;
            }
            conn = emsPool.getConnection();
            conn.setAutoCommit(false);
            sql = String.format(
                "DELETE FROM %s where %s = ?",
                INIT_LINK_TABLE_NAME,
                INIT_LINK.device_key.name()
            );
            setSqlInfo(conn, sql);
            stat = conn.prepareStatement(sql);
            for (String key : keys)
            {
                // Lower-cased so the key matches the form addLink stored.
                stat.setString(1, key.toLowerCase());
                stat.addBatch();
                batchSize++;
                // batchSize / 1000 turns 1 once 1000 deletes are queued, so a batch is flushed
                // every 1000 keys. For 2500 keys, flushes happen at 1000 and 2000, and the
                // remaining 500 go out after the loop.
                if (batchSize / 1000 > 0)
                {
                    batchSize = 0;
                    stat.executeBatch();
                }
            }
            if (batchSize > 0)
            {
                stat.executeBatch();
            }
            // The flushed batches take effect together at this commit; an SQL error before it
            // rolls all of them back.
            conn.commit();
        }
        catch (SQLException sqle)
        {
            dbRollback(conn);
            Log.db.error(Convert.concatObj("sql error '", sql, "'"), sqle);
            throw new DBException("cyberix_ems", sqle, "Error while writing table ", INIT_LINK_TABLE_NAME, ", sql: ", sql);
        }
        catch (CyberixException se)
        {
            // As in checkDeviceKeysBeforeDeleting, a CyberixException is turned into a response
            // instead of being thrown.
            return new NbiResponse(se);
        }
        catch (Exception e)
        {
            dbRollback(conn);
            Log.db.error("err %s", e);
            throw new CyberixException(e, new Object[]{"Error while delete link: ", e.getMessage()});
        }
        finally
        {
            closeSql(stat);
            setAutoCommit(conn);
            emsPool.returnConnection(conn);
        }

        // Returns the check's response, so when only some keys were missing, their detail reaches
        // the caller after the deletes.
        return response;
    }

    /**
     * Deletes links whose node domain is the domain or ends with a dot plus the domain. For b.c it
     * removes rows with b.c and a.b.c but not ab.c, because the pattern needs the dot right before
     * the domain.
     */
    public void removeLinkByNodeDomain(String domain) throws CyberixException
    {
        PreparedStatement stat = null;
        Connection conn = null;
        String sql = null;
        try
        {
            conn = emsPool.getConnection();
            sql = String.format(
                "DELETE FROM %s where %s = ? OR %s like ?",
                INIT_LINK_TABLE_NAME,
                INIT_LINK.node_domain.name(),
                INIT_LINK.node_domain.name()
            );
            setSqlInfo(conn, sql);
            stat = conn.prepareStatement(sql);
            stat.setString(1, domain);
            stat.setString(2, "%." + CommonUtils.escapeLike(domain));
            stat.executeUpdate();
        }
        catch (SQLException sqle)
        {
            Log.db.error(Convert.concatObj("sql error '", sql, "'"), sqle);
            throw new DBException("cyberix_ems", sqle, "Error while writing table ", INIT_LINK_TABLE_NAME, ", sql: ", sql);
        }
        catch (CyberixException se)
        {
            throw se;
        }
        catch (Exception e)
        {
            Log.db.error("err %s", e);
            throw new CyberixException(e, new Object[]{"Error while delete link: ", e.getMessage()});
        }
        finally
        {
            closeSql(stat);
            emsPool.returnConnection(conn);
        }
    }

    /**
     * Same match as removeLinkByNodeDomain, applied to the rule domain. deleteDomainDependencies
     * calls both, so a link whose node domain or rule domain falls under the domain is removed.
     */
    public void removeLinkByRuleDomain(String domain) throws CyberixException
    {
        PreparedStatement stat = null;
        Connection conn = null;
        String sql = null;
        try
        {
            conn = emsPool.getConnection();
            sql = String.format(
                "DELETE FROM %s where %s = ? OR %s like ?",
                INIT_LINK_TABLE_NAME,
                INIT_LINK.rule_domain.name(),
                INIT_LINK.rule_domain.name()
            );
            setSqlInfo(conn, sql);
            stat = conn.prepareStatement(sql);
            stat.setString(1, domain);
            stat.setString(2, "%." + CommonUtils.escapeLike(domain));
            stat.executeUpdate();
        }
        catch (SQLException sqle)
        {
            Log.db.error(Convert.concatObj("sql error '", sql, "'"), sqle);
            throw new DBException("cyberix_ems", sqle, "Error while writing table ", INIT_LINK_TABLE_NAME, ", sql: ", sql);
        }
        catch (CyberixException se)
        {
            throw se;
        }
        catch (Exception e)
        {
            Log.db.error("err %s", e);
            throw new CyberixException(e, new Object[]{"Error while delete link: ", e.getMessage()});
        }
        finally
        {
            closeSql(stat);
            emsPool.returnConnection(conn);
        }
    }
    
    /**
     * Reads links with an optional raw WHERE fragment and positional params, the same way
     * getProfiles reads rules. checkAndAddProfile turns the rows into links with their parameters,
     * keeping query order.
     */
    public List<TechnicalProfileLink> getProfileLinks(UserDetails role, String whereClause, boolean checkExist, Object... params) throws CyberixException
    {
        String sql = null;
        ResultSet rs = null;
        Connection conn = null;
        PreparedStatement stat = null;
        List<TechnicalProfileLink> result = new ArrayList<>();
        try
        {
            conn = emsPool.getConnection();
            sql = String.format(
                "SELECT %s,%s,%s,%s,%s,%s FROM %s %s",
                INIT_LINK.id.name(),
                INIT_LINK.device_key.name(),
                INIT_LINK.rule_name.name(),
                INIT_LINK.rule_domain.name(),
                INIT_LINK.node_domain.name(),
                INIT_LINK.device_name.name(),
                INIT_LINK_TABLE_NAME,
                (whereClause == null || whereClause.isEmpty()) ? "" : String.format("WHERE %s", whereClause)
            );

            setSqlInfo(conn, sql);
            Log.db.debug(sql);
            stat = conn.prepareStatement(sql);
            setParamsToStatement(stat, params);
            rs = stat.executeQuery();
            checkAndAddProfile(role, rs, conn, result, checkExist);
        }
        catch (SQLException sqle)
        {
            Log.db.error(Convert.concatObj("sql error '", sql, "'"), sqle);
            throw new DBException("cyberix_ems", sqle, "Sql error while reading table ", INIT_LINK_TABLE_NAME, ", sql: ", sql);
        }
        catch (CyberixException se)
        {
            throw se;
        }
        catch (Exception e)
        {
            Log.db.error("err %s", e);
            throw new SystemErrorException(e, new Object[]{"Error while reading table ", INIT_LINK_TABLE_NAME, ": ", e.getMessage()});
        }
        finally
        {
            closeSql(stat, rs);
            emsPool.returnConnection(conn);
        }
        return result;
    }

    /**
     * Builds a link from each row and loads its parameters with fillParams on the same connection.
     * The link is kept only if both its rule domain and its node domain pass
     * containsExistSubDomain for the role, so parameters are also fetched for rows that are then
     * dropped. It is declared to throw Exception, and its callers wrap whatever it throws.
     */
    private void checkAndAddProfile(UserDetails role, ResultSet rs, Connection conn, List<TechnicalProfileLink> result, boolean checkExist) throws Exception
    {
        while (rs.next())
        {
            TechnicalProfileLink profile = new TechnicalProfileLink(
                rs.getString(INIT_LINK.device_key.name()),
                rs.getString(INIT_LINK.rule_name.name()),
                rs.getString(INIT_LINK.rule_domain.name()),
                rs.getString(INIT_LINK.node_domain.name())
            );
            profile.setDeviceName(rs.getString(INIT_LINK.device_name.name()));
            profile.setId(rs.getLong(INIT_LINK.id.name()));

            fillParams(profile, conn);

            if (!DomainUtils.containsExistSubDomain(profile.getRuleDomain(), role, checkExist)
                || !DomainUtils.containsExistSubDomain(profile.getNodeDomain(), role, checkExist)
            )
            {
                continue;
            }

            result.add(profile);
        }
    }
    
    /**
     * Runs the device_key lookup once per key, appending matches to one list in key order; keys
     * are bound exactly as given. try-with-resources closes the statement and each result set, and
     * the outer finally returns the connection.
     */
    public List<TechnicalProfileLink> getProfileLinksByKeys(UserDetails role, String[] keys, boolean checkExist) throws CyberixException
    {
        Connection conn = null;
        List<TechnicalProfileLink> result = new ArrayList<>();

        String sql = String.format(
            "SELECT %s,%s,%s,%s,%s,%s FROM %s WHERE %s = ?",
            INIT_LINK.id.name(),
            INIT_LINK.device_key.name(),
            INIT_LINK.rule_name.name(),
            INIT_LINK.rule_domain.name(),
            INIT_LINK.node_domain.name(),
            INIT_LINK.device_name.name(),
            INIT_LINK_TABLE_NAME,
            INIT_LINK.device_key.name()
        );

        try
        {
            conn = emsPool.getConnection();
            try (PreparedStatement stat = conn.prepareStatement(sql))
            {
                setSqlInfo(conn, sql);
                Log.db.debug(sql);
                for (String key : keys)
                {
                    stat.setString(1, key);
                    try (ResultSet rs = stat.executeQuery())
                    {
                        checkAndAddProfile(role, rs, conn, result, checkExist);
                    }
                }
            }
            catch (SQLException sqle)
            {
                Log.db.error(Convert.concatObj("sql error '", sql, "'"), sqle);
                throw new DBException(
                    "cyberix_ems",
                    sqle,
                    "Sql error while reading table ",
                    INIT_LINK_TABLE_NAME,
                    ", sql: ",
                    sql
                );
            }
            catch (CyberixException se)
            {
                throw se;
            }
            catch (Exception e)
            {
                Log.db.error("err %s", e);
                throw new SystemErrorException(
                    e,
                    new Object[]{
                        "Error while reading table ",
                        INIT_LINK_TABLE_NAME,
                        ": ",
                        e.getMessage()
                    }
                );
            }
        }
        finally
        {
            emsPool.returnConnection(conn);
        }
        return result;
    }
    
    /**
     * Deletes every parameter row of one link, matched on the link's id as pid.
     */
    public void removeInitLinkParams(TechnicalProfileLink info) throws CyberixException
    {
        String sql = String.format(
            "DELETE FROM %s where %s = ?",
            INIT_LINK_PARAMS_TABLE,
            INIT_LINK_PARAMS.pid.name()
        );
        removeInitLinkParams(sql, info.getId());
    }
    
    /**
     * Deletes the parameters of links whose node or rule domain is the domain or ends with a dot
     * plus it. This is the same match the two link deletes use, so it covers the same links.
     */
    private void removeInitLinkParamsByDomain(String domain) throws CyberixException
    {
        String sql = String.format(
            "DELETE FROM %s WHERE %s IN (SELECT %s FROM %s WHERE %s = ? OR %s like ? OR %s = ? OR %s like ?)",
            INIT_LINK_PARAMS_TABLE,
            INIT_LINK_PARAMS.pid.name(),
            INIT_LINK.id.name(),
            INIT_LINK_TABLE_NAME,
            INIT_LINK.node_domain.name(),
            INIT_LINK.node_domain.name(),
            INIT_LINK.rule_domain.name(),
            INIT_LINK.rule_domain.name()
        );
        // For domain b.c the pattern is %.b.c. The domain and the pattern are each bound twice,
        // once for node_domain and once for rule_domain, in the placeholder order of the SQL.
        String subDomains = "%." + CommonUtils.escapeLike(domain);
        removeInitLinkParams(sql, domain, subDomains, domain, subDomains);
    }
    
    /**
     * Shared executor for both deletes: it borrows a connection, binds params in order and runs
     * one update without opening an explicit transaction.
     */
    private void removeInitLinkParams(String sql, Object... params) throws CyberixException
    {
        Connection conn = null;
        PreparedStatement stat = null;
        try
        {
            conn = emsPool.getConnection();
            setSqlInfo(conn, sql);
            stat = conn.prepareStatement(sql);
            setParamsToStatement(stat, params);
            stat.executeUpdate();
        }
        catch (SQLException sqle)
        {
            Log.db.error(String.format("SQL error: '%s'", sql), sqle);
            throw new DBException("cyberix_ems", sqle, "SQL error while update " + INIT_LINK_PARAMS_TABLE + " table");
        }
        catch (Exception e)
        {
            Log.db.error("System error while update " + INIT_LINK_PARAMS_TABLE + " table", e);
            throw new SystemErrorException(e, new Object[]{"System error while update " + INIT_LINK_PARAMS_TABLE + " table"});
        }
        finally
        {
            closeSql(stat);
            emsPool.returnConnection(conn);
        }
    }
    
    /**
     * Reads the link's parameters on the caller's connection, which it does not close or return.
     * Names that are not InitLinkParam constants are logged and dropped. The link always ends up
     * with an array, empty when nothing valid was found.
     */
    public void fillParams(TechnicalProfileLink initLinkInfo, Connection connection) throws Exception
    {
        Statement statement = null;
        ResultSet resultSet = null;
        String sql = String.format(
            "SELECT %s,%s FROM %s WHERE %s = %d",
            INIT_LINK_PARAMS.param_name.name(),
            INIT_LINK_PARAMS.param_value.name(),
            INIT_LINK_PARAMS_TABLE,
            INIT_LINK_PARAMS.pid.name(),
            initLinkInfo.getId()
        );

        try
        {
            statement = connection.createStatement();
            resultSet = statement.executeQuery(sql);
            ArrayList<NbiParameter> paramList = new ArrayList<>();
            while (resultSet.next())
            {
                try
                {
                    paramList.add(new NbiParameter(InitLinkParam.valueOf(resultSet.getString(1)).name(), resultSet.getString(2)));
                }
                catch (IllegalArgumentException ie)
                {
                    Log.db.error("Unknown init link param", ie);
                }
            }
            // For a non-empty list, toArray fills this pre-sized array; for an empty list, the
            // zero-length array is used as is.
            NbiParameter[] paramArray = new NbiParameter[paramList.size()];
            if (!paramList.isEmpty())
            {
                paramArray = paramList.toArray(paramArray);
            }
            initLinkInfo.setParams(paramArray);
        }
        finally
        {
            closeSql(statement, resultSet);
        }
    }
    
    /**
     * Inserts a rule and its parameters in one transaction. It fails with
     * TECHNICAL_PROFILE_ALREADY_EXISTS when a rule with the same name, domain and device type
     * exists, and it rejects an empty domain. Any error rolls the transaction back before
     * rethrowing.
     */
    public void addTechnicalProfile(TechnicalProfile info) throws CyberixException
    {
        if (containsTechnicalProfile(info))
        {
            ErrorCode errorCode = ErrorCode.TECHNICAL_PROFILE_ALREADY_EXISTS;
            throw CyberixException.localized(errorCode, info.getName(), info.getDomain(), info.getDevType());
        }

        if (CommonUtils.isEmpty(info.getDomain()))
        {
            throw new CyberixException("For rule '" + info.getName() + "' domain is empty.");
        }

        PreparedStatement stat = null;
        Connection conn = null;
        String sql = String.format("INSERT %s (%s,%s,%s,%s) values (?,?,?,?)",
            INIT_RULES_TABLE_NAME,
            INIT_RULES.name.name(),
            INIT_RULES.descr.name(),
            INIT_RULES.domain_name.name(),
            INIT_RULES.dev_type.name()
        );
        try
        {
            conn = emsPool.getConnection();
            conn.setAutoCommit(false);
            setSqlInfo(conn, sql);
            stat = conn.prepareStatement(sql);
            setParamsToStatement(stat,
                info.getName(),
                info.getDescr(),
                info.getDomain(),
                info.getDevType()
            );
            stat.executeUpdate();
            // The new id is read on the same connection straight after the rule insert and before
            // the parameter inserts, which need it as parent_id.
            int id = getLastInsertId(conn);
            info.setId(id);
            
            // add technical profile params
            addTechnicalProfileParams(conn, info);
            
            // This single commit covers both the rule row and its parameter rows.
            conn.commit();
        }
        catch (SQLException sqle)
        {
            dbRollback(conn);
            Log.db.error(String.format("SQL error: '%s'", sql), sqle);
            throw new DBException("cyberix_ems", sqle, "SQL error while update table " + INIT_RULES_TABLE_NAME);
        }
        catch (CyberixException se)
        {
            dbRollback(conn);
            throw se;
        }
        catch (Exception e)
        {
            dbRollback(conn);
            Log.db.error("System error while update table " + INIT_RULES_TABLE_NAME, e);
            throw new SystemErrorException(e, new Object[]{"System error while update table " + INIT_RULES_TABLE_NAME});
        }
        finally
        {
            closeSql(stat);
            setAutoCommit(conn);
            emsPool.returnConnection(conn);
        }
    }
    
    /**
     * @param oldProfile актуальный профиль
     * @param newProfile обновленный профиль
     * @throws CyberixException
     */
    public void editTechnicalProfile(
        TechnicalProfile oldProfile, TechnicalProfile newProfile
    ) throws CyberixException
    {
        // containsTechnicalProfile both confirms the old rule exists and writes its id into
        // oldProfile; the update below uses that id as its key. A missing rule gives
        // TECHNICAL_PROFILE_NOT_EXISTS.
        if (!containsTechnicalProfile(oldProfile))
        {
            ErrorCode errorCode = ErrorCode.TECHNICAL_PROFILE_NOT_EXISTS;
            throw CyberixException.localized(errorCode, oldProfile.getName(), oldProfile.getDomain(), oldProfile.getDevType());
        }
        
        if (CommonUtils.isEmpty(newProfile.getDomain()))
        {
            throw new CyberixException("For rule '" + newProfile.getName() + "' domain is empty.");
        }
        
        // newProfile takes the old id so that editTechnicalProfileParams writes parent_id against
        // the same rule.
        newProfile.setId(oldProfile.getId());
            
        PreparedStatement stat = null;
        Connection conn = null;
            
        String sql =
            String.format("UPDATE %s set %s=?,%s=?,%s=?,%s=? where %s=?",
                INIT_RULES_TABLE_NAME,
                INIT_RULES.name.name(),
                INIT_RULES.descr.name(),
                INIT_RULES.domain_name.name(),
                INIT_RULES.dev_type.name(),
                INIT_RULES.id.name()
            );
       
        try
        {
            conn = emsPool.getConnection();
            conn.setAutoCommit(false);
            setSqlInfo(conn, sql);
            stat = conn.prepareStatement(sql);
            setParamsToStatement(stat,
                newProfile.getName(),
                newProfile.getDescr(),
                newProfile.getDomain(),
                newProfile.getDevType(),
                oldProfile.getId()
            );
            stat.executeUpdate();
            // The parameters are replaced in the same transaction as the row update, so a failure
            // in either is rolled back along with the other.
            editTechnicalProfileParams(conn, newProfile);
            
            conn.commit();
        }
        catch (SQLException sqle)
        {
            dbRollback(conn);
            Log.db.error(String.format("SQL error: '%s'", sql), sqle);
            throw new DBException("cyberix_ems", sqle, "SQL error while update table " + INIT_RULES_TABLE_NAME);
        }
        catch (CyberixException se)
        {
            dbRollback(conn);
            throw se;
        }
        catch (Exception e)
        {
            dbRollback(conn);
            Log.db.error("System error while update table " + INIT_RULES_TABLE_NAME, e);
            throw new SystemErrorException(e, new Object[]{"System error while update table " + INIT_RULES_TABLE_NAME});
        }
        finally
        {
            closeSql(stat);
            setAutoCommit(conn);
            emsPool.returnConnection(conn);
        }
    }
    
    /**
     * Deletes a rule and its parameters after containsTechnicalProfile confirms the rule and fills
     * in its id, so the caller need not set the id; deleteDomainDependencies relies on this. The
     * parameters are removed first, then the rule row, and both are committed together.
     */
    public void deleteTechnicalProfile(TechnicalProfile info) throws CyberixException
    {
        if (!containsTechnicalProfile(info))
        {
            ErrorCode errorCode = ErrorCode.TECHNICAL_PROFILE_NOT_EXISTS;
            throw CyberixException.localized(
                errorCode,
                info.getName(),
                info.getDomain(),
                info.getDevType()
            );
        }
        
        PreparedStatement stat = null;
        Connection conn = null;
        String sql = String.format("DELETE FROM %s WHERE %s=?",
            INIT_RULES_TABLE_NAME,
            INIT_RULES.id.name()
        );

        try
        {
            conn = emsPool.getConnection();
            conn.setAutoCommit(false);
            // Runs on this connection, inside the same transaction as the rule delete that
            // follows.
            deleteTechnicalProfileParams(conn, info);
            setSqlInfo(conn, sql);
            stat = conn.prepareStatement(sql);
            setParamsToStatement(stat,
                info.getId()
            );
            stat.executeUpdate();
            conn.commit();
        }
        catch (SQLException sqle)
        {
            Log.db.error(String.format("SQL error: '%s'", sql), sqle);
            throw new DBException("cyberix_ems", sqle, "SQL error while update table " + INIT_RULES_TABLE_NAME);
        }
        catch (CyberixException se)
        {
            throw se;
        }
        catch (Exception e)
        {
            Log.db.error("System error while update table " + INIT_RULES_TABLE_NAME, e);
            throw new SystemErrorException(e, new Object[]{"System error while update table " + INIT_RULES_TABLE_NAME});
        }
        finally
        {
            closeSql(stat);
            setAutoCommit(conn);
            emsPool.returnConnection(conn);
        }
    }
    
    /**
     * Looks up a rule by name, domain_name and dev_type and fetches at most one row. Besides
     * answering yes or no, it writes the found id into info, a side effect that the edit and
     * delete paths depend on. When nothing matches, info is left unchanged.
     */
    public boolean containsTechnicalProfile(TechnicalProfile info) throws CyberixException
    {
        PreparedStatement stat = null;
        Connection conn = null;
        ResultSet rs = null;
        String sql = String.format("SELECT %s from %s where %s=? and %s=? and %s=? LIMIT 1",
            INIT_RULES.id.name(),
            INIT_RULES_TABLE_NAME,
            INIT_RULES.name.name(),
            INIT_RULES.domain_name.name(),
            INIT_RULES.dev_type.name()
        );
        
        try
        {
            conn = emsPool.getConnection();
            sql = String.format("SELECT %s from %s where %s=? and %s=? and %s=? LIMIT 1",
                INIT_RULES.id.name(),
                INIT_RULES_TABLE_NAME,
                INIT_RULES.name.name(),
                INIT_RULES.domain_name.name(),
                INIT_RULES.dev_type.name()
            );
            setSqlInfo(conn, sql);
            stat = conn.prepareStatement(sql);
            setParamsToStatement(stat,
                info.getName(),
                info.getDomain(),
                info.getDevType()
            );
            rs = stat.executeQuery();
            if (!rs.next())
            {
                return false;
            }
            info.setId(rs.getInt(1));
        }
        catch (SQLException sqle)
        {
            Log.db.error(String.format("SQL error: '%s'", sql), sqle);
            throw new DBException("cyberix_ems", sqle, "Failed to select from " + INIT_RULES_TABLE_NAME + " table");
        }
        catch (CyberixException se)
        {
            throw se;
        }
        catch (Exception e)
        {
            Log.db.error("System error while select from " + INIT_RULES_TABLE_NAME + " table", e);
            throw new SystemErrorException(e, new Object[]{"System error while select from " + INIT_RULES_TABLE_NAME + " table"});
        }
        finally
        {
            closeSql(stat, rs);
            emsPool.returnConnection(conn);
        }
        
        return true;
    }
    
    /**
     * Deletes all parameter rows of the rule by parent_id on the caller's connection. It therefore
     * joins the caller's transaction and leaves commit and returning the connection to the caller.
     */
    public void deleteTechnicalProfileParams(Connection connection, TechnicalProfile info) throws CyberixException
    {
        PreparedStatement stat = null;
        String sql = String.format("DELETE FROM %s where %s = ?",
            INIT_RULE_PARAMS_TABLE_NAME,
            org.cyberix.radius.nbi.storage.TechnicalProfileStorage.INIT_RULE_PARAMS.parent_id.name()
        );
        try
        {
            setSqlInfo(connection, sql);
            stat = connection.prepareStatement(sql);
            setParamsToStatement(stat,
                info.getId()
            );
            stat.executeUpdate();
        }
        catch (SQLException sqle)
        {
            Log.db.error(String.format("SQL error: '%s'", sql), sqle);
            throw new DBException("cyberix_ems", sqle, "SQL error while update " + INIT_RULE_PARAMS_TABLE_NAME + " table");
        }
        catch (Exception e)
        {
            Log.db.error("System error while update " + INIT_RULE_PARAMS_TABLE_NAME + " table", e);
            throw new SystemErrorException(e, new Object[]{"System error while update " + INIT_RULE_PARAMS_TABLE_NAME + " table"});
        }
        finally
        {
            closeSql(stat);
        }
    }
    
    /**
     * Replaces the rule's parameters: it deletes the existing rows, then batch-inserts each
     * name/value pair from info. When an insert hits an existing key, that row takes the new value
     * instead of the insert failing.
     */
    public void editTechnicalProfileParams(Connection connection, TechnicalProfile info) throws CyberixException
    {
        deleteTechnicalProfileParams(connection, info);
        
        PreparedStatement stat = null;
        
        String sql = String.format("insert into %s (%s,%s,%s) values (?,?,?) on duplicate key update %s=?",
                INIT_RULE_PARAMS_TABLE_NAME,
                INIT_RULE_PARAMS.param_name.name(),
                INIT_RULE_PARAMS.param_value.name(),
                org.cyberix.radius.nbi.storage.TechnicalProfileStorage.INIT_RULE_PARAMS.parent_id.name(),
                INIT_RULE_PARAMS.param_value.name()
            );
        try
        {
            setSqlInfo(connection, sql);
            stat = connection.prepareStatement(sql);
            for (StringPair param : info.getParams())
            {
                // Four binds: the name, the value, the rule id, and the value again for the update
                // clause.
                setParamsToStatement(stat,
                    param.getParamOne(),
                    param.getParamTwo(),
                    info.getId(),
                    param.getParamTwo()
                );
                stat.addBatch();
            }
            
            stat.executeBatch();
        }
        catch (SQLException sqle)
        {
            Log.db.error(String.format("SQL error: '%s'", sql), sqle);
            throw new DBException("cyberix_ems", sqle, "SQL error while update " + INIT_RULE_PARAMS_TABLE_NAME + " table");
        }
        catch (Exception e)
        {
            Log.db.error("System error while update " + INIT_RULE_PARAMS_TABLE_NAME + " table", e);
            throw new SystemErrorException(e, new Object[]{"System error while update " + INIT_RULE_PARAMS_TABLE_NAME + " table"});
        }
        finally
        {
            closeSql(stat);
        }
    }
    
    /**
     * Batch-inserts each name/value pair with the rule id as parent_id. info must already carry
     * its id, which addTechnicalProfile sets just before calling.
     */
    public void addTechnicalProfileParams(Connection connection, TechnicalProfile info) throws CyberixException
    {
        PreparedStatement stat = null;
        
        String sql = String.format("insert into %s (%s,%s,%s) values (?,?,?)",
                INIT_RULE_PARAMS_TABLE_NAME,
                INIT_RULE_PARAMS.param_name.name(),
                INIT_RULE_PARAMS.param_value.name(),
                org.cyberix.radius.nbi.storage.TechnicalProfileStorage.INIT_RULE_PARAMS.parent_id.name()
            );
        try
        {
            setSqlInfo(connection, sql);
            stat = connection.prepareStatement(sql);
            for (StringPair param : info.getParams())
            {
                setParamsToStatement(stat,
                    param.getParamOne(),
                    param.getParamTwo(),
                    info.getId()
                );
                stat.addBatch();
            }
            
            stat.executeBatch();
        }
        catch (SQLException sqle)
        {
            Log.db.error(String.format("SQL error: '%s'", sql), sqle);
            throw new DBException("cyberix_ems", sqle, "SQL error while update " + INIT_RULE_PARAMS_TABLE_NAME + " table");
        }
        catch (Exception e)
        {
            Log.db.error("System error while update " + INIT_RULE_PARAMS_TABLE_NAME + " table", e);
            throw new SystemErrorException(e, new Object[]{"System error while update " + INIT_RULE_PARAMS_TABLE_NAME + " table"});
        }
        finally
        {
            closeSql(stat);
        }
    }

    /**
     * Reads the PARAMS rows whose param2 is mandatory.initialization.link.params and turns the
     * value into a Boolean; when no row exists the result is false.
     */
    public Boolean isRequiredMandatoryParam() throws CyberixException
    {
        PreparedStatement stat = null;
        Connection conn = null;
        ResultSet resultSet = null;
        String sql = null;
        Boolean isRequiredMandatoryAttrs = false;
        String paramMandatoryName = "mandatory.initialization.link.params";
        try
        {
            conn = emsPool.getConnection();
            sql = String.format(
                "SELECT %s,%s,%s,%s FROM %s WHERE %s = '%s'",
                PARAMS.id.name(),
                PARAMS.param1.name(),
                PARAMS.param2.name(),
                PARAMS.value.name(),
                PARAMS_TABLE_NAME,
                PARAMS.param2.name(),
                paramMandatoryName
            );

            setSqlInfo(conn, sql);
            stat = conn.prepareStatement(sql);
            resultSet = stat.executeQuery();
            
            // With several rows, the last one read decides. Boolean.valueOf gives true only for
            // "true" in any letter case, so "TRUE" gives true while "yes" or null gives false.
            while (resultSet.next())
            {
                try
                {
                    isRequiredMandatoryAttrs = Boolean.valueOf(resultSet.getString(PARAMS.value.name()));
                }
                catch(Exception e)
                {
                    Log.l.error("Invalid value: %s", resultSet.getString(PARAMS.value.name()));
                }
            }
        }
        catch (SQLException sqle)
        {
            Log.db.error(Convert.concatObj("sql error '", sql, "'"), sqle);
            throw new DBException("cyberix_ems", sqle, "Error while reading table ", PARAMS_TABLE_NAME, ", sql: ", sql);
        }
        catch (CyberixException se)
        {
            throw se;
        }
        catch (Exception e)
        {
            Log.db.error("err %s", e);
            throw new SystemErrorException(e, new Object[]{"Error while reading table ", PARAMS_TABLE_NAME, ": ", e.getMessage()});
        }
        finally
        {
            closeSql(stat, resultSet);
            emsPool.returnConnection(conn);
        }
        return isRequiredMandatoryAttrs;
    }
}
