/*
 * Builds and runs SQL over the RADIUS tables to count accounts and to list them with chosen
 * attributes, sorted and limited. Both methods assemble the query text and a parallel list of bind
 * values step by step, then pass both to setParamsToStatement and read the result set. Joined
 * tables get fixed aliases whose conditions are added later in the WHERE part. Each bind value is
 * appended at the moment its placeholder is written, so the list order always follows the text
 * order. Domain scoping comes from DomainUtils, using either the requested domain or the caller's
 * role.
 */
package org.cyberix.radius.nbi.storage;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import org.cyberix.radius.nbi.auth.UserDetails;
import org.cyberix.radius.nbi.commander.domain.DomainAwareStorage;
import org.cyberix.radius.nbi.exception.DBException;
import org.cyberix.radius.nbi.exception.CyberixException;
import org.cyberix.radius.nbi.exception.SystemErrorException;
import org.cyberix.radius.nbi.logger.Log;
import org.cyberix.radius.nbi.object.OrderLimitCause;
import org.cyberix.radius.nbi.object.RadiusAttr;
import org.cyberix.radius.nbi.object.RadiusAttrObj;
import org.cyberix.radius.nbi.object.RadiusGroup;
import org.cyberix.radius.nbi.object.RadiusUser;
import org.cyberix.radius.nbi.object.response.NbiAttr;
import org.cyberix.radius.nbi.tools.CommonUtils;
import org.cyberix.radius.nbi.tools.Convert;
import org.cyberix.radius.nbi.tools.DomainUtils;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Component;

/**
 * Spring creates this bean lazily, on first use rather than at context start-up.
 */
@Component
@Lazy
public class RadiusStorage extends CyberixStorage implements DomainAwareStorage, RadiusDBConstants {

