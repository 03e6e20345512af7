/*
 * Writes RADIUS user data into the radius database by building and running parameterised SQL for
 * three tables: the radstat statistics row, the radusergroup membership rows and the radcheck
 * deactivation attributes. setRadstat and editRadUserGroup run on a connection the caller passes
 * in and never close it, so they join whatever transaction the caller holds.
 * updateRadiusUserActivity and deactivateRadiusUser borrow their own connection from radiusPool.
 * Domains always go through REVERSE(?), both in stored values and in WHERE conditions, so lookups
 * match only rows written the same way. A SQLException is logged and rethrown as DBException, and
 * most other failures become SystemErrorException.
 */
package org.cyberix.radius.nbi.storage;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Locale;
import org.apache.commons.lang3.time.StopWatch;
import org.cyberix.radius.nbi.commander.domain.DomainAwareStorage;
import org.cyberix.radius.nbi.db.ConnectionPool;
import org.cyberix.radius.nbi.exception.DBException;
import org.cyberix.radius.nbi.exception.CyberixException;
import org.cyberix.radius.nbi.exception.SystemErrorException;
import org.cyberix.radius.nbi.logger.Log;
import org.cyberix.radius.nbi.object.RadiusAttrObj;
import org.cyberix.radius.nbi.object.RadiusNameElement;
import org.cyberix.radius.nbi.object.RadiusOper;
import org.cyberix.radius.nbi.object.RadiusUser;
import org.cyberix.radius.nbi.object.UserCategory;
import org.cyberix.radius.nbi.object.ssid.SecurityType;
import org.cyberix.radius.nbi.object.ssid.SsidType;
import org.cyberix.radius.nbi.object.tariff.RadiusTariff;
import org.cyberix.radius.nbi.tools.Convert;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Component;

@Component
@Lazy
public class RadiusStorage extends CyberixStorage implements DomainAwareStorage, RadiusDBConstants {

    /**
     * Pool from which updateRadiusUserActivity and deactivateRadiusUser take their own
     * connections; setRadstat and editRadUserGroup use the caller's connection instead.
     */
    private ConnectionPool radiusPool;

