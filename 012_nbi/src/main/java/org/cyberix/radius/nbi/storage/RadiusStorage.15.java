/*
 * Reads counts and user pages from the RADIUS tables radacct, radreply and radstat, and renames an
 * SSID across radcheck, radcommon and radstat. The count methods take connections from
 * getRadiusReplicaConnection, while the list and rename methods use radiusPool. Each method builds
 * its SQL text, binds values in placeholder order, maps rows to results and closes its own
 * connection through try-with-resources. SQLException becomes DBException and other failures
 * become SystemErrorException, while some methods pass CyberixException through untouched. No state
 * is shared between calls apart from the pool.
 */
package org.cyberix.radius.nbi.storage;
import java.math.BigInteger;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.cyberix.radius.nbi.commander.domain.DomainAwareStorage;
import org.cyberix.radius.nbi.db.ConnectionPool;
import org.cyberix.radius.nbi.exception.DBException;
import org.cyberix.radius.nbi.exception.CyberixException;
import org.cyberix.radius.nbi.exception.SystemErrorException;
import org.cyberix.radius.nbi.logger.Log;
import org.cyberix.radius.nbi.object.NbiLightUser;
import org.cyberix.radius.nbi.object.response.NbiSsid;
import org.cyberix.radius.nbi.tools.Convert;
import org.cyberix.radius.nbi.tools.DomainUtils;
import org.cyberix.radius.nbi.tools.WhereStringJoiner;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Component;

@Component
@Lazy
public class RadiusStorage extends CyberixStorage implements DomainAwareStorage, RadiusDBConstants{
    
    /**
     * Source of connections for the user-list and SSID-rename methods; the count methods use the
     * replica connection instead.
     */
    private ConnectionPool radiusPool;


    /**
     * Counts rows of radacct aliased as a, so sqlWhere is appended verbatim after the alias and
     * must carry its own WHERE keyword (or be empty) and may refer to columns as a.x. Its
     * placeholders are filled from params in order by setParamsToStatement.
     */
    public BigInteger getAccountingEntriesCount(CharSequence sqlWhere, List<?> params) throws CyberixException {
        StringBuilder sql = new StringBuilder("SELECT COUNT(*)");
        sql
            .append(" FROM ").append("radacct")
            .append(" a");
        sql
            .append(" ").append(sqlWhere);
        try ( Connection conn = getRadiusReplicaConnection();
                PreparedStatement stat = conn.prepareStatement(sql.toString());
        ) {
            setParamsToStatement(stat, params);
            Log.db.debug("getAccountingEntriesCount : " + stat.toString());
            try ( ResultSet rs = stat.executeQuery();
            ){
                // COUNT always returns exactly one row, so the result of next() is not checked;
                // the value is read as BigDecimal and narrowed to BigInteger.
                rs.next();
                return rs.getBigDecimal(1).toBigInteger();
            }
        }catch (CyberixException ee) {
            throw ee;
        }catch (Exception e) {
            Log.db.error(Convert.concatObj("error. sql = ", sql), e);
            throw new SystemErrorException(e, "System error while radacct table reading: ", e.getMessage());
        }
    }

    /**
     * Works like getAccountingEntriesCount but counts distinct usernames, so a user with several
     * rows counts once; for example, rows for alice, alice and bob give 2.
     */
    public BigInteger getAccountingEntriesDistinctUsernameCount(CharSequence sqlWhere, List<?> params) throws CyberixException {
        StringBuilder sql = new StringBuilder("SELECT COUNT(DISTINCT("
          + RadiusDBConstants.Radacct.username.name() + "))");

        sql.append(" FROM ").append("radacct").append(" a");
        sql
            .append(" ").append(sqlWhere);
        try ( Connection conn = getRadiusReplicaConnection();
            PreparedStatement stat = conn.prepareStatement(sql.toString());
        ) {
            setParamsToStatement(stat, params);
            Log.db.debug("getAccountingEntriesCount : " + stat.toString());
            try ( ResultSet rs = stat.executeQuery();
            ){
                rs.next();
                return rs.getBigDecimal(1).toBigInteger();
            }
        }catch (CyberixException ee) {
            throw ee;
        }catch (Exception e) {
            Log.db.error(Convert.concatObj("error. sql = ", sql), e);
            throw new SystemErrorException(e, "System error while radacct table reading: ", e.getMessage());
        }
    }