    /**
     * Метод для подсчета всех учеток из базы
     *
     * @return число учеток или -1, если запрос не вернул строк
     * @throws CyberixException
     */
    public long getRadiusUsersCountV2(Connection connection, RadiusUser user, RadiusGroup group, boolean deactivated, NbiAttr radiusAttr2,
                                      UserDetails role, Date startDate, Date endDate, boolean ignoreStrictAuth) throws CyberixException {
        // The query is kept in two builders: sql holds SELECT and the joins, subQuery the
        // conditions. They are joined with WHERE at the end, so a branch can add a join before the
        // conditions that refer to its alias.
        StringBuilder sql = new StringBuilder();
        StringBuilder subQuery = new StringBuilder();
        RadiusAttr deactivatedAttr = null;
        RadiusAttr attr2 = null;

        // Bind values in placeholder order. Placeholders inside join ON clauses come before any
        // WHERE placeholder in the final text, so their values must be added before the subQuery
        // values.
        List<Object> params = new ArrayList<Object>();
        Log.db.debug("Start. User = %s; group = %s; deactivated = %s", user, group, deactivated);

        // With a group, members are counted from radusergroup. DISTINCT on the (username,
        // userdomain) pair keeps one count per account even when a LEFT JOIN matches several rows
        // for it.
        if (group != null) {
            sql.append(String.format(
                    "SELECT COUNT( DISTINCT a.%s,a.%s) FROM %s a", "username", "userdomain", "radusergroup"));

            // The second attribute is looked up by name and joined as b. Its attribute/value
            // filter is added further down, at the attr2 check.
            if (radiusAttr2 != null) {
                attr2 = RadiusAttr.getRadiusAttr(radiusAttr2.getName());
                sql.append(String.format(
                        " LEFT JOIN %s b  ON (a.%s=b.%s AND a.%s=b.%s) ",
                        attr2.getTableName(), "username", "username", "userdomain", "domain"
                ));
            }

            // Only a deactivated request joins and filters the deactivation attribute (alias c).
            // When deactivated is false this branch adds no deactivation filter at all, so active
            // and deactivated members are both counted.
            if (deactivated) {
                deactivatedAttr = RadiusAttr.getDeactivated();
                sql.append(String.format(
                        " LEFT JOIN %s c  ON (a.%s=c.%s AND a.%s=c.%s) ",
                        deactivatedAttr.getTableName(), "username", "username", "userdomain", "domain"
                ));
            }

            // One shared alias r serves both date bounds. With both dates set, the same radreply
            // row must have the create-date attribute and a value between them.
            if (startDate != null || endDate != null) {
                // Заранее джоинит к SQL если используем фильтр по дате
                sql.append(String.format(
                        " LEFT JOIN %s r  ON (a.%s=r.%s AND a.%s=r.%s) ",
                        "radreply", "username", "username", "userdomain", "domain"
                ));
            }

            // An explicit domain is first passed with the role and ignoreStrictAuth to
            // checkDomainWithDotR. The WHERE part then starts with the nested-domain clause for
            // that domain instead of the role-wide reverse-domain clause. This clause opens the
            // conditions, so it has no leading AND.
            if (user != null && user.getDomain() != null) {
                DomainUtils.checkDomainWithDotR(user.getDomain(), role, false, ignoreStrictAuth);
                subQuery
                        .append(DomainUtils.getNestedDomainClause(user.getDomain(),
                                "a", "userdomain", true));
            } else {


                subQuery
                        .append(DomainUtils.getReverseDomainClause("a", "userdomain", role));
            }

            if (user != null && user.getName() != null) {
                subQuery.append(String.format(" AND a.%s LIKE ?", "username"));
                params.add(CommonUtils.escapeLikeAndSql(user.getName()));
            }

            // groupdomain is compared with REVERSE of the bound value, so the column holds domains
            // with their characters reversed. For example, a group domain "root.x" is matched
            // against the stored "x.toor".
            subQuery.append(
                    String.format(" AND a.%s=? AND a.%s=REVERSE(?)", "groupname",
                            "groupdomain"));
            params.add(group.getName());
            params.add(group.getDomain());

            if (deactivatedAttr != null) {
                subQuery.append(String.format(" AND c.%s=?", RadiusField.attribute.name()));
                params.add(deactivatedAttr.getName());
            }
            if (attr2 != null) {
                //Проверяем наличие данного атррибута в таблице
                subQuery.append(String.format(" AND b.%s=? and b.%s=?", RadiusField.attribute.name(), RadiusField.value.name()));
                params.add(attr2.getName());
                params.add(radiusAttr2.getValue());
            }

            if (startDate != null) {
                // фильтр по дате начала берем значение у R
                subQuery.append(String.format(" AND ( r.%s=? AND r.%s>? ) ", RadiusField.attribute.name(), RadiusField.value.name()));
                params.add("Cyberix-User-Create-Date");
                params.add(startDate);

            }
            if (endDate != null) {
                // фильтр по дате окончания берем значение у R
                subQuery.append(String.format(" AND ( r.%s=? AND r.%s<? ) ", RadiusField.attribute.name(), RadiusField.value.name()));
                params.add("Cyberix-User-Create-Date");
                params.add(endDate);
            }


        } else {
            // Without a group, the count is taken from an attribute table. Its main table depends
            // on the deactivated flag: the deactivation attribute's table, or else the
            // cleartext-password table.
            sql.append(String
                    .format("SELECT COUNT(DISTINCT a.%s,a.%s) FROM ", "username", Nas.domain));

            if (deactivated) {
                deactivatedAttr = RadiusAttr.getDeactivated();
            } else {
                deactivatedAttr = RadiusAttr.getCleartextPassword();
            }
            sql.append(deactivatedAttr.getTableName()).append(" AS a ");

            // If no second attribute is given, c2 still joins the cleartext-password table. The
            // user-domain clause below refers to alias c2, so the join must exist in every case.
            if (radiusAttr2 != null) {
                attr2 = RadiusAttr.getRadiusAttr(radiusAttr2.getName());
            } else {
                attr2 = RadiusAttr.getCleartextPassword();
            }
            sql.append(" LEFT JOIN ").append(attr2.getTableName()).append(String.format(" c2 ON (a.%s = c2.%s and a.%s = c2.%s) ", "username", "username", "domain", "domain"));

            if (startDate != null || endDate != null) {
                // Заранее джоинит к SQL если используем фильтр по дате
                sql.append(String.format(
                        " LEFT JOIN %s r  ON (a.%s=r.%s AND a.%s=r.%s) ",
                        "radreply", "username", "username", "domain", "domain"
                ));
            }

            // Anti-join for active accounts: c3 matches an Cyberix-User-Deactivated row in radcheck.
            // The later "c3.attribute is NULL" keeps only accounts with no such row. The
            // placeholder sits in the ON clause, so its value is added here, before the WHERE
            // values.
            if (!deactivated) {
                sql.append(
                        String.format(" LEFT JOIN %s c3  ON (a.%s=c3.%s AND a.%s=c3.%s AND c3.%s=?) ", "radcheck", "username", "username", "domain", "domain",
                                RadiusField.attribute.name())
                );
                params.add("Cyberix-User-Deactivated");
            }


            // Restricts main-table rows to the chosen attribute, so each counted account has that
            // attribute.
            subQuery.append(String.format("a.%s=?", RadiusField.attribute.name()));
            params.add(deactivatedAttr.getName());
            if (radiusAttr2 != null) {
                subQuery.append(String.format(" AND c2.%s=? and c2.%s=?", RadiusField.attribute.name(), RadiusField.value.name()));
                params.add(attr2.getName());
                params.add(radiusAttr2.getValue());
            }

            if (user != null && user.getName() != null) {
                subQuery.append(String.format(" AND a.%s LIKE ?", "username"));
                params.add(CommonUtils.escapeLikeAndSql(user.getName()));
            }

            // Here the conditions start with the attribute test, so the domain clause needs a
            // leading AND. In the group branch the domain clause comes first instead.
            subQuery.append(" AND ");
            if (user != null && user.getDomain() != null) {
                DomainUtils.checkDomainWithDotR(user.getDomain(), role, false, ignoreStrictAuth);
                subQuery.append(DomainUtils.getNestedDomainClause(user.getDomain(), "c2"));
            } else {
                subQuery.append(DomainUtils.getReverseDomainClause("a", "domain", role));
            }

            if (startDate != null) {
                // фильтр по дате старта берем значение у R
                subQuery.append(String.format(" AND ( r.%s=? AND r.%s>? ) ", RadiusField.attribute.name(), RadiusField.value.name()));
                params.add("Cyberix-User-Create-Date");
                params.add(startDate);
            }
            if (endDate != null) {
                // фильтр по дате окончания берем значение у R
                subQuery.append(String.format(" AND ( r.%s=? AND r.%s<? ) ", RadiusField.attribute.name(), RadiusField.value.name()));
                params.add("Cyberix-User-Create-Date");
                params.add(endDate);
            }


            if (!deactivated) {
                subQuery.append(String.format(" AND c3.%s is NULL  ", RadiusField.attribute.name()));
            }
        }
        // Final text is sql + " WHERE " + subQuery. Both branches always add at least one
        // condition, so WHERE is never empty.
        String query = Convert.concatObj(sql.toString(), " WHERE ", subQuery.toString());

        Log.db.debug("sql = %s;", query);
        Log.db.debug("params: %s", Arrays.toString(params.toArray()));

        // Errors from the domain check above are thrown before this try and propagate unchanged.
        // SQL failures become DBException and any other failure becomes SystemErrorException.
        try (PreparedStatement statement = connection.prepareStatement(query)) {

            this.setParamsToStatement(statement, params.toArray());
            try (ResultSet rs = statement.executeQuery()) {
                if (rs.next()) {
                    return rs.getLong(1);
                }
            }
        } catch (SQLException e) {
            Log.db.error("Failed to read from DB", e);
            throw new DBException("radius", e, "Failed to read from DB");
        } catch (Exception ex) {
            Log.db.error("Unknown error while read from DB");
            throw new SystemErrorException(ex, "Unknown error while read from DB");
        }
        // An aggregate without GROUP BY normally yields one row, so -1 is returned only when the
        // result set comes back empty.
        return -1L;
    }