    /**
     * Обобщение параметров для радстата из списка в базе
     *
     * @param obj     - для каких параметров делается список
     * @param conn    - Соединение с бд
     * @param create  - true, если мы вставляем (то есть заполняем все поля)
     * @return - число изменённых строк
     * @throws DBException - ошибка базы данных
     */
    public int setRadstat(RadiusNameElement obj, Connection conn, boolean create) throws CyberixException {
        // Both modes use the INSERT ... SET form, "insert/update radstat set col=?,...", so they
        // share one column list; only the leading verb and the trailing WHERE clause differ.
        StringBuilder sql = new StringBuilder();
        // Maps column name to value in insertion order; its values become the statement
        // parameters, so their order must match the order in which "=?" fragments are appended to
        // sql.
        LinkedHashMap<String, Object> paramList = new LinkedHashMap<>();
        boolean exist = false;
        if (create) {
            sql.append("insert ");
        } else {
            sql.append("update ");
        }
        sql.append("radstat").append(" set ");
        String name;

        RadiusUser user = null;

        // Key columns are written only on insert; on update they move into the WHERE clause
        // instead, so name and domain cannot be changed through this method.
        if (create) {
            exist = addRadstat(paramList, RadiusDBConstants.Radstat.username.name(), obj.getName());
            if (exist) {
                sql.append(RadiusDBConstants.Radstat.username.name()).append("=?,");
            }

            exist = addRadstat(paramList, RadiusDBConstants.Radstat.userdomain.name(), obj.getDomain());
            if (exist) {
                // The domain is stored reversed; the update's WHERE clause wraps its parameter the
                // same way, so the row written here is the one matched later.
                sql.append(RadiusDBConstants.Radstat.userdomain.name()).append("=REVERSE(?),");
            }
        }

        // Each known attribute name maps to one radstat column, and unknown names fall to default
        // and are ignored. A fragment is appended to sql only when addRadstat returns true, which
        // keeps placeholders and parameter values paired.
        for (RadiusAttrObj attrProp : obj.getAttrList()) {
            name = attrProp.getRadiusAttr().getName();
            switch (name) {
                case "Cyberix-User-Deactivated":
                    // Only the exact string "true" becomes 1; "TRUE", "yes" or null all store 0.
                    exist = addRadstat(paramList, RadiusDBConstants.Radstat.deactivated.name(),
                            "true".equals(attrProp.getValue()) ? 1 : 0);
                    if (exist) {
                        sql.append(RadiusDBConstants.Radstat.deactivated.name()).append("=?,");
                    }
                    break;
                case "Cyberix-User-Deactivation-Expires":
                    try {
                        // The value is epoch seconds: "90" becomes the Instant 90 seconds past the
                        // epoch, wrapped as java.util.Date. A non-numeric value is logged and the
                        // column is left out, rather than failing the whole write.
                        exist = addRadstat(paramList, RadiusDBConstants.Radstat.deactivation_until.name(), Date.from(Instant.ofEpochSecond(Long.parseLong(attrProp.getValue()))));
                        if (exist) {
                            sql.append(RadiusDBConstants.Radstat.deactivation_until.name()).append("=?,");
                        }
                    } catch (final NumberFormatException ne) {
                        Log.l.error("Non-integer deactivation expires value " + attrProp.getValue(), ne);
                    }
                    break;
                // From here on, most attributes copy their string value unchanged into the
                // matching column.
                case "Operator-Family":
                    exist = addRadstat(paramList, RadiusDBConstants.Radstat.family.name(), attrProp.getValue());
                    if (exist) {
                        sql.append(RadiusDBConstants.Radstat.family.name()).append("=?,");
                    }
                    break;
                case "Operator-Name":
                    exist = addRadstat(paramList, RadiusDBConstants.Radstat.name.name(), attrProp.getValue());
                    if (exist) {
                        sql.append(RadiusDBConstants.Radstat.name.name()).append("=?,");
                    }
                    break;
                case "Operator-Division":
                    exist = addRadstat(paramList, RadiusDBConstants.Radstat.devision.name(), attrProp.getValue());
                    if (exist) {
                        sql.append(RadiusDBConstants.Radstat.devision.name()).append("=?,");
                    }
                    break;
                case "Operator-Position":
                    exist = addRadstat(paramList, RadiusDBConstants.Radstat.positio.name(), attrProp.getValue());
                    if (exist) {
                        sql.append(RadiusDBConstants.Radstat.positio.name()).append("=?,");
                    }
                    break;
                case "Operator-Email":
                    exist = addRadstat(paramList, RadiusDBConstants.Radstat.email.name(), attrProp.getValue());
                    if (exist) {
                        sql.append(RadiusDBConstants.Radstat.email.name()).append("=?,");
                    }
                    break;
                case "Operator-Phone":
                    exist = addRadstat(paramList, RadiusDBConstants.Radstat.phone.name(), attrProp.getValue());
                    if (exist) {
                        sql.append(RadiusDBConstants.Radstat.phone.name()).append("=?,");
                    }
                    break;
                case "Operator-SSID":
                    exist = addRadstat(paramList, RadiusDBConstants.Radstat.ssid.name(), attrProp.getValue());
                    if (exist) {
                        sql.append(RadiusDBConstants.Radstat.ssid.name()).append("=?,");
                    }
                    break;
                case "Operator-Legal-Id":
                    exist = addRadstat(paramList, RadiusDBConstants.Radstat.legal_id.name(), attrProp.getValue());
                    if (exist) {
                        sql.append(RadiusDBConstants.Radstat.legal_id.name()).append("=?,");
                    }
                    break;
                case "Operator-Organization":
                    exist = addRadstat(paramList, RadiusDBConstants.Radstat.organization.name(), attrProp.getValue());
                    if (exist) {
                        sql.append(RadiusDBConstants.Radstat.organization.name()).append("=?,");
                    }
                    break;
                case "Operator-Country":
                    exist = addRadstat(paramList, RadiusDBConstants.Radstat.country.name(), attrProp.getValue());
                    if (exist) {
                        sql.append(RadiusDBConstants.Radstat.country.name()).append("=?,");
                    }
                    break;
                case "Operator-State":
                    exist = addRadstat(paramList, RadiusDBConstants.Radstat.state.name(), attrProp.getValue());
                    if (exist) {
                        sql.append(RadiusDBConstants.Radstat.state.name()).append("=?,");
                    }
                    break;
                case "Operator-Location":
                    exist = addRadstat(paramList, RadiusDBConstants.Radstat.location.name(), attrProp.getValue());
                    if (exist) {
                        sql.append(RadiusDBConstants.Radstat.location.name()).append("=?,");
                    }
                    break;
                case "Operator-Creator-Name":
                    exist = addRadstat(paramList, RadiusDBConstants.Radstat.operator_name.name(), attrProp.getValue());
                    if (exist) {
                        sql.append(RadiusDBConstants.Radstat.operator_name.name()).append("=?,");
                    }
                    break;
                case "Operator-Creator-Family":
                    exist = addRadstat(paramList, RadiusDBConstants.Radstat.operator_family.name(), attrProp.getValue());
                    if (exist) {
                        sql.append(RadiusDBConstants.Radstat.operator_family.name()).append("=?,");
                    }
                    break;
                case "Operator-Creator-Phone":
                    exist = addRadstat(paramList, RadiusDBConstants.Radstat.operator_phone.name(), attrProp.getValue());
                    if (exist) {
                        sql.append(RadiusDBConstants.Radstat.operator_phone.name()).append("=?,");
                    }
                    break;
                case "Advertising-Permitted":
                    // Same boolean rule as the deactivated flag: anything other than exactly
                    // "true" stores 0.
                    exist = addRadstat(paramList, RadiusDBConstants.Radstat.advertising.name(), "true".equals(attrProp.getValue()) ? 1 : 0);
                    if (exist) {
                        sql.append(RadiusDBConstants.Radstat.advertising.name()).append("=?,");
                    }
                    break;
                case "Cyberix-Hotspot-Inactive":
                    exist = addRadstat(paramList, RadiusDBConstants.Radstat.hotspotinactive.name(), "true".equals(attrProp.getValue()) ? 1 : 0);
                    if (exist) {
                        sql.append(RadiusDBConstants.Radstat.hotspotinactive.name()).append("=?,");
                    }
                    break;
                case "Cyberix-User-Category":
                    exist = addRadstat(paramList, RadiusDBConstants.Radstat.category.name(), attrProp.getValue());
                    if (exist) {
                        sql.append(RadiusDBConstants.Radstat.category.name()).append("=?,");

                        // Security and SSID type are derived from the category only when the
                        // element carries no explicit attribute for them. This keeps the column
                        // from being set twice; an explicit attribute is handled by its own case
                        // below.
                        if (obj.getAttr("Cyberix-Ssid-Security") == null) {
                            try {
                                UserCategory cat = UserCategory.valueOf(attrProp.getValue());

                                // The enterprise and equipment categories map to wpaEnterprise and
                                // every other category maps to plainText. For example, category
                                // "enterprise" stores SecurityType.wpaEnterprise.getDb().
                                SecurityType st = UserCategory.enterprise.equals(cat)
                                        || UserCategory.equipment.equals(cat) ? SecurityType.wpaEnterprise : SecurityType.plainText;
                                exist = addRadstat(paramList, RadiusDBConstants.Radstat.security.name(), st.getDb());
                                if (exist) {
                                    sql.append(RadiusDBConstants.Radstat.security.name()).append("=?,");
                                }
                            } catch (IllegalArgumentException ie) {
                                Log.l.error("Unknown user category " + attrProp.getValue());
                            }
                        }
                        if (obj.getAttr("Cyberix-Ssid-Type") == null) {
                            try {
                                // The category lookup runs again on its own, so a missing type
                                // attribute is still derived when an explicit security attribute
                                // was given.
                                UserCategory cat = UserCategory.valueOf(attrProp.getValue());
                                SsidType st;
                                // enterprise maps to SsidType.enterprise, equipment to
                                // SsidType.equipment, and anything else to hotspot. The stored
                                // value is getNumber(), not the enum name.
                                if (UserCategory.enterprise.equals(cat)) {
                                    st = SsidType.enterprise;
                                } else if (UserCategory.equipment.equals(cat)) {
                                    st = SsidType.equipment;
                                } else {
                                    st = SsidType.hotspot;
                                }

                                exist = addRadstat(paramList, RadiusDBConstants.Radstat.ssidtype.name(), st.getNumber());
                                if (exist) {
                                    sql.append(RadiusDBConstants.Radstat.ssidtype.name()).append("=?,");
                                }
                            } catch (IllegalArgumentException ie) {
                                Log.l.error("Unknown user category " + attrProp.getValue());
                            }
                        }
                    }
                    break;
                case "Calling-Station-Id":
                    exist = addRadstat(paramList, RadiusDBConstants.Radstat.mac.name(), attrProp.getValue());
                    if (exist) {
                        sql.append(RadiusDBConstants.Radstat.mac.name()).append("=?,");
                    }
                    break;
                case "Cyberix-User-Dev-Type": {
                    try {
                        // A non-numeric device type is logged and skipped; the rest of the row is
                        // still written.
                        int i = Integer.parseInt(attrProp.getValue());
                        exist = addRadstat(paramList, RadiusDBConstants.Radstat.dev_type.name(), i);
                        if (exist) {
                            sql.append(RadiusDBConstants.Radstat.dev_type.name()).append("=?,");
                        }
                    } catch (final NumberFormatException ne) {
                        Log.l.error("Non-integer device type " + attrProp.getValue(), ne);
                    }
                    break;
                }
                case "Cyberix-User-Dev-Browser":
                    exist = addRadstat(paramList, RadiusDBConstants.Radstat.dev_browser.name(), attrProp.getValue());
                    if (exist) {
                        sql.append(RadiusDBConstants.Radstat.dev_browser.name()).append("=?,");
                    }
                    break;
                case "Cyberix-User-Dev-Os":
                    exist = addRadstat(paramList, RadiusDBConstants.Radstat.dev_os.name(), attrProp.getValue());
                    if (exist) {
                        sql.append(RadiusDBConstants.Radstat.dev_os.name()).append("=?,");
                    }
                    break;
                case "Cyberix-User-Dev-Vendor":
                    exist = addRadstat(paramList, RadiusDBConstants.Radstat.dev_vendor.name(), attrProp.getValue());
                    if (exist) {
                        sql.append(RadiusDBConstants.Radstat.dev_vendor.name()).append("=?,");
                    }
                    break;
                case "Cyberix-User-Portal-Lang":
                    exist = addRadstat(paramList, RadiusDBConstants.Radstat.portal_lang.name(), attrProp.getValue());
                    if (exist) {
                        sql.append(RadiusDBConstants.Radstat.portal_lang.name()).append("=?,");
                    }
                    break;
                case "Cyberix-User-Auth-Type":
                    try {
                        int i = Integer.parseInt(attrProp.getValue());
                        exist = addRadstat(paramList, RadiusDBConstants.Radstat.auth_type.name(), i);
                        if (exist) {
                            sql.append(RadiusDBConstants.Radstat.auth_type.name()).append("=?,");
                        }
                    } catch (final NumberFormatException ne) {
                        Log.l.error("Non-integer auth type " + attrProp.getValue(), ne);
                    }
                    break;
                case "Cyberix-User-Create-Date":
                    // A null value is skipped silently. Any failure from Convert.parseEuroDateTime
                    // goes to the db log and leaves the column out.
                    if (attrProp.getValue() != null) {
                        try {
                            exist = addRadstat(paramList, RadiusDBConstants.Radstat.create_date.name(), Convert.parseEuroDateTime(attrProp.getValue()));
                            if (exist) {
                                sql.append(RadiusDBConstants.Radstat.create_date.name()).append("=?,");
                            }
                        } catch (Exception e) {
                            Log.db.error("Error while parse %s: %s", "Cyberix-User-Create-Date", e);
                        }
                    }
                    break;
                case "Cyberix-Ssid-Security":
                    try {
                        // An explicit numeric security value is used as is; the category-derived
                        // default above is computed only when this attribute is absent.
                        int i = Integer.parseInt(attrProp.getValue());
                        exist = addRadstat(paramList, RadiusDBConstants.Radstat.security.name(), i);
                        if (exist) {
                            sql.append(RadiusDBConstants.Radstat.security.name()).append("=?,");
                        }
                    } catch (final NumberFormatException ne) {
                        Log.l.error("Non-integer security " + attrProp.getValue(), ne);
                    }
                    break;
                case "Cyberix-Ssid-Type":
                    try {
                        int i = Integer.parseInt(attrProp.getValue());
                        exist = addRadstat(paramList, RadiusDBConstants.Radstat.ssidtype.name(), i);
                        if (exist) {
                            sql.append(RadiusDBConstants.Radstat.ssidtype.name()).append("=?,");
                        }
                    } catch (final NumberFormatException ne) {
                        Log.l.error("Non-integer ssid type " + attrProp.getValue(), ne);
                    }
                    break;
                case "Cyberix-Validity-Period":
                    // A null or empty period leaves the column out without logging a parse error.
                    if (attrProp.getValue() != null && !attrProp.getValue().isEmpty()) {
                        try {
                            int i = Integer.parseInt(attrProp.getValue());
                            exist = addRadstat(paramList, RadiusDBConstants.Radstat.validity_period.name(), i);
                            if (exist) {
                                sql.append(RadiusDBConstants.Radstat.validity_period.name()).append("=?,");
                            }
                        } catch (final NumberFormatException ne) {
                            Log.l.error("Non-integer validity_period " + attrProp.getValue(), ne);
                        }
                    }
                    break;
                case "Cyberix-AP-Domain":
                    exist = addRadstat(paramList, RadiusDBConstants.Radstat.apdomain.name(), attrProp.getValue());
                    if (exist) {
                        // The AP domain is reversed in the same way as userdomain.
                        sql.append(RadiusDBConstants.Radstat.apdomain.name()).append("=REVERSE(?),");
                    }
                    break;
                case "NAS-IP-Address":
                    exist = addRadstat(paramList, RadiusDBConstants.Radstat.nasipaddress.name(), attrProp.getValue());
                    if (exist) {
                        sql.append(RadiusDBConstants.Radstat.nasipaddress.name()).append("=?,");
                    }
                    break;
                default:
                    break;
            }
        }

        // Only RadiusUser carries a tariff. A user with no tariff, or a tariff with no name,
        // leaves tariff_name untouched on update and unset on insert.
        if (obj instanceof RadiusUser) {
            user = (RadiusUser) obj;
            RadiusTariff tariff = user.getTariff();
            if (tariff != null && tariff.getName() != null) {
                exist = addRadstat(paramList, RadiusDBConstants.Radstat.tariff_name.name(), tariff.getName());
                if (exist) {
                    sql.append(RadiusDBConstants.Radstat.tariff_name.name()).append("=?,");
                }
            }
        } else {
            // Any element that is not a user has tariff_name reset to its column default on both
            // insert and update. This fragment has no placeholder, so no parameter is added.
            sql.append(RadiusDBConstants.Radstat.tariff_name.name()).append("=DEFAULT,");
        }

        // Parameter values are taken before the WHERE parameters are appended, so their positions
        // follow the SET placeholders.
        ArrayList<Object> params = new ArrayList<>(paramList.values());
        // Each fragment ends with a comma and the last one is trimmed here. Example: an update
        // with Operator-Name and Operator-Email on a non-user element, both accepted by
        // addRadstat, gives "update radstat set name=?,email=?,tariff_name=DEFAULT where
        // username=? and userdomain=REVERSE(?)" with four parameters.
        if (sql.charAt(sql.length() - 1) == ',') {
            sql.deleteCharAt(sql.length() - 1);
        }
        if (!create) {
            sql.append(" where ");
            // The update targets the row by username and reversed domain; when no row matches, the
            // result is 0, not an error.
            sql.append(RadiusDBConstants.Radstat.username.name()).append("=? and ");
            params.add(obj.getName());
            sql.append(RadiusDBConstants.Radstat.userdomain.name()).append("=REVERSE(?)");
            params.add(obj.getDomain());
        }
        int result;
        StopWatch watch = new StopWatch();
        watch.start();
        // On insert, deleteRadstatUser runs for this element on the same connection first. It sits
        // outside the try, so its exceptions are not wrapped by the handlers below.
        if (create) {
            deleteRadstatUser(Collections.singletonList(obj), conn);
        }
        // The caller owns conn, and it is not closed here; only the statement is.
        try (PreparedStatement st = conn.prepareStatement(sql.toString())) {
            // setSqlInfo receives the final SQL text before any parameters are bound.
            setSqlInfo(conn, sql.toString());
            setParamsToStatement(st, params);
            result = st.executeUpdate();
        } catch (SQLException se) {
            String err = String.format("DB '%s' error '%s', sql: %s", "radius", se.getMessage(), sql.toString());
            Log.db.error(err, se);
            throw new DBException("radius", se, err);
        } catch (Exception e) {
            Log.db.error("System error", e);
            throw new SystemErrorException(e, e.getMessage());
        } finally {
            // Timing is logged in finally, so it is recorded for failed statements too.
            watch.stop();
            Log.db.debug("Finish in %s", watch.toString());
        }
        // The number of rows affected, as reported by executeUpdate.
        return result;
    }