    /**
     * Counts radreply rows whose attribute is Cyberix-User-Create-Date and whose value is on or
     * after the start of the current day, limited to the given domains. The loop keeps the last
     * row read, so result stays null only if no row comes back.
     */
    public BigInteger getTodayNewUsersCount(Collection<String> domains) throws CyberixException {
        BigInteger result = null;
    	StringBuilder sql = new StringBuilder(String.format("select count(*) from %s where %s='%s'", "radreply", RadiusField.attribute.name(), "Cyberix-User-Create-Date"));
    	sql.append(String.format(" AND %s >= CURDATE()",RadiusField.value.name()));
    	// DomainUtils builds the domain filter from the collection, and it is appended as SQL
    	// text, so this query binds no parameters and executes directly.
    	sql.append(" AND ").append(DomainUtils.getReverseDomainClause(Radacct.domain.name(), domains));
    	Log.l.debug("SQL request: %s",sql);
        try (Connection connection = getRadiusReplicaConnection();
             PreparedStatement statement = connection.prepareStatement(sql.toString());
             ResultSet resultSet = statement.executeQuery()
        ) {
            while (resultSet.next()) {
                result = resultSet.getBigDecimal(1).toBigInteger();
            }
        } catch (SQLException se) {
            Log.db.error(Convert.concatObj(" SQL error. sql = ", sql.toString()), se);
            throw new DBException("radius", se, "SQL error while '","radreply","' table reading: ", se.getMessage());
        }catch (Exception e) {
            Log.db.error(Convert.concatObj("error. sql = ", sql.toString()), e);
            throw new SystemErrorException(e, "System error while '","radreply","' table reading: ", e.getMessage());
        }
        return result;
    }