    /**
     * Two modes. With view set and a group given, it lists group members from radusergroup and
     * returns users carrying only name and domain. Otherwise it reads the table of the primary
     * attribute and attaches both attributes' op/value to each user. In both modes rows are
     * ordered by the value of the attribute named in cause, and cause supplies the order/limit
     * suffix.
     */
    public List<RadiusUser> getRadiusUsersWithAttributeOrderByAttribute(Connection connection, RadiusAttrObj radiusAttr, RadiusAttrObj radiusAttr2, RadiusUser user, RadiusGroup group, UserDetails role, OrderLimitCause cause, boolean view, Date startDate, Date endDate, boolean ignoreStrictAuth) throws CyberixException {

        StringBuilder sql = new StringBuilder();
        List<Object> params = new ArrayList<Object>();


        RadiusAttr attr = radiusAttr.getRadiusAttr();
        RadiusAttr attr2 = null;

        RadiusAttr orderAttr = RadiusAttr.parseRadiusAttr(cause.getAttribute(), false);
        if (view && group != null) {

            sql
                    .append(String.format(
                            "SELECT a.%s, REVERSE(a.%s), c.%s,c.%s,c.%s FROM %s a",
                            "username", "userdomain", RadiusField.attribute, RadiusField.op, RadiusField.value, "radusergroup"));

            // The order attribute is LEFT JOINed with its name test inside ON. Members lacking
            // that attribute therefore still appear, with a null sort value, instead of being
            // dropped as a WHERE test would drop them.
            sql.append(String
                    .format(" LEFT JOIN %s c  ON (a.%s=c.%s AND a.%s=c.%s AND c.%s=?) ", orderAttr.getTableName(), "username", "username", "userdomain", "domain",
                            RadiusField.attribute));
            params.add(orderAttr.getName());

            // In view mode the primary attribute filters only when it is Cyberix-User-Deactivated.
            // Any other primary attribute adds no join or condition here.
            if (attr.getName().equals("Cyberix-User-Deactivated")) {
                sql.append(String.format(" LEFT JOIN %s d  ON (a.%s=d.%s AND a.%s=d.%s) ", attr.getTableName(), "username", "username", "userdomain", "domain"));
            }
            if (radiusAttr2 != null) {
                attr2 = radiusAttr2.getRadiusAttr();
                sql.append(String.format(" LEFT JOIN %s b  ON (a.%s=b.%s AND a.%s=b.%s) ", attr2.getTableName(), "username", "username", "userdomain", "domain"));
            }

            if (startDate != null || endDate != null) {
                // Заранее джоинит к SQL если используем фильтр по дате
                sql.append(String.format(
                        " LEFT JOIN %s r  ON (a.%s=r.%s AND a.%s=r.%s) ",
                        "radreply", "username", "username", "userdomain", "domain"
                ));
            }

            sql.append(" WHERE ");

            if (user != null && user.getDomain() != null) {
                DomainUtils.checkDomainWithDotR(user.getDomain(), role, false, ignoreStrictAuth);
                sql.append(
                        DomainUtils.getNestedDomainClause(user.getDomain(), "a",
                                "userdomain", true));
            } else {
                sql.append(
                        DomainUtils.getReverseDomainClause("a", "userdomain", role));
            }

            if (user != null && user.getName() != null) {
                sql.append(String.format(" AND a.%s LIKE ?", "username"));
                params.add(CommonUtils.escapeLikeAndSql(user.getName()));
            }
            sql.append(String.format(" AND a.%s=? AND a.%s=REVERSE(?)", "groupname", "groupdomain"));
            params.add(group.getName());
            params.add(group.getDomain());

            if (attr.getName().equals("Cyberix-User-Deactivated")) {
                sql.append(String.format(" AND d.%s=?", RadiusField.attribute));
                params.add(attr.getName());
                // A null value for the primary attribute means any value of it matches. The same
                // rule applies to the second attribute below.
                if (radiusAttr.getValue() != null) {
                    sql.append(String.format(" AND d.%s=?", RadiusField.value));
                    params.add(radiusAttr.getValue());
                }
            }

            if (attr2 != null) {
                sql.append(String.format(" AND b.%s=?", RadiusField.attribute));
                params.add(attr2.getName());
                if (radiusAttr2.getValue() != null) {
                    sql.append(String.format(" AND b.%s=?", RadiusField.value));
                    params.add(radiusAttr2.getValue());
                }
            }

            if (startDate != null) {
                // фильтр по дате старта берем значение у R
                sql.append(String.format(" AND ( r.%s=? AND r.%s>? ) ", RadiusField.attribute.name(), RadiusField.value.name()));
                params.add("Cyberix-User-Create-Date");
                params.add(startDate);
            }
            if (endDate != null) {
                // фильтр по дате окончания берем значение у R
                sql.append(String.format(" AND ( r.%s=? AND r.%s<? ) ", RadiusField.attribute.name(), RadiusField.value.name()));
                params.add("Cyberix-User-Create-Date");
                params.add(endDate);
            }


            // Sorting uses the order attribute's value from join c. The clause text itself comes
            // from cause.
            sql.append(cause.getSqlOrderLimit("c." + RadiusField.value));


        } else {

            Log.db.debug("Start. User = %s; group = %s; attribute = %s; cause = %s", user, group, radiusAttr, cause);

            // This branch reads radiusAttr2 without a null check, so callers reaching it pass a
            // second attribute.
            attr2 = radiusAttr2.getRadiusAttr();

            params = new ArrayList<Object>();
            // Column order matters for the mapping below. The columns are 1 username, 2 domain
            // reversed back to readable form, 3–5 attribute/op/value of c, and 6–8
            // attribute/op/value of b.
            sql = new StringBuilder(String.format(
                    "SELECT c.%s,REVERSE(c.%s),c.%s,c.%s,c.%s,b.%s,b.%s,b.%s FROM %s c ",
                    "username", "domain", RadiusField.attribute, RadiusField.op, RadiusField.value,
                    RadiusField.attribute, RadiusField.op, RadiusField.value, attr.getTableName()));

            // Same LEFT JOIN reasoning as in view mode: users without the order attribute stay in
            // the result with a null sort key.
            sql.append(String
                    .format(" LEFT JOIN %s com  ON (c.%s=com.%s AND c.%s=com.%s AND com.%s=?) ", orderAttr.getTableName(),
                            "username", "username", "domain", "domain",
                            RadiusField.attribute));
            params.add(orderAttr.getName());

            if (attr2 != null) {
                sql.append(String.format(" LEFT JOIN %s b ON (c.%s=b.%s AND c.%s=b.%s )",
                        attr2.getTableName(), "username", "username", "domain", "domain"));
            }

            if (startDate != null || endDate != null) {
                // Заранее джоинит к SQL если используем фильтр по дате
                sql.append(String.format(
                        " LEFT JOIN %s r  ON (r.%s=c.%s AND r.%s=c.%s) ",
                        "radreply", "username", "username", "domain", "domain"
                ));
            }


            sql.append(" WHERE ");

            if (user != null && user.getDomain() != null) {
                DomainUtils.checkDomainWithDotR(user.getDomain(), role, false, ignoreStrictAuth);
                sql.append(
                        DomainUtils.getNestedDomainClause(user.getDomain(), "c"));
            } else {
                sql.append(
                        DomainUtils.getReverseDomainClause("c", "domain", role));
            }

            if (user != null && user.getName() != null) {
                sql.append(String.format(" AND c.%s LIKE ?", "username"));
                params.add(CommonUtils.escapeLikeAndSql(user.getName()));
            }


            // Only rows of the primary attribute are taken from c. Op and value narrow the match
            // only when they are non-null.
            sql.append(String.format(" AND c.%s=?", RadiusField.attribute));
            params.add(attr.getName());

            if (radiusAttr.getOp() != null) {
                sql.append(String.format(" AND c.%s=?", RadiusField.op));
                params.add(radiusAttr.getOp());
            }

            if (radiusAttr.getValue() != null) {
                sql.append(String.format(" AND c.%s=?", RadiusField.value));
                params.add(radiusAttr.getValue());
            }

            if (attr2 != null) {
                sql.append(String.format(" AND b.%s=?", RadiusField.attribute));
                params.add(attr2.getName());
                if (radiusAttr2.getValue() != null) {
                    sql.append(String.format(" AND b.%s=?", RadiusField.value));
                    params.add(radiusAttr2.getValue());
                }
            }

            if (startDate != null) {
                // фильтр по дате старта берем значение у R
                sql.append(String.format(" AND ( r.%s=? AND r.%s>? ) ", RadiusField.attribute.name(), RadiusField.value.name()));
                params.add("Cyberix-User-Create-Date");
                params.add(startDate);
            }
            if (endDate != null) {
                // фильтр по дате окончания берем значение у R
                sql.append(String.format(" AND ( r.%s=? AND r.%s<? ) ", RadiusField.attribute.name(), RadiusField.value.name()));
                params.add("Cyberix-User-Create-Date");
                params.add(endDate);
            }


            // Sorting uses the order attribute's value from join com.
            sql.append(cause.getSqlOrderLimit("com." + RadiusField.value));


            Log.db.debug(sql);

        }

        Log.db.debug(sql);
        Log.db.debug("params '%s'", Arrays.toString(params.toArray()));

        List<RadiusUser> users = new ArrayList<RadiusUser>();


        try (PreparedStatement statement = connection.prepareStatement(sql.toString());) {

            this.setParamsToStatement(statement, params.toArray());
            try (ResultSet rs = statement.executeQuery();) {
                while (rs.next()) {
                    // The domain column was already reversed in SELECT, so RadiusUser receives the
                    // readable form.
                    RadiusUser tmp = new RadiusUser(rs.getString(1), rs.getString(2));
                    // The view-with-group query returns only five columns, so reading columns 7
                    // and 8 there would fail. Attributes are attached only in the other mode, from
                    // columns 4/5 (c op/value) and 7/8 (b op/value).
                    if (!view || group == null) {
                        tmp.addAttr(new RadiusAttrObj(attr, rs.getString(4), rs.getString(5)));
                        tmp.addAttr(new RadiusAttrObj(attr2, rs.getString(7), rs.getString(8)));
                    }
                    users.add(tmp);
                }
            }
        } catch (SQLException e) {
            Log.db.error("Error while read attributes table", e);
            throw new DBException("radius", e, "Error while read attributes table");
        } catch (Exception ex) {
            Log.db.error("Unknown error while read attributes table", ex);
            throw new SystemErrorException(ex, "Error while read attributes table");
        }
        return users;
    }
}