    /**
     * Sets user_update_date to the database's current time for one user, on its own pooled
     * connection and outside any caller transaction. Returns 0 when no radstat row matches the
     * name and reversed domain.
     */
    public int updateRadiusUserActivity(RadiusUser user) throws CyberixException {
        String sql = "update radstat set user_update_date=CURRENT_TIMESTAMP where username=? and userdomain=REVERSE(?)";
        StopWatch watch = new StopWatch();
        watch.start();
        // try-with-resources closes the statement and then the connection, which returns it to
        // radiusPool.
        try (Connection conn = radiusPool.getConnection();
             PreparedStatement st = conn.prepareStatement(sql)) {
            setSqlInfo(conn, sql);
            st.setString(1, user.getName());
            st.setString(2, user.getDomain());
            return st.executeUpdate();
        } catch (SQLException se) {
            String err = String.format("DB '%s' error '%s', sql: %s", "radius", se.getMessage(), sql);
            Log.db.error(err, se);
            throw new DBException("radius", se, err);
        } catch (Exception e) {
            Log.db.error("System error", e);
            throw new SystemErrorException(e, e.getMessage());
        } finally {
            watch.stop();
            Log.db.debug("Finish in %s", watch.toString());
        }
    }

    /**
     * Moves radusergroup rows from oldObj's name and domain to newObj's, using column names taken
     * from oldObj. Rows that do not match are left alone and the affected-row count is discarded.
     * The caller owns the connection.
     */
    public <T extends RadiusNameElement> void editRadUserGroup(Connection connection, T oldObj, T newObj) throws CyberixException {
        // Column names are formatted into the SQL text and values are bound as parameters. The
        // setString calls below must follow this order: SET name, SET domain, WHERE name, WHERE
        // domain.
        String sqlUpdate = String.format("UPDATE radusergroup" +
                " SET %s=?,%s=REVERSE(?)" +
                " WHERE %s=? AND %s=REVERSE(?)",
                oldObj.getDBField(), oldObj.getUserGroupDomainField(),
                oldObj.getDBField(), oldObj.getUserGroupDomainField());

        try (PreparedStatement stat = connection.prepareStatement(sqlUpdate)) {
            stat.setString(1, newObj.getName());
            stat.setString(2, newObj.getDomain());
            stat.setString(3, oldObj.getName());
            stat.setString(4, oldObj.getDomain());
            stat.executeUpdate();
        } catch (SQLException se) {
            Log.db.error(Convert.concatObj("error. sql = ", sqlUpdate), se);
            throw new DBException("radius", se, "Failed to update table radusergroup");
        } catch (Exception e) {
            Log.db.error("System error while group deletion", e);
            throw new SystemErrorException(e, "System error while group deletion: ", e.getMessage());
        }
    }