    /**
     * Returns a page of users from radreply with username, domain and the create-date value. Date
     * and domain must not be null; an empty string drops that filter. The LIMIT takes the offset
     * first and then the row count, so first=20 and qtty=10 return the 21st through 30th matches.
     */
    public List<NbiLightUser> getLastRadiusUserList(String domain, String date,int first,int qtty) throws CyberixException{
        List<NbiLightUser> user_list = new ArrayList<>();
        StringBuilder sql = new StringBuilder(String.format("select username, %s, %s from %s where %s='%s'", "domain",
                RadiusField.value.name(),"radreply",RadiusField.attribute.name(),"Cyberix-User-Create-Date"));
        // values bound to the placeholders, in order
        List<String> params = new ArrayList<>();
        if (!date.isEmpty()) {
            sql.append(String.format(" AND %s >= ?",RadiusField.value.name()));
            params.add(date);
        }
        if (!domain.isEmpty()) {
            // The bound domain is reversed by SQL before it is compared, so the column holds the
            // reversed form of the domain.
            sql.append(String.format(" AND %s = REVERSE(?)", "domain"));
            params.add(domain);
        }
        sql.append(String.format(" LIMIT %d, %d", first, qtty));
        Log.l.debug("SQL request: %s",sql);
        try (Connection connection = radiusPool.getConnection();
             PreparedStatement statement = connection.prepareStatement(sql.toString())
        ) {
            // Placeholders were appended in the same order as params, so index i+1 lines up with
            // them: with both filters set, 1 is the date and 2 is the domain.
            for (int i = 0; i < params.size(); i++) {
                statement.setString(i + 1, params.get(i));
            }
            try (ResultSet resultSet = statement.executeQuery()) {
                while (resultSet.next()) {
                    String username = resultSet.getString(1);
                    String domain_db = resultSet.getString(2);
                    String value = resultSet.getString(3);
                    user_list.add(new NbiLightUser(username, domain_db, value));
                }
                Log.l.debug("SQL result: %d records",user_list.size());
            }
        } catch (SQLException se) {
            Log.db.error(Convert.concatObj(" SQL error. sql = ", sql.toString()), se);
            throw new DBException("radius", se, "SQL error while '","radcommon","' table reading: ", se.getMessage());
        }catch (Exception e) {
            Log.db.error(Convert.concatObj("error. sql = ", sql.toString()), e);
            throw new SystemErrorException(e, "System error while '","radcommon","' table reading: ", e.getMessage());
        }
        return user_list;
    }
    /**
     * Pages through radstat with optional filters on creation date, domain and category. notcat
     * inverts the category filter: with category "guest", notcat 0 keeps only guest rows and
     * notcat 1 keeps all other rows. If notcat is nonzero and category is empty, FALSE is added
     * and nothing is returned. Empty strings skip a filter, and none of the string arguments may
     * be null.
     */
    public List<NbiLightUser> getLastRadiusUserListByCategory(String domain, String date, int first, int qtty, String category, int notcat) throws CyberixException {
        // A new formatter is created on each call, so no formatter instance is shared between
        // threads.
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        List<NbiLightUser> user_list = new ArrayList<>();
        StringBuilder sql = new StringBuilder(
            "select id, username, userdomain, create_date, auth_type, phone, email, name, family, " +
            "operator_name, operator_family from radstat");
        // Conditions are collected here and appended once, after the column list, when every
        // filter is known.
        WhereStringJoiner where = new WhereStringJoiner();
        // values bound to the placeholders, in order
        List<String> params = new ArrayList<>();
        if (!date.isEmpty()) {
            where.add("create_date >= ?");
            params.add(date);
        }
        if (!domain.isEmpty()) {
            where.add("userdomain = REVERSE(?)");
            params.add(domain);
        }
        if (notcat != 0) {
            if (!category.isEmpty()) {
                where.add("category <> ?");
                params.add(category);
            } else {
                where.add("FALSE");
            }
        } else if (!category.isEmpty()) {
            where.add("category = ?");
            params.add(category);
        }

        sql.append(where);
        // Sorting by id after create_date gives rows with equal dates a fixed order, so
        // consecutive LIMIT pages neither repeat nor skip rows.
        sql.append(" ORDER BY create_date ASC, id ASC ");
        sql.append(String.format(" LIMIT %d, %d", first, qtty));
        Log.l.debug("SQL request: %s",sql);
        try (Connection connection = radiusPool.getConnection();
             PreparedStatement statement = connection.prepareStatement(sql.toString())
        ) {
            for (int i = 0; i < params.size(); i++) {
                statement.setString(i + 1, params.get(i));
            }
            try (ResultSet resultSet = statement.executeQuery()) {
                while (resultSet.next()) {
                    String id = resultSet.getString(1);
                    String username = resultSet.getString(2);
                    String rdomain = resultSet.getString(3);
                    // A null create_date makes format throw, and the catch-all below turns that
                    // into SystemErrorException.
                    String create_date = dateFormat.format(resultSet.getTimestamp(4));
                    // auth_type is the only column replaced by an empty string when null; the
                    // other text fields may stay null on the user object.
                    String authType = StringUtils.defaultString(resultSet.getString(5));
                    String phone = resultSet.getString(6);
                    String email = resultSet.getString(7);
                    String name = resultSet.getString(8);
                    String family = resultSet.getString(9);
                    String operator_name = resultSet.getString(10);
                    String operator_family = resultSet.getString(11);

                    // The four-argument constructor takes id last; the remaining columns are
                    // copied through setters, with the name column going to setOpName.
                    NbiLightUser nbiLightUser = new NbiLightUser(username, rdomain, create_date, id);
                    nbiLightUser.setPhone(phone);
                    nbiLightUser.setEmail(email);
                    nbiLightUser.setAuthType(authType);
                    nbiLightUser.setOpName(name);
                    nbiLightUser.setFamily(family);
                    nbiLightUser.setCreatorName(operator_name);
                    nbiLightUser.setCreatorFamily(operator_family);

                    user_list.add(nbiLightUser);
                }
            }
            Log.l.debug("SQL result: %d records",user_list.size());
        } catch (SQLException se) {
            Log.db.error(Convert.concatObj(" SQL error. sql = ", sql.toString()), se);
            throw new DBException("radius", se, "SQL error while '", "radstat","' table reading: ", se.getMessage());
        }catch (Exception e) {
            Log.db.error(Convert.concatObj("error. sql = ", sql.toString()), e);
            throw new SystemErrorException(e, "System error while '","radstat","' table reading: ", e.getMessage());
        }
        return user_list;
    }
    /**
     * Renames an SSID on one connection with three separate updates run in order: radcheck, then
     * radcommon, then radstat. Each update matches rows by the reversed domain and the current
     * name, so rows in other domains are left alone.
     */
    public void changeUsersSSID(NbiSsid ssid, String newName) throws CyberixException {
    	final String UPDATE_TEMPLATE = "UPDATE %s SET %s=? where %s=REVERSE(?) AND %s=? AND %s=?";
    	final String RADCHECK_UPDATE = String.format(UPDATE_TEMPLATE,
                "radcheck", RadiusField.value.name(), Radacct.domain.name(), RadiusField.attribute.name(), RadiusField.value.name());
        final String RADCOMMON_UPDATE = String.format(UPDATE_TEMPLATE,
                "radcommon", RadiusField.value.name(), Radacct.domain.name(), RadiusField.attribute.name(), RadiusField.value.name());
        final String RADSTAT_UPDATE = String.format("UPDATE %s SET %s=? where %s=REVERSE(?) AND %s=?",
                "radstat", Radstat.ssid.name(), Radstat.userdomain.name(), Radstat.ssid.name());
        // sql holds the statement currently running so that the error log names it; it is
        // reassigned before the radcommon update.
        String sql = RADCHECK_UPDATE;
        // In radcheck the Called-Station-Id value is a pattern of any prefix, a colon and the
        // SSID. For SSID "Guest" the stored value is "^.+[:]Guest$", and renaming to "Office"
        // writes "^.+[:]Office$". Only values that equal the old pattern exactly are changed.
        String currNameInDB = String.format("^.+[:]%s$", ssid.getName());
        String newNameInDB = String.format("^.+[:]%s$", newName);
    	try (Connection conn = radiusPool.getConnection();
                PreparedStatement statRadCheck = conn.prepareStatement(sql)){
            statRadCheck.setString(1, newNameInDB);
            statRadCheck.setString(2, ssid.getDomain());
            statRadCheck.setString(3, "Called-Station-Id");
            statRadCheck.setString(4, currNameInDB);
            statRadCheck.executeUpdate();
            sql = RADCOMMON_UPDATE;
            try (PreparedStatement statRadCommon = conn.prepareStatement(sql)) {
                // radcommon stores the plain name under Operator-SSID, so the raw old and new
                // names are used here rather than the patterns.
                statRadCommon.setString(1, newName);
                statRadCommon.setString(2, ssid.getDomain());
                statRadCommon.setString(3, "Operator-SSID");
                statRadCommon.setString(4, ssid.getName());
                statRadCommon.executeUpdate();
            }
            // radstat keeps the SSID in its own column, so this update has no attribute condition
            // and matches on userdomain and the old name only.
            try (PreparedStatement statRadCommon = conn.prepareStatement(RADSTAT_UPDATE)) {
                statRadCommon.setString(1, newName);
                statRadCommon.setString(2, ssid.getDomain());
                statRadCommon.setString(3, ssid.getName());
                statRadCommon.executeUpdate();
            }
        }catch (CyberixException ee) {
            throw ee;
        }catch (SQLException se) {
            Log.db.error(Convert.concatObj(" SQL error. sql = ", sql), se);
            throw new DBException("radius", se, "SQL error while accounting table reading: ", se.getMessage());
        }catch (Exception e) {
            Log.db.error(Convert.concatObj("error. sql = ", sql), e);
            throw new SystemErrorException(e, "System error while accounting table reading: ", e.getMessage());
        }
    }
}
