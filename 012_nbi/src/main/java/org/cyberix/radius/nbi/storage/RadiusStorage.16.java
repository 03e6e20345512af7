/*
 * Builds and runs SQL over the RADIUS attribute tables to list users, each returned as a
 * RadiusUser that carries up to two attribute objects read from the result row. Both queries are
 * built as text alongside a list of bind values, so every placeholder appended to the text must
 * have its value added to the list at the same point and in the same order. Domains are stored
 * reversed: the select applies REVERSE to return them in readable form, and a group domain passed
 * in is reversed inside SQL before it is compared. The caller owns the Connection; only the
 * statement and result set are closed here.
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
import org.cyberix.radius.nbi.tools.CommonUtils;
import org.cyberix.radius.nbi.tools.DomainUtils;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Component;

/**
 * Spring creates this storage bean lazily, on first request; callers supply the connection for
 * each query.
 */
@Component
@Lazy
public class RadiusStorage extends CyberixStorage implements DomainAwareStorage, RadiusDBConstants {

    /**
     * Takes one of two queries. When notAttribute is false or no group is given, it self-joins
     * attribute tables and returns users having both attr and the second attribute (attr again
     * when attr2 is null), each with both attributes' op and value. Otherwise it lists members of
     * the group from radusergroup that match attr and, if given, attr2, returning only name and
     * domain. attr must be non-null because it is dereferenced first.
     */
    public List<RadiusUser> getRadiusUsersWithAttributeOrderByNotAttribute(
            Connection radiusConnection,
            RadiusAttrObj attr,
            RadiusAttrObj attr2,
            RadiusUser user,
            RadiusGroup group,
            UserDetails role,
            OrderLimitCause cause,
            boolean notAttribute,
            Date startTime,
            Date endTime,
            boolean isEmulatedRole) throws CyberixException {

        StringBuilder sql;
        List<Object> params;
        RadiusAttr postgresAttr = attr.getRadiusAttr();
        RadiusAttr postgresAttr2 = null;
        if (!notAttribute || group == null) {
            Log.db.debug("Start. User = %s; group = %s; attribute = %s; cause = %s", user, group, attr, cause);

            // Resolves attr only as a test: a null RadiusAttr ends the call with null before any
            // SQL is built, and the value is replaced just below.
            postgresAttr2 = attr.getRadiusAttr();
            if (postgresAttr2 == null) {
                return null;
            }
            if (attr2 != null) {
                postgresAttr2 = attr2.getRadiusAttr();
            } else {
                attr2 = attr; // Если не задан второй атрибут, возьмем первый
                postgresAttr2 = postgresAttr;
            }

            // Column positions are fixed: 1 name, 2 readable domain, 3 to 5 attribute, op and
            // value of c, 6 to 8 the same for c2; the row reader below relies on 4, 5, 7 and 8.
            sql = new StringBuilder(String.format(
                    "SELECT c.%s,(REVERSE(c.%s)),c.%s,c.%s,c.%s,c2.%s,c2.%s,c2.%s", "username",
                    "domain", RadiusField.attribute, RadiusField.op, RadiusField.value,
                    RadiusField.attribute, RadiusField.op, RadiusField.value));
            sql.append(String.format(" FROM %s c", postgresAttr.getTableName()));
            sql.append(String.format(" LEFT JOIN %s c2 ON (c.%s=c2.%s AND c.%s=c2.%s)",
                    postgresAttr2.getTableName(),
                    "username",
                    "username",
                    "domain",
                    "domain"));

            params = new ArrayList<Object>();

            // radreply is joined only when a time bound exists, because alias r is referenced only
            // by the creation-date conditions.
            if (startTime != null || endTime != null) {
                sql.append(String.format(" LEFT JOIN %s r ", "radreply"));
                sql.append(String.format(" ON (r.%s=c.%s AND r.%s=c.%s) ", "username", "username", "domain", "domain"));
            }

            sql.append(" WHERE ");
            if (user != null && user.getDomain() != null) {
                DomainUtils.checkDomainWithDotR(user.getDomain(), role, false, isEmulatedRole);
                // The domain restriction applies to c2, and c2 is also filtered on its attribute
                // in WHERE, so users without a matching second attribute drop out even though the
                // join is LEFT.
                sql.append(DomainUtils.getNestedDomainClause(user.getDomain(), "c2"));
            } else {
                sql.append(DomainUtils.getReverseDomainClause("c2", "domain", role));
            }

            if (user != null && user.getName() != null) {
                sql.append(String.format(" AND c.%s LIKE ?", "username"));
                params.add(CommonUtils.escapeLikeAndSql(user.getName()));
            }
            // Bind values follow placeholder order. With a user name, attr named N with value V
            // and no op, attr2 absent and no times, params become [escaped name, N, V, N, V],
            // since attr2 was set to attr.
            sql.append(String.format(" AND c.%s=?", RadiusField.attribute));
            params.add(postgresAttr.getName());
            if (attr.getOp() != null) {
                sql.append(String.format(" AND c.%s=?", RadiusField.op));
                params.add(attr.getOp());
            }
            if (attr.getValue() != null) {
                sql.append(String.format(" AND c.%s=?", RadiusField.value));
                params.add(attr.getValue());
            }
            sql.append(String.format(" AND c2.%s=?", RadiusField.attribute));
            params.add(postgresAttr2.getName());
            if (attr2.getValue() != null) {
                sql.append(String.format(" AND c2.%s=?", RadiusField.value));
                params.add(attr2.getValue());
            }
            // Both bounds test the same r row: its attribute must be Cyberix-User-Create-Date and
            // its value must lie strictly after startTime and before endTime, with the Date bound
            // as a parameter.
            if (startTime != null) {
                sql.append(String.format(" AND ( r.%s=? AND r.%s>? ) ", RadiusField.attribute.name(), RadiusField.value.name()));
                params.add("Cyberix-User-Create-Date");
                params.add(startTime);
            }
            if (endTime != null) {
                sql.append(String.format(" AND ( r.%s=? AND r.%s<? ) ", RadiusField.attribute.name(), RadiusField.value.name()));
                params.add("Cyberix-User-Create-Date");
                params.add(endTime);
            }
            // The cause tail is appended after every condition, so nothing may be added to the
            // text after it.
            if (cause != null) {
                sql.append(cause.getSqlOrderLimit());
            }
            Log.db.debug(sql);
        } else {
            sql = new StringBuilder();
            params = new ArrayList<Object>();

            // Group branch: rows come from radusergroup, so only users assigned to a group can
            // appear, and the result has just columns 1 and 2.
            sql.append(String.format("SELECT a.%s, REVERSE(a.%s) FROM %s a", "username", "userdomain", "radusergroup"));
            sql.append(String.format(" LEFT JOIN %s c  ON (a.%s=c.%s AND a.%s=c.%s) ",
                    postgresAttr.getTableName(),
                    "username",
                    "username",
                    "userdomain",
                    "domain"));

            // b is joined only when attr2 is given; otherwise postgresAttr2 stays null, and the b
            // conditions further down are skipped.
            if (attr2 != null) {
                postgresAttr2 = attr2.getRadiusAttr();
                sql.append(String.format(" LEFT JOIN %s b  ON (a.%s=b.%s AND a.%s=b.%s) ",
                        postgresAttr2.getTableName(),
                        "username",
                        "username",
                        "userdomain",
                        "domain"));
            }

            if (startTime != null || endTime != null) {
                sql.append(String.format(" LEFT JOIN %s r  ON (a.%s=r.%s AND a.%s=r.%s) ",
                        "radreply", "username", "username", "userdomain", "domain"));
            }

            sql.append(" WHERE ");

            if (user != null && user.getDomain() != null) {
                DomainUtils.checkDomainWithDotR(user.getDomain(), role, false, isEmulatedRole);
                sql.append(DomainUtils.getNestedDomainClause(user.getDomain(), "a", "userdomain", true));
            } else {
                sql.append(DomainUtils.getReverseDomainClause("a", "userdomain", role));
            }

            if (user != null && user.getName() != null) {
                sql.append(String.format(" AND a.%s LIKE ?", "username"));
                params.add(CommonUtils.escapeLikeAndSql(user.getName()));
            }

            // The group domain is bound in readable form and reversed in SQL to match the stored
            // groupdomain.
            sql.append(String.format(" AND a.%s=? AND a.%s=REVERSE(?)", "groupname", "groupdomain"));
            params.add(group.getName());
            params.add(group.getDomain());

            sql.append(String.format(" AND c.%s=?", RadiusField.attribute));
            params.add(postgresAttr.getName());

            if (attr.getOp() != null) {
                sql.append(String.format(" AND c.%s=?", RadiusField.op));
                params.add(attr.getOp());
            }
            if (attr.getValue() != null) {
                sql.append(String.format(" AND c.%s=?", RadiusField.value));
                params.add(attr.getValue());
            }

            if (postgresAttr2 != null) {
                sql.append(String.format(" AND b.%s=?", RadiusField.attribute));
                params.add(postgresAttr2.getName());
                if (attr2.getValue() != null) {
                    sql.append(String.format(" AND b.%s=?", RadiusField.value));
                    params.add(attr2.getValue());
                }
            }

            if (startTime != null) {
                sql.append(String.format(" AND ( r.%s=? AND r.%s>? ) ", RadiusField.attribute.name(), RadiusField.value.name()));
                params.add("Cyberix-User-Create-Date");
                params.add(startTime);
            }

            if (endTime != null) {
                sql.append(String.format(" AND ( r.%s=? AND r.%s<? ) ", RadiusField.attribute.name(), RadiusField.value.name()));
                params.add("Cyberix-User-Create-Date");
                params.add(endTime);
            }

            if (cause != null) {
                // домен хранится перевёрнутым, сортируем по исходному виду
                if (cause.getOrderBy().contains("domain")) {
                    sql.append(cause.getSqlOrderLimit("REVERSE(userdomain)"));
                } else {
                    sql.append(cause.getSqlOrderLimit());
                }
            }
        }

        Log.db.debug(sql);
        Log.db.debug("params: '%s'", Arrays.toString(params.toArray()));
        List<RadiusUser> result = new ArrayList<RadiusUser>();
        try (PreparedStatement ps = radiusConnection.prepareStatement(sql.toString())) {
            setParamsToStatement(ps, params.toArray());
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    RadiusUser user2 = new RadiusUser(rs.getString(1), rs.getString(2));
                    // Attributes are added only in the first branch, where the select has eight
                    // columns; the group branch returns name and domain only, so reading columns 4
                    // to 8 there would fail.
                    if (!notAttribute || group == null) {
                        // выводим юзеров с атрибутами
                        user2.addAttr(new RadiusAttrObj(postgresAttr,
                                rs.getString(4), rs.getString(5)));
                    }

                    // When attr2 was absent, this second object repeats attr with the op and value
                    // read from c2.
                    if (!notAttribute || group == null) {
                        user2.addAttr(new RadiusAttrObj(postgresAttr2,
                                rs.getString(7), rs.getString(8)));
                    }

                    result.add(user2);
                }
            }
        } catch (SQLException ex) {
            // SQLException from prepare, bind or execute becomes DBException; any other exception
            // inside the block is wrapped in SystemErrorException. The domain check runs before
            // the try, so its exceptions reach the caller unchanged.
            Log.db.error("Error while read attributes table", ex);
            throw new DBException("radius", ex, "Error while read attributes table");
        } catch (Exception ex) {
            Log.db.error("Unknown error while read attributes table", ex);
            throw new SystemErrorException(ex, "Error while read attributes table");
        }
        return result;
    }

    /**
     * Ищет пользователей с атрибутом Cleartext-Password, у которых нет атрибута attr.
     */
    public List<RadiusUser> getRadiusUsersWithoutAttributeV2(
            Connection radiusConnection,
            RadiusAttr attr,
            RadiusAttrObj attr2,
            RadiusUser user,
            RadiusGroup group,
            UserDetails role,
            OrderLimitCause cause,
            boolean isGroupMember,
            boolean isEmulatedRole,
            String... attributes
    ) throws CyberixException {
        // Works as an anti-join: a supplies each user's Cleartext-Password row, b joins the same
        // table for that user only on rows of attr, and WHERE keeps the rows where b found
        // nothing.
        StringBuilder sql;
        RadiusAttr orderAttr = null;

        Log.db.debug("Start. User = %s; group = %s; attribute = %s", user, group, attr);

        // A null attr returns null before any SQL is built.
        if (attr == null) {
            return null;
        }
        RadiusAttr postgresAttr2 = null;
        if (attr2 != null) {
            postgresAttr2 = attr2.getRadiusAttr();
        }

        // An order attribute named in cause is resolved here and joined as s, so results can be
        // sorted by that attribute's value.
        if (cause != null && cause.getAttribute() != null && !cause.getAttribute().isEmpty()) {
            orderAttr = RadiusAttr.parseRadiusAttr(cause.getAttribute(), false);
        }

        boolean whereflag = false;

        List<Object> whereParams = new ArrayList<Object>();

        sql = new StringBuilder(String.format("SELECT a.%s,REVERSE(a.%s),a.%s,a.%s,a.%s,c.%s,c.%s,c.%s",
                "username",
                "domain",
                RadiusField.attribute,
                RadiusField.op,
                RadiusField.value,
                RadiusField.attribute,
                RadiusField.op,
                RadiusField.value));

        // The attribute test for b sits in the ON clause; in WHERE it would contradict the later
        // b.attribute IS NULL, and no row would ever match.
        sql.append(String.format(" FROM %s a "
                + " LEFT JOIN %s b "
                + " ON (a.%s=b.%s AND a.%s = b.%s AND b.%s= ?) ",
                attr.getTableName(),
                attr.getTableName(),
                "username",
                "username",
                "domain",
                "domain",
                RadiusField.attribute));
        // Bound first because its placeholder is the first in the text, ahead of every WHERE
        // placeholder.
        whereParams.add(attr.getName());

        if (postgresAttr2 != null) {
            sql.append(String.format(" LEFT JOIN %s c ON (a.%s=c.%s AND a.%s=c.%s) ",
                    postgresAttr2.getTableName(),
                    "username",
                    "username",
                    "domain",
                    "domain"));
        }

        if (orderAttr != null) {
            sql.append(String.format(" LEFT JOIN %s s ON (a.%s=s.%s AND a.%s=s.%s AND s.%s=?) ",
                    orderAttr.getTableName(),
                    "username",
                    "username",
                    "domain",
                    "domain",
                    RadiusField.attribute));
            // The same ON-clause placement is used for s; its name is bound second, still before
            // any WHERE value.
            whereParams.add(orderAttr.getName());
        }

        // Group filtering applies only when isGroupMember is set and the group has both a name and
        // a domain; otherwise WHERE starts empty.
        if (isGroupMember && group != null && group.getName() != null && group.getDomain() != null) {
            sql.append(String.format(" LEFT JOIN %s g ON (a.%s=g.%s AND a.%s=g.%s) ",
                    "radusergroup",
                    "username",
                    "username",
                    "domain",
                    "userdomain"));

            sql.append(String.format(" WHERE g.%s=? AND g.%s=REVERSE(?) ",
                    "groupname",
                    "groupdomain"));

            // whereflag records that a condition already follows WHERE, so the next condition
            // needs a leading AND.
            whereflag = true;
            whereParams.add(group.getName());
            whereParams.add(group.getDomain());

        } else {
            sql.append(" WHERE ");
        }

        // Example: with a group and attr2 the text reads WHERE g.groupname=? AND
        // g.groupdomain=REVERSE(?) AND c.attribute=? AND c.value=?; with neither, WHERE is
        // followed directly by the domain clause.
        if (whereflag && postgresAttr2 != null) {
            sql.append(" AND ");
        }
        if (postgresAttr2 != null) {
            sql.append(String.format(" c.%s=? ", RadiusField.attribute));
            whereParams.add(postgresAttr2.getName());

            sql.append(String.format(" AND c.%s=? ", RadiusField.value));
            whereParams.add(attr2.getValue());
            whereflag = true;
        }

        // One domain clause is always emitted, so each condition after it can start with AND
        // unconditionally.
        if (user != null && user.getDomain() != null) {
            DomainUtils.checkDomainWithDotR(user.getDomain(), role, false, isEmulatedRole);
            if (whereflag) {
                sql.append(" AND");
            }
            sql.append(DomainUtils.getNestedDomainClause(user.getDomain(), "a"));
        } else {
            if (whereflag) {
                sql.append(" AND ");
            }
            sql.append(DomainUtils.getReverseDomainClause("a", "domain", role));
        }

        if (user != null && user.getName() != null) {
            sql.append(String.format(" AND a.%s LIKE ? ", "username"));
            whereParams.add(CommonUtils.escapeLikeAndSql(user.getName()));
        }

        sql.append(String.format(" AND b.%s is NULL ", RadiusField.attribute));

        // Example bind order with attr N, order attribute O, group G in domain d, attr2 M valued W
        // and a user name: [N, O, G, d, M, W, escaped name, Cleartext-Password].
        sql.append(String.format(" AND a.%s=?", RadiusField.attribute));
        whereParams.add("Cleartext-Password");

        if (cause != null) {
            if (orderAttr != null) {
                // With an order attribute, sorting uses s.value in place of the column named by
                // cause.
                sql.append(cause.getSqlOrderLimit("s." + RadiusField.value));
            } else {
                sql.append(cause.getSqlOrderLimit());
            }
        }

        Log.db.debug(sql);
        List<RadiusUser> result = new ArrayList<RadiusUser>();

        try (PreparedStatement ps = radiusConnection.prepareStatement(sql.toString())) {
            setParamsToStatement(ps, whereParams.toArray());
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    // The first attribute object pairs attr with columns 4 and 5, the op and value
                    // of the a row selected by the Cleartext-Password condition; the second takes
                    // columns 7 and 8 from c.
                    RadiusUser user2 = new RadiusUser(rs.getString(1),
                            rs.getString(2));
                    user2.addAttr(new RadiusAttrObj(attr,
                            rs.getString(4),
                            rs.getString(5)));

                    user2.addAttr(new RadiusAttrObj(postgresAttr2,
                            rs.getString(7),
                            rs.getString(8)));
                    result.add(user2);
                }
            }
        } catch (SQLException ex) {
            // Errors are mapped the same way as in the method above: DBException for SQL failures
            // and SystemErrorException for anything else.
            Log.db.error("Error while read attributes table", ex);
            throw new DBException("radius", ex, "Error while read attributes table");
        } catch (Exception ex) {
            Log.db.error("Unknown error while read attributes table", ex);
            throw new SystemErrorException(ex, "Error while read attributes table");
        }
        return result;
    }

}