    /**
     * Returns false without touching the database when containsName yields null. Otherwise it
     * replaces the deactivation attributes in radcheck, updates radstat in one transaction and
     * returns true.
     */
    public boolean deactivateRadiusUser(RadiusNameElement obj, boolean deactivate, Instant deactivationStopTime, Locale locale) throws CyberixException {
        String name = obj.getName();
        String domain = obj.getDomain();
        Log.db.debug("Deactivate USER: Start. user = %s[%s], deactivate: %b", name, domain, deactivate);
        if (containsName(name, domain, obj) == null) return false;
        // Both deactivation attributes are deleted first, so at most one remains after the insert.
        // Attribute names are literals in the SQL; only name and domain are bound.
        String sql = String.format("DELETE FROM %s WHERE %s = ? AND %s = REVERSE(?) AND %s in ('%s', '%s')",
                "radcheck",
                obj.getDBField(), "domain",
                RadiusField.attribute, "Cyberix-User-Deactivated", "Cyberix-User-Deactivation-Expires");
        String sql2 = String.format("INSERT INTO %s (%s,%s,%s,%s,%s) VALUES (?,REVERSE(?),?,?,?)",
                "radcheck", obj.getDBField(), "domain", RadiusField.attribute, RadiusField.op, RadiusField.value);
        // Resources close in reverse order: the two statements first, then autoRollback, then
        // autoCommit, then the connection.
        try (Connection conn = radiusPool.getConnection();
             AutoSetAutoCommit autoCommit = new AutoSetAutoCommit(conn);
             AutoRollback autoRollback = new AutoRollback(conn);
             PreparedStatement deleteStat = conn.prepareStatement(sql);
             PreparedStatement insertStat = conn.prepareStatement(sql2)) {
            // Auto-commit is turned off so the delete, the optional insert and the radstat update
            // all commit together at autoRollback.commit().
            autoCommit.setAutoCommit(false);
            deleteStat.setString(1, name);
            deleteStat.setString(2, domain);
            deleteStat.executeUpdate();

            insertStat.setString(1, name);
            insertStat.setString(2, domain);
            // There are three outcomes. deactivate=true inserts the deactivated flag with OP3.
            // deactivate=false with a stop time inserts the expiry as epoch seconds with OP6.
            // deactivate=false with a null stop time inserts nothing, so the user ends with
            // neither attribute.
            if (deactivate) {
                insertStat.setString(3, "Cyberix-User-Deactivated");
                insertStat.setString(4, RadiusOper.OP3.getOp());
                insertStat.setString(5, "true");
                insertStat.executeUpdate();
            }
            else if (deactivationStopTime != null) {
                insertStat.setString(3, "Cyberix-User-Deactivation-Expires");
                insertStat.setString(4, RadiusOper.OP6.getOp());
                // For example, an Instant 3600 seconds after the epoch is stored as the text
                // "3600".
                insertStat.setString(5, Long.toString(deactivationStopTime.getEpochSecond()));
                insertStat.executeUpdate();
            }
            // radstat is updated on the same connection, inside the same transaction and before
            // the commit.
            deactivateRadstatUser(name, domain, deactivate, deactivationStopTime, conn);
            autoRollback.commit();
        } catch (CyberixException ee) {
            throw ee;
        } catch (SQLException se) {
            Log.db.error("SQL error.", se);
            throw new DBException("radius", se, "SQL error while '", "radcheck", "' table editing: ", se.getMessage());
        } catch (final Exception e) {
            Log.db.error(Convert.concatObj("error. sql = "), e);
            throw new SystemErrorException(e, "System error while attributes table writing: ", e.getMessage());
        }
        // Reached only after the commit has succeeded.
        return true;
    }

}
